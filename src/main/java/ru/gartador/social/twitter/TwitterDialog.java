/*
 * Shows a dialog whose web view walks the user through Twitter authorization pages served by the
 * app's server, and reports the outcome through a callback. onCreate builds a vertical container
 * with a text header above the web view and hands it to the base dialog. The inner web client
 * watches each page start for the server's finish URL. There, a "?ok" marker means success: it
 * saves the URL as Twitter connection data and dismisses. Cancelling or a load error reports
 * false, and so does a finish URL without the marker. The dissmissed flag, set in dismiss, makes
 * the client ignore events that arrive after the dialog closes.
 */
package ru.gartador.social.twitter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.SocialConnectionData;
import ru.gartador.social.SocialConnection;
import ru.gartador.social.SocialFacade;
import ru.gartador.widget.AbstractScaledWebViewDialog;

/**
 * Dialog for twitter connection.
 * Reports the connection result to the callback given by {@link TwitterHelper}.
 */
class TwitterDialog extends AbstractScaledWebViewDialog {

	/**
	 * One shared layout instance, reused by the web view of every dialog so that it fills its
	 * parent in both directions.
	 */
	private static final FrameLayout.LayoutParams FILL = 
		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

	/**
	 * Matched with startsWith, so any query string after this prefix still counts as the finish
	 * page.
	 */
	private static final String URL_FINISH = Constants.SERVER_BASE_URL + "/apihtml/twitterfinal";

	private LinearLayout mainContainer;
	
	/**
	 * Url loaded into the web view when the dialog is created.
	 */
	private String url;
	/**
	 * Header text; it is replaced by the loaded page's title after each page finishes.
	 */
	TextView title;

	SocialFacade.SocialConnectionCallback callback;
	/**
	 * Set before the base dismiss runs, so web client events that still fire while the web view
	 * winds down return early and never report a second result.
	 */
	private boolean dissmissed = false;
	
	public TwitterDialog(Context context, String url, SocialFacade.SocialConnectionCallback callback) {
		super(context);
		this.url = url;
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The container must exist before setUpTitle and setUpWebView, because both add their
		// views to it; the title is added first so it sits above the web view.
		mainContainer = new LinearLayout(getContext());
		mainContainer.setOrientation(LinearLayout.VERTICAL);

		setUpTitle();
		setUpWebView(url);

		addContentView(mainContainer, getLayoutParams());
		
		setLayouted(true);
	}

	@Override
	protected void setUpTitle() {		
		super.setUpTitle();
		
		Drawable icon = getContext().getResources().getDrawable(R.drawable.icon_twitter);
		title = new TextView(getContext());
		title.setText("Twitter");
		title.setTextColor(Color.WHITE);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setPadding(6, 4, 4, 4);
		title.setCompoundDrawablePadding(6);
		title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		mainContainer.addView(title);
	}

	@Override
	protected View getMainViewPart() {
		return mainContainer;
	}

	@Override
	protected void setUpWebView(String url) {
		super.setUpWebView(url);

		getWebView().setLayoutParams(FILL);
		// Added after the title, so the web view takes the space below the header.
		mainContainer.addView(getWebView());
	}

	@Override
	public void dismiss() {
		dissmissed = true;
		super.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back-press or outside-touch cancellation is reported as a failed connection before the
		// base dialog handles the cancel.
		callback.onResult(false);
		super.onCancel(dialog);
	}
	
	@Override
	protected void cleanup() {
		cleanup(true);
	}	
	
	@Override
	protected WebView createWebView() {
		return new WebView(getContext());
	}
	
	@Override
	protected TwitterWebClient createWebClient() {
		return new TwitterWebClient();
	}
	
	private class TwitterWebClient extends AbstractScaledWebViewDialog.AbstractWebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (dissmissed) return;
			
			if (TwitterHelper.DEBUG) Log.d(TwitterHelper.TAG, "Loading url: " + url);
			if (url.startsWith(URL_FINISH)) {
				// Any "?ok" substring counts, e.g. ".../twitterfinal?ok=1" gives true.
				// ".../twitterfinal?fail" gives false: the callback gets false, but the page keeps
				// loading and the dialog stays open.
				boolean ok = url.contains("?ok");
				callback.onResult(ok);
				if (TwitterHelper.DEBUG) Log.d(TwitterHelper.TAG, "Result: " + ok);
				if (ok) {
					// The whole finish URL is parsed and stored as TWITTER connection data. The
					// return skips the base page-start handling, because the dialog is closing.
					SocialFacade.saveSocialData(
							getContext(), new SocialConnectionData(SocialConnection.TWITTER, Uri.parse(url)));
					TwitterDialog.this.dismiss();
					return;
				}
			}
			super.onPageStarted(view, url, favicon);
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			if (dissmissed) return;
			
			if (TwitterHelper.DEBUG) Log.d(TwitterHelper.TAG, "Finished url: " + url);
			super.onPageFinished(view, url);
			String title = view.getTitle();
			// Empty or null titles leave the previous header text, initially "Twitter", in place.
			if (!TextUtils.isEmpty(title)) {
				TwitterDialog.this.title.setText(title);
			}
		}
	
		@Override
		public void onReceivedError(
				WebView view, int errorCode, String description, String failingUrl) {
			if (dissmissed) return;
			
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.w(TwitterHelper.TAG, "Error in response: " + errorCode + ", " + description);
			// The caller gets the error text first and then a false result; dismiss then sets the
			// flag, so later client events are ignored.
			callback.onError(description);
			callback.onResult(false);
			TwitterDialog.this.dismiss();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (TwitterHelper.DEBUG) Log.d(TwitterHelper.TAG, "Redirect: " + url);
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
