/*
 * Shows web pages inside a scaled web-view dialog built from the help layout, with a visible close
 * button whose click handler callers attach. Links pointing at the server base URL stay in the
 * same WebView; any other link is handed to the platform through an intent. generateCookie sets a
 * cookie through the app's auth manager and marks the dialog so that onStart and onStop start and
 * stop CookieSyncManager syncing from then on. setOnClickListener finds the button by id, so it
 * needs the layout that onCreate sets.
 */
package ru.gartador.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.widget.AbstractScaledWebViewDialog;

public class GeneralWebViewDialog extends AbstractScaledWebViewDialog {

  /**
   * Set once by generateCookie and never reset, so every later start and stop of this dialog
   * toggles cookie syncing.
   */
  private boolean cookieGenerated = false;

  /**
   * Constructor.
   * @param context context
   * @param theme theme
   */
  public GeneralWebViewDialog(final Context context, final int theme) {
    super(context, theme);
  }

  /**
   * Constructor.
   * @param context context
   * @param cancelable cancelable
   * @param cancelListener listener
   */
  public GeneralWebViewDialog(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
  }

  /**
   * Constructor.
   * @param context context object
   */
  public GeneralWebViewDialog(final Context context) {
    this(context, R.style.Theme_Dialog_HelpMessage);
  }

  /**
   * Runs from onCreate; the content view must be set before getMainViewPart and the button lookup,
   * because findViewById finds nothing without it.
   */
  protected void setupLayout() {
    setUpTitle();
    setContentView(R.layout.help_message_dialog);
    getMainViewPart().setLayoutParams(getLayoutParams());
    findViewById(R.id.button_close_help).setVisibility(View.VISIBLE);
    setUpWebView(null);
  }

  @Override
  protected View getMainViewPart() {
    return findViewById(R.id.help_layout);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupLayout();
    setLayouted(true);
  }

  /**
   * @param aware target aware object
   */
  public void generateCookie(final GartadorAware aware) {
    // CookieSyncManager.createInstance must run before getInstance, which both this method and
    // onStart/onStop rely on once the flag is set.
    cookieGenerated = true;
    final Context context = getContext();
    CookieSyncManager.createInstance(context);
    aware.getGartador().getAuthManager().generateCookie();
    CookieSyncManager.getInstance().sync();
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (cookieGenerated) {
      // Starts syncing only after a cookie was generated, because before that no CookieSyncManager
      // instance is created here.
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

  /**
   * @param listener close listener
   */
  public void setOnClickListener(final View.OnClickListener listener) {
    // Works only after onCreate has set the layout; called earlier, the button lookup returns
    // null.
    findViewById(R.id.button_close_help).setOnClickListener(listener);
  }

  /**
   * Load an URL.
   * @param url target URL.
   */
  public void loadUrl(final String url) {
    // A null url is ignored. If the WebView is missing, the url goes to setUpWebView instead of
    // being loaded directly.
    if (url != null) {
      if (getWebView() == null) {
        Log.w(getClass().getSimpleName(), "WebView is NULL!");
        setUpWebView(url);
      } else {
        getWebView().loadUrl(url);
      }
    }
  }

  @Override
  protected WebView createWebView() {
    return (WebView) findViewById(R.id.helpWebView);
  }

  @Override
  protected GeneralWebViewClient createWebClient() {
    return new GeneralWebViewClient();
  }

  private class GeneralWebViewClient extends AbstractScaledWebViewDialog.AbstractWebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      // Always returns true, so the WebView never follows a link by itself. When the base client
      // leaves the link unhandled, server links are loaded explicitly in this view and all others
      // open as an intent built from the parsed Uri.
      if (!super.shouldOverrideUrlLoading(view, url)) {
        if (url.startsWith(Constants.SERVER_BASE_URL)) {
          view.loadUrl(url);
        } else {
          getContext().startActivity(Gartador.displayIntent(Uri.parse(url)));
        }
      }
      return true;
    }

  }
}
