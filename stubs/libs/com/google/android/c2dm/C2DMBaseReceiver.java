/* Stand-in for the C2DM client library's C2DMBaseReceiver (not served by any registry): only the members this app calls. */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/** Service that hands the push service's intents to the application's callbacks. */
public abstract class C2DMBaseReceiver extends IntentService {

  public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
  public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
  public static final String EXTRA_REGISTRATION_ID = "registration_id";
  public static final String EXTRA_UNREGISTERED = "unregistered";
  public static final String EXTRA_ERROR = "error";

  private static final String TAG = "C2DM";

  public C2DMBaseReceiver(final String senderId) {
    super(senderId);
  }

  protected abstract void onMessage(Context context, Intent intent);

  public abstract void onError(Context context, String errorId);

  public void onRegistered(final Context context, final String registrationId) throws IOException { }

  public void onUnregistered(final Context context) { }

  @Override
  protected final void onHandleIntent(final Intent intent) {
    if (C2DM_INTENT.equals(intent.getAction())) {
      onMessage(this, intent);
    } else if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
      final String id = intent.getStringExtra(EXTRA_REGISTRATION_ID);
      final String error = intent.getStringExtra(EXTRA_ERROR);
      if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
        C2DMessaging.setRegistrationId(this, "");
        onUnregistered(this);
      } else if (error != null) {
        // Any error only clears the id here. The C2DM client library also retries registration
        // with backoff when the error is SERVICE_NOT_AVAILABLE, which this stub never does.
        C2DMessaging.setRegistrationId(this, "");
        onError(this, error);
      } else {
        C2DMessaging.setRegistrationId(this, id);
        try {
          onRegistered(this, id);
        } catch (final IOException e) {
          Log.e(TAG, "Registration not sent", e);
        }
      }
    }
  }

}
