package ru.gartador.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ru.gartador.R;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.WebViewClient;
import ru.gartador.utils.WebViewController;

public abstract class AbstractScaledWebViewDialog extends Dialog implements DialogInterface.OnCancelListener {

	public AbstractScaledWebViewDialog(Context context) {
		super(context);
	}
	
	public AbstractScaledWebViewDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public AbstractScaledWebViewDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	/**
	 * Null until setUpWebView runs and again after cleanup; every user checks for null.
	 */
	private WebView webView;
	private ProgressDialog spinner;
	private boolean isLayout = false;
	private WebViewController.GeneralDialogWebViewController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancelling the spinner reaches onCancel, which dismisses the whole dialog. The dialog
		// registers itself as listener too, but onCancel reacts only when the spinner is the
		// source.
		spinner = new ProgressDialog(getContext());
		spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinner.setMessage(getContext().getText(R.string.please_wait));        
		setOnCancelListener(this);
		spinner.setOnCancelListener(this);
	}
	
	/**
	 * Returns null until setLayouted(true), so both updateLayoutParams overloads do nothing before
	 * the subclass has its main view.
	 */
	private View extractMainPart() {
		return (isLayout) ? getMainViewPart() : null;
	}
	
	public void updateLayoutParams() {
		View main = extractMainPart();
		if (main != null) {
			main.setLayoutParams(getLayoutParams());
		}
	}
	
	public void updateLayoutParams(int[] dimensions) {
		View main = extractMainPart();
		if (main != null) {
			main.setLayoutParams(getLayoutParams(dimensions));
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (webView != null) {
			webView.restoreState(savedInstanceState);
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		// super may return null; a fresh Bundle still lets the WebView state be saved.
		Bundle outState = super.onSaveInstanceState();
		if (outState == null) {
			outState = new Bundle();
		}
		if (webView != null) {
			webView.saveState(outState);
		}
		return outState;
	}
	
	@Override
	public void dismiss() {
		// The field is cleared before the spinner is dismissed, so showSpinner and hideSpinner
		// calls that follow find null and do nothing. Loading is stopped before the dialog closes.
		Dialog spinner = this.spinner;
		this.spinner = null;
		if (spinner != null && spinner.isShowing()) {
			spinner.dismiss();
		}
		WebView webView = this.webView;
		if (webView != null) {
			webView.stopLoading();
		}
		super.dismiss();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		cleanup();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		cleanup();
	}
	
	public void onCancel(DialogInterface dialog) {
		if (dialog == spinner) {
			dismiss();
		}
	}
	
	protected void cleanup() { cleanup(false); }
	
	/**
	 * Detaching both clients stops page callbacks from reaching this dialog. onStop and
	 * onDetachedFromWindow pass false, so the WebView is stopped but not destroyed.
	 */
	protected void cleanup(boolean destroy) {
		if (webView != null) {
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
            webView.stopLoading();
            if (destroy) webView.destroy();
		}
		spinner = null;
		controller = null;
		webView = null;
	}
	
	public FrameLayout.LayoutParams getLayoutParams() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = GUIUtils.getDisplayMetrics(getContext());
		boolean isLow = dm.densityDpi == DisplayMetrics.DENSITY_LOW;
		int[] d;

		// A square display counts as landscape. Low density picks the _LOW arrays; for example,
		// non-low portrait uses {280, 420}, and each value is passed through GUIUtils.scale.
		if(display.getWidth() < display.getHeight()) { 
        	if (isLow) {
            	d = getPortraitDimLow();
        	} else {
        		d = getPortraitDim();
        	}
        } else {
        	if (isLow) {
        		d = getLandscapeDimLow();
        	} else {
        		d = getLandscapeDim();
        	}
        }
		
		return new FrameLayout.LayoutParams(GUIUtils.scale(dm, d[0]), GUIUtils.scale(dm, d[1]));
	}
	
	public FrameLayout.LayoutParams getLayoutParams(int[] dimensions) {
		DisplayMetrics dm = GUIUtils.getDisplayMetrics(getContext());
		return new FrameLayout.LayoutParams(GUIUtils.scale(dm, dimensions[0]), GUIUtils.scale(dm, dimensions[1]));
	}

	/**
	 * Width at index 0 and height at index 1. Subclasses change the size by overriding the getters
	 * below.
	 */
	private final static int[] DIMENSIONS_LANDSCAPE = {460, 260};
	private final static int[] DIMENSIONS_PORTRAIT = {280, 420};
	
	private final static int[] DIMENSIONS_LANDSCAPE_LOW = {360, 260};
	private final static int[] DIMENSIONS_PORTRAIT_LOW = {280, 340};
	
	public int[] getLandscapeDim() {
		return DIMENSIONS_LANDSCAPE;
	}
	
	public int[] getPortraitDim() {
		return DIMENSIONS_PORTRAIT;
	}
	
	public int[] getLandscapeDimLow() {
		return DIMENSIONS_LANDSCAPE_LOW;
	}
	
	public int[] getPortraitDimLow() {
		return DIMENSIONS_PORTRAIT_LOW;
	}
	
	protected void setUpTitle() {
		// requestWindowFeature must come before the content view is set, so this must run before
		// that.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	}
	
	protected abstract AbstractWebViewClient createWebClient();
	
	protected abstract android.webkit.WebView createWebView();
	
	protected abstract View getMainViewPart();
	
	protected void setUpWebView(String url) {
        // createWebView must not return null. Settings are applied before loadUrl, and a null url
        // configures the view without loading anything.
        this.webView = createWebView();
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebViewClient.configureWebView(webView, createWebClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        
        controller = WebViewController.GeneralDialogWebViewController.INSTANCE; 
        if (url != null) webView.loadUrl(url);
	}
	
	protected WebView getWebView() {
		return webView;
	}
	
	protected Dialog getSpinner() {
		return spinner;
	}
	
	protected boolean isLayouted() {
		return this.isLayout;
	}
	
	protected void setLayouted(boolean layouted) {
		this.isLayout = layouted;
	}
	
	public void showSpinner() {
		if (spinner != null && !spinner.isShowing()) spinner.show();
	}
	
	public void hideSpinner() {
		if (spinner != null && spinner.isShowing()) spinner.dismiss();
	}
	
	public class AbstractWebViewClient extends WebViewClient {
		
		private static final String SCHEME_GARTADOR = "gartador://";
		private static final String SCHEME_SMS = "sms:";
		
		protected AbstractWebViewClient() {}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown on each page start and hidden in onPageFinished after the controller callback
			// runs.
			showSpinner();
			if (controller != null) {
				controller.onStartPage(AbstractScaledWebViewDialog.this, url);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (controller != null) {
				controller.onFinishPage(AbstractScaledWebViewDialog.this, url);
			}
			hideSpinner();
		}
		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return url.startsWith(SCHEME_GARTADOR) || url.startsWith(SCHEME_SMS) ? controller.onUri(AbstractScaledWebViewDialog.this, Uri.parse(url)) : false;
	    }
	}
}
