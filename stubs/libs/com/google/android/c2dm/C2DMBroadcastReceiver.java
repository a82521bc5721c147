/* Stand-in for the C2DM client library's C2DMBroadcastReceiver (not served by any registry). */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes the push service's broadcasts to the application's service {@code <package>.C2DMReceiver}. */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".C2DMReceiver"));
  }

}
