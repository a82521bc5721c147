/*
 * Thin static wrapper around FlurryAgent for events, errors and sessions. When DEBUG is on, each
 * event is also written to the debug log before it is sent.
 */
package ru.gartador.utils;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Map;

import ru.gartador.Constants;

public final class FlurryHelper {
    
    public static final String TAG = "FlurryHelper";
    /**
     * Fixed at class load from Constants.DEBUG_GUI; it affects logging only, and events are sent
     * either way.
     */
    public static final boolean DEBUG = Constants.DEBUG_GUI;
    
    private FlurryHelper() {
    }
    
    public static void onEvent(String eventId, Map<String, String> params) {
        if (DEBUG) {
            Log.d(TAG, new StringBuilder().append("eventId = ").append(eventId).append("; params = ").append(params).toString());
        }
        FlurryAgent.onEvent(eventId, params);
    }
    
    public static void onEvent(String eventId) {
        if (DEBUG) {
            Log.d(TAG, new StringBuilder().append("eventId = ").append(eventId).toString());
        }
        FlurryAgent.onEvent(eventId);
    }
    
    /**
     * Errors pass straight to FlurryAgent without being logged.
     */
    public static void onError(String errorId, String message, String errorClass) {
        FlurryAgent.onError(errorId, message, errorClass);
    }
    
    /**
     * The session is started with the API key first, then the user id is attached.
     */
    public static void onStartSession(Context context, final String apiKey, final String userId) {
        FlurryAgent.onStartSession(context, apiKey);
        FlurryAgent.setUserId(userId);
    }
    
    public static void onEndSession(Context context) {
        FlurryAgent.onEndSession(context);
    }
}
