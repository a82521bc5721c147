/*
 * Hosts a WebView that opens the URL from the launching intent's data, first sharing the app's
 * auth cookie with it and showing progress or content through StateWindowHelper. Its inner Client
 * routes each navigation: app-scheme and sms links go to the intent's optional WebViewController
 * or a general one; action links go to the controller; popup links open in a
 * FeedbackWebViewDialog; links outside the server base URL go to another activity. Saved state
 * keeps the WebView history, whether a page finished, and the start URL, so a recreated activity
 * either restores history or reloads. Feedback sent through submitFeedback comes back to the
 * request callback, which re-enables the send button, dismisses the dialog and shows the server
 * message.
 */
package ru.gartador.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.FeedbackSubmitRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FeedbackWebViewDialog;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.utils.WebViewClient;
import ru.gartador.utils.WebViewController;

public class WebViewActivity extends BaseActivity implements CollectStatsActivity, DialogInterface.OnDismissListener {
	private static final boolean DEBUG = Constants.DEBUG_GUI;
	private static final String WAS_LOADED = "was_loaded";
	private static final String LAST_URL = "last_url";

	public static final String TAG = "WebViewA";
	public static final String EXTRA_CONTROLLER = "controller";

	private WebView webView;
	private WebViewController<WebViewActivity> controller;
	private StateWindowHelper stateWindowHelper;
	private boolean wasLoaded;
	private String lastUrl;
	private FeedbackSubmitRequestBuilder builder;

	private static final int RES_RELOAD_OFFSET = 300;
	public static final int RESULT_RELOAD = 301;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uses the web layout when standalone and the state_panel layout when hosted inside a
		// parent activity.
		setContentView(getParent() == null ? R.layout.web : R.layout.state_panel);
		this.builder = new FeedbackSubmitRequestBuilder(this, getApiMethodsSupport());

		// The sync manager must exist before getInstance is called below and in onResume and
		// onPause.
		CookieSyncManager.createInstance(this);

		final WebView view = new WebView(this);
		WebViewClient.configureWebView(view, new Client());

		view.setWebChromeClient(new ChromeClient());

		WebSettings webSettings = view.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(true);
		webSettings.setSupportZoom(false);

		final String startUrl = getIntent().getDataString();
		this.lastUrl = startUrl;

		// The cookie is generated and synced before the first loadUrl, so that request already
		// carries it.
		getGartador().getAuthManager().generateCookie();
		CookieSyncManager.getInstance().sync();

		stateWindowHelper = new StateWindowHelper(findViewById(R.id.state_panel), view);
		webView = view;

