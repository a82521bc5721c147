/* Stand-in for the C2DM client library's C2DMessaging (not served by any registry): only the members this app calls.
   No push service here: register() makes the registration id on this machine and delivers it as the service would. */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/** Registration with the push service; the id is kept in SharedPreferences. */
public final class C2DMessaging {

  private static final String PREFERENCES = "com.google.android.c2dm";
  private static final String KEY_REGISTRATION_ID = "dm_registration";

  private C2DMessaging() { }

  /** Starts {@code <package>.C2DMReceiver} with the REGISTRATION intent and a new id, as the service's answer would. */
  public static void register(final Context context, final String senderId) {
    context.startService(new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT)
        .setClassName(context, context.getPackageName() + ".C2DMReceiver")
        .putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, senderId + ":" + UUID.randomUUID()));
  }

  /** @return the registration id or "" */
  public static String getRegistrationId(final Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
  }

  static void setRegistrationId(final Context context, final String registrationId) {
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
  }

}
