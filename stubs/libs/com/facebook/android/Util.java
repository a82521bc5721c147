/* Stand-in for the old Facebook Android SDK's Util (not served by any registry): only the members this app calls. */
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Helpers. */
public final class Util {

  private Util() { }

  /** Forgets the web sessions. */
  public static void clearCookies(final Context context) {
    CookieSyncManager.createInstance(context);
    CookieManager.getInstance().removeAllCookie();
  }

  /** @return the parsed answer; an answer that carries an error is thrown as FacebookError */
  public static JSONObject parseJson(final String response) throws JSONException, FacebookError {
    final JSONObject json = new JSONObject(response);
    if (json.has("error")) {
      throw new FacebookError(json.getJSONObject("error").optString("message"));
    }
    return json;
  }

}
