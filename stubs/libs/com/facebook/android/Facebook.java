/* Stand-in for the old Facebook Android SDK's Facebook (not served by any registry): only the members this app calls.
   No network: the sign-in dialog makes the access token on this machine. */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Facebook session: access token and its expiry (0: never). */
public class Facebook {

  public static final String TOKEN = "access_token";
  public static final String EXPIRES = "expires_in";

  private final String appId;
  private String accessToken;
  private long accessExpires;

  public Facebook(final String appId) { this.appId = appId; }

  public String getAccessToken() { return accessToken; }

  public void setAccessToken(final String token) { accessToken = token; }

  public long getAccessExpires() { return accessExpires; }

  public void setAccessExpires(final long time) { accessExpires = time; }

  public boolean isSessionValid() {
    return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
  }

  /**
   * Shows the sign-in dialog; its OK button signs in with a new token, its cancel cancels the dialog.
   * @return the dialog shown
   */
  public Dialog authorize(final Activity activity, final String[] permissions, final int activityCode,
      final DialogListener listener) {
    final long expiresIn = Arrays.asList(permissions).contains("offline_access") ? 0 : 86400;
    return new AlertDialog.Builder(activity)
        .setTitle("Facebook")
        .setMessage("Allow " + appId + ": " + Arrays.toString(permissions))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            final Bundle values = new Bundle();
            values.putString(TOKEN, appId + "|" + UUID.randomUUID());
            values.putString(EXPIRES, String.valueOf(expiresIn));
            setAccessToken(values.getString(TOKEN));
            setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
            listener.onComplete(values);
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) { dialog.cancel(); }
        })
        .show();
  }

  /** Answers "me" with the id and name of the token's user; other paths and no session answer an error. */
  public String request(final String graphPath) {
    final JSONObject json = new JSONObject();
    try {
      if (!"me".equals(graphPath) || !isSessionValid()) {
        json.put("error", new JSONObject().put("type", "OAuthException").put("message", "No session for " + graphPath));
      } else {
        final String id = String.valueOf(accessToken.hashCode() & Integer.MAX_VALUE);
        json.put("id", id).put("name", "Facebook User " + id);
      }
    } catch (final JSONException e) {
      throw new IllegalStateException(e);
    }
    return json.toString();
  }

  public String logout(final Context context) {
    Util.clearCookies(context);
    setAccessToken(null);
    setAccessExpires(0);
    return "true";
  }

  /** Sign-in dialog callbacks. */
  public interface DialogListener {
    void onComplete(Bundle values);
    void onFacebookError(FacebookError e);
    void onError(DialogError e);
    void onCancel();
  }

}
