package ru.gartador.utils;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import ru.gartador.Constants;

/**
 * Web view client for auth with basic authentication.
 */
public class WebViewClient extends android.webkit.WebViewClient {

  /**
   * Configure web view.
   * @param web {@link WebView}
   * @param clients client
   */
  public static void configureWebView(final WebView web, final WebViewClient clients) {
    // The client must be installed before any request so that its auth callback is in place.
    web.setWebViewClient(clients);
    if (Constants.API_AUTH_REQUIRED) {
      // Credentials are stored for the host with the realm "auth", so the WebView can reuse them.
      web.setHttpAuthUsernamePassword(Constants.API_AUTH_HOST,
          "auth", Constants.API_AUTH_USER, Constants.API_AUTH_PASSWORD);
    } 
  }
  
  @Override
  public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, 
                                        final String host, final String realm) {
    // When auth is disabled, the default handling applies.
    if (!Constants.API_AUTH_REQUIRED) {
      super.onReceivedHttpAuthRequest(view, handler, host, realm);
    } else if (Constants.API_AUTH_HOST.equalsIgnoreCase(host)) {
      // Proceeds with the API credentials only for the configured API host.
      handler.proceed(Constants.API_AUTH_USER, Constants.API_AUTH_PASSWORD);
    } else {
      super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
  }

}
