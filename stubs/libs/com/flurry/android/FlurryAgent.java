/* Stand-in for the Flurry analytics library's FlurryAgent (not served by any registry): only the members this app
   calls. Events go to the log. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Analytics sessions and events. */
public final class FlurryAgent {

  private static final String TAG = "FlurryAgent";

  private FlurryAgent() { }

  public static void onStartSession(final Context context, final String apiKey) { Log.i(TAG, "start session " + context); }

  public static void onEndSession(final Context context) { Log.i(TAG, "end session " + context); }

  public static void onEvent(final String eventId) { Log.i(TAG, "event " + eventId); }

  public static void onEvent(final String eventId, final Map<String, String> parameters) {
    Log.i(TAG, "event " + eventId + " " + parameters);
  }

  public static void onError(final String errorId, final String message, final String errorClass) {
    Log.i(TAG, "error " + errorId + " " + errorClass + ": " + message);
  }

  public static void setUserId(final String userId) { Log.i(TAG, "user " + userId); }

}