		// If the layout has this container, the WebView takes the remaining space with weight 1.
		// Otherwise it is added to the window's root view and fills it.
		LinearLayout containerLayout = ((LinearLayout) findViewById(R.id.main_activity_container));
		if (containerLayout != null) {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			linearParams.weight = 1;
			webView.setLayoutParams(linearParams);
			containerLayout.addView(webView);
		} else {
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content).getRootView();
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			webView.setLayoutParams(frameParams);
			root.addView(webView);
		}

		// May be null; Client checks it before each use, and the app's own links then go to the
		// general controller.
		controller = getIntent().getParcelableExtra(EXTRA_CONTROLLER);

		if (savedInstanceState == null) {
			// if no save instance, then just load the page
			webView.loadUrl(startUrl);
		} else if (!savedInstanceState.getBoolean(WAS_LOADED)) {
			// if saved instance is not loaded, then just load given page
			webView.loadUrl(savedInstanceState.getString(LAST_URL));
		} else {
			// wasLoaded is set only in onPageFinished, so history is restored only after at least
			// one page completed.
			webView.restoreState(savedInstanceState);
		}

		webView.requestFocus(View.FOCUS_DOWN);
		// Returning false leaves the touch to the WebView. The listener only makes sure the view
		// holds focus on down and up, so it takes key input.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
		outState.putBoolean(WAS_LOADED, wasLoaded);
		outState.putString(LAST_URL, lastUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The clients are detached before destroy so no page callback reaches the finishing
		// activity during teardown.
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		webView.stopLoading();
		webView.destroy();

		this.removeFeedbackDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		final WebView view = webView;
		// Back first steps through WebView history. Only when there is none does the default
		// handling run, which leads to onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && view.canGoBack()) {
			view.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		String s = getIntent().getStringExtra("checkinVisitorExtra");
		// RESULT_OK is set only when the extra holds this exact marker string; otherwise the
		// activity finishes with no result set.
		if ("checkinVisitorExtra".equals(s)) {
			if (DEBUG) {
				Log.i("WebViewA", "back pressed. setting result");
			}
			setResult(RESULT_OK);
		}
		finish();
	}

	public WebView getWebView() {
		return webView;
	}

	class Client extends WebViewClient {
		private static final String SCHEME_GARTADOR = "gartador://";
		private static final String SCHEME_SMS = "sms:";
		private static final String QUERY_BACKTOAPP = "backtoapp";

		@Override
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			// If the controller's onFinishPage returns true, the state panel is left as it is and
			// the controller decides what shows; false, or no controller, reveals the page.
			if(controller != null){
				if(!controller.onFinishPage(WebViewActivity.this, url)){
					stateWindowHelper.showMain();
				}
			}else{
				stateWindowHelper.showMain();
			}
			try{
				Uri uri = Uri.parse(url);
				// A page with backtoapp=1 clears history, so Back then leaves the activity. A
				// missing parameter makes Integer.valueOf(null) throw NumberFormatException, which
				// is only logged.
				int backtoapp = Integer.valueOf(uri.getQueryParameter(QUERY_BACKTOAPP));
				if(backtoapp == 1){
					webView.clearHistory();
				}
			}catch(Exception e){
				Log.d("WebViewA","backtoapp query exception: "+e.getClass()+": "+e.getMessage());
			}
			// Feeds WAS_LOADED, which decides between restoreState and a fresh load on recreation.
			wasLoaded = true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			stateWindowHelper.showProgress();
			super.onPageStarted(view, url, favicon);
			if(controller != null){
				controller.onStartPage(WebViewActivity.this, url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.indexOf("/apihtml/mobile_buy_complete") >= 0){
				FlurryHelper.onEvent("A:CouponBought");
			}
			Uri uri = Uri.parse(url);
			boolean result = false;
			// Returning true stops the WebView from loading the URL. For example, "tel:123" skips
			// the action and popup checks, does not start with the server base URL, and so opens
			// through displayIntent with true returned.
			if (url.startsWith(SCHEME_GARTADOR) || url.startsWith(SCHEME_SMS)) {
				// the application's own schemes are handled by the controller
				result = (controller != null ? controller : WebViewController.GeneralActivityWebViewController.INSTANCE)
						.onUri(WebViewActivity.this, uri);
			} else {
				if (!(url.startsWith("tel:") || url.startsWith("geo:0,0?q=") || url.startsWith("mailto:"))) {
					String action = uri.getQueryParameter("action");
					// This check runs before the popup check, so a URL with both an action and
					// open_as_popup goes to the controller.
					if (action != null && controller != null) {
						// When a controller is set, any URL carrying an action query parameter is
						// handed to it and the controller's answer is returned.
						return controller.onAction(WebViewActivity.this, action);
					}
					if (url.contains("?open_as_popup")) {
						// "&" is correct here because the URL already holds "?open_as_popup"; a
						// version suffix is appended, e.g. "...?open_as_popup&cv=a" plus the
						// version name.
						showDialog(url+"&cv=a"+AppUtils.getAppVersionName(WebViewActivity.this));
						return true;
					}
				}
				// Pages under the server base URL return false and load inside this WebView.
				if (!url.startsWith(Constants.SERVER_BASE_URL)) {
					startActivity(Gartador.displayIntent(uri));
					result = true;
				}
			}

			return result;
			
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e("WebViewA", "onReceivedError; errorCode = " + errorCode + "; description = " + description + "; url = " + failingUrl);
		}
	}

	static class ChromeClient extends WebChromeClient {

	}

	private static final int DIALOG_ID = 100;

	private FeedbackWebViewDialog dialog;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_ID yields null.
		Dialog dialog = null;
		switch (id) {
		case (DIALOG_ID): {
			this.dialog = new FeedbackWebViewDialog(this);
			this.dialog.setOwnerActivity(this);
			dialog = this.dialog;
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ID:
			// Runs every time the dialog is shown, so the cookie is refreshed and the dismiss
			// listener attached again.
			this.dialog.generateCookie(this);
			this.dialog.setOnDismissListener(this);
			break;
		}
	}

	private void showDialog(String url) {
		// On first use, showDialog(int) creates the dialog through onCreateDialog, which sets
		// this.dialog, so it is non-null by loadUrl. A dialog already showing just loads the new
		// URL.
		if(dialog == null || !dialog.isShowing()) {
			showDialog(DIALOG_ID);
		}
		dialog.loadUrl(url);
	}

	@Override
	public Map<String, String> getEventParameters() {
		return null;
	}

	public String getUrl() {
		return getIntent().getDataString();
	}

	private void removeFeedbackDialog() {
		try {
			// The field is cleared first so a removed dialog is never reused. Called from
			// onDestroy and from onDismiss; errors during removal are only logged.
			dialog = null;
			removeDialog(DIALOG_ID);
		} catch (Throwable e) {
			Log.w("WebViewA", "Error while destroying", e);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the feedback dialog owned by this activity triggers removal.
		if (dialog == this.dialog) {
			removeFeedbackDialog();
		}
	}

	@Override
	protected ApiMethodsSupport<?> createApiMethodsSupport() {
		return new ApiMethodsSupport<Serializable>(getApiMethodsSupportContext(),
				new ApiMethodsSupport.RequestCallback<Serializable>() {

					@Override
					protected boolean filterOperation(int token, Operation op) {
						// Only the feedback submit operation reaches this callback.
						return op == builder.getOperation();
					}

					@Override
					protected void onOperationFinished(Operation operation) {
						super.onOperationFinished(operation);
						if (operation == builder.getOperation()) {
							if (dialog != null) {
								dialog.hideSpinner();
								// hideSpinner is called directly, while enabling the send button
								// is posted to the UI thread.
								final Button sendBtn = ((Button) dialog.findViewById(R.id.button_send_feedback));
								if (sendBtn != null) {
									runOnUiThread(new Runnable() {
										public void run() {
											sendBtn.setEnabled(true);
											sendBtn.setClickable(true);
										}
									});
								}
							}
						}
					}

					@Override
					protected void processSuccess(int token, Operation operation, final String message, Uri data, Serializable list) {
						try {
							// dismissDialog throws IllegalArgumentException for a dialog never
							// shown. A successful dismiss then reaches onDismiss, which removes
							// the dialog.
							dismissDialog(DIALOG_ID);
						} catch (IllegalArgumentException e) {
							Log.w(TAG, "Tried to dismiss feedback dialog (id = " + DIALOG_ID + "). Dialog was not shown.");
						}
						runOnUiThread(new Runnable() {
							public void run() {
								GUIUtils.showToast(WebViewActivity.this, message);
							}
						});
					}
				});
	}

	public void submitFeedback(String message) {
		// The message is added as a request parameter and executed; the answer arrives in the
		// callback from createApiMethodsSupport.
		builder.addParams(message).execute();
	}
}
