/*
 * Shows a web-based feedback form in a dialog with Close and Send buttons. Send disables itself,
 * shows a spinner and runs the page's getformparams() script. The page can answer through the
 * object registered as params, which hands the string to the owning WebViewActivity on its UI
 * thread. Close and Back either dismiss the dialog or, when the last page that started had c_alert
 * in its URL, ask for confirmation first. Cookie syncing runs with the dialog's start and stop
 * only after generateCookie has been called.
 */
package ru.gartador.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.activity.WebViewActivity;
import ru.gartador.widget.AbstractScaledWebViewDialog;

public class FeedbackWebViewDialog extends AbstractScaledWebViewDialog {

    /**
     * Marker searched for in each started page's URL by onPageStarted; its presence switches on
     * the close confirmation.
     */
    private static final String ALERT_PARAM = "c_alert";

    private Button closeBtn;
    private Button sendBtn;

    /**
     * Set by generateCookie; onStart and onStop check it so CookieSyncManager.getInstance is
     * reached only after createInstance has run.
     */
    private boolean cookieGenerated = false;
    /**
     * Recomputed on every page start; when true, close() shows alertDialog instead of dismissing.
     */
    private boolean showAlert = false;

    /**
     * Built once in onCreate; close() uses it without a null check, so close must not run before
     * onCreate.
     */
    private Dialog alertDialog = null;

    public FeedbackWebViewDialog(Context context, int theme) {
        super(context, theme);
    }

    public FeedbackWebViewDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public FeedbackWebViewDialog(Context context) {
        // Without an explicit theme, the help-message dialog style is used.
        this(context, R.style.Theme_Dialog_HelpMessage);
    }

    protected void setupLayout() {
        setUpTitle();
        setContentView(R.layout.feedback_dialog);

        // setContentView has to come first, because getMainViewPart and the button lookups below
        // search the inflated layout.
        getMainViewPart().setLayoutParams(getLayoutParams());

        closeBtn = (Button) findViewById(R.id.button_close_feedback);
        sendBtn = (Button) findViewById(R.id.button_send_feedback);

        // No URL is given here; pages arrive later through loadUrl.
        setUpWebView(null);

    }

    @Override
    protected View getMainViewPart() {
        return findViewById(R.id.feedback_main_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede the listener setup below, since closeBtn and sendBtn stay null until
        // setupLayout finds them.
        setupLayout();

        alertDialog = createAlertDialog();

        setLayouted(true);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are cleared before the script runs, so a second tap cannot request
                // the form parameters again.
                sendBtn.setClickable(false);
                sendBtn.setEnabled(false);
                showSpinner();
                // Calls getformparams(), defined by the loaded page; any answer comes back through
                // the params object registered below.
                getWebView().loadUrl("javascript:getformparams()");
            }
        });

        getWebView().setWebChromeClient(new ChromeClient());
        getWebView().addJavascriptInterface(new ParamsJsInterface(), "params");

        final WebSettings settings = getWebView().getSettings();
        // JavaScript is needed both for the javascript: URL run by Send and for the params bridge.
        settings.setJavaScriptEnabled(true);
    }

    /**
     * Enables cookie syncing for this dialog, creates the CookieSyncManager for the context, lets
     * the auth manager produce its cookie, then flushes cookies with sync(). Call it before the
     * dialog starts so onStart begins syncing.
     */
    public void generateCookie(final GartadorAware gartadorAware) {
        cookieGenerated = true;
        CookieSyncManager.createInstance(getContext());
        gartadorAware.getGartador().getAuthManager().generateCookie();
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (cookieGenerated) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cookieGenerated) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same confirmation rule as the Close button.
        close();
    }

    /**
     * A null URL is ignored. If the web view is not available yet, the URL goes to setUpWebView
     * instead of being loaded directly.
     */
    public void loadUrl(String urlStr) {
        if (urlStr != null) {
            if (getWebView() == null) {
                Log.w(this.getClass().getSimpleName(), "WebView is NULL!");
                setUpWebView(urlStr);
            } else {
                getWebView().loadUrl(urlStr);
            }
        }
    }

    @Override
    protected WebView createWebView() {
        // Taken from the inflated layout, so this yields null before setContentView has run.
        return (WebView) findViewById(R.id.feedbackWebView);
    }

    @Override
    protected GeneralWebViewClient createWebClient() {
        return new GeneralWebViewClient();
    }

    private Dialog createAlertDialog() {
        // The alert cannot be cancelled, so the user must choose. Yes closes it and dismisses the
        // feedback dialog; No closes only the alert and keeps the form open.
        return new AlertDialog.Builder(getContext())
                .setMessage(R.string.feedback_alert_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        FeedbackWebViewDialog.this.dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
    }

    /**
     * Example: if the last page started at a URL containing c_alert, the confirmation appears;
     * after a page without it, the dialog closes at once.
     */
    private void close() {
        if (showAlert) {
            alertDialog.show();
        } else {
            dismiss();
        }
    }

    /** Receives the feedback form parameters from the page's JavaScript. */
    private final class ParamsJsInterface {

        public ParamsJsInterface() {}

        /**
         * Forwards only when the owner activity is a WebViewActivity; otherwise the params are
         * dropped. submitFeedback is posted to the UI thread because WebView bridge calls arrive
         * on a background thread.
         */
        public void setParams(final String params) {
            if (getOwnerActivity() instanceof WebViewActivity) {
                final WebViewActivity activity = (WebViewActivity) getOwnerActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.submitFeedback(params);
                    }
                });
            }
        }
    }

    static class ChromeClient extends WebChromeClient {

    }

    private class GeneralWebViewClient extends AbstractWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Gets a url and loads the content of urls that begins with Constants.SERVER_BASE_URL to the
            // HTML component and the rest of urls through the operating system.
            if (url.startsWith(Constants.SERVER_BASE_URL)) {
                view.loadUrl(url);
            } else {
                getContext().startActivity(Gartador.displayIntent(Uri.parse(url)));
            }
            // Returning true tells the WebView the navigation was handled here, so it does not
            // load the URL a second time.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Recomputed on every page start, so moving on to a page without the marker turns the
            // confirmation back off.
            showAlert = url.contains(ALERT_PARAM);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

}
