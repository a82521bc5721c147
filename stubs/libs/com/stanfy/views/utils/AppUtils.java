/* Stand-in for the app maker's own library class com.stanfy.views.utils.AppUtils (not served by any registry): only the members this app calls. */
package com.stanfy.views.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;

/** GUI helpers. */
public class AppUtils {

  private static final SdkDependentUtils SDK_UTILS = new SdkDependentUtils();

  protected AppUtils() { }
  public static SdkDependentUtils getSdkDependentUtils() { return SDK_UTILS; }

  public static void setTextOrHide(final TextView view, final CharSequence text) {
    setTextOrHide(view, text, View.GONE);
  }

  public static void setTextOrHide(final TextView view, final CharSequence text, final int hiddenVisibility) {
    if (TextUtils.isEmpty(text)) {
      view.setVisibility(hiddenVisibility);
    } else {
      view.setText(text);
      view.setVisibility(View.VISIBLE);
    }
  }

  private static InputMethodManager imm(final View view) {
    return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  public static void hideSoftInput(final View view) {
    imm(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static void showSoftInput(final View view) {
    view.requestFocus();
    imm(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  public static void toggleSoftInput(final View view) {
    imm(view).toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
  }

  /** @return dips converted to pixels, truncated (may be negative) */
  public static int pixelsOffset(final DisplayMetrics metrics, final int dip) {
    return (int) (dip * metrics.density);
  }

  /** @return dips converted to pixels, rounded */
  public static int pixelsWidth(final DisplayMetrics metrics, final int dip) {
    return (int) (dip * metrics.density + 0.5f);
  }

  public static NotificationManager getNotficationManager(final Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @SuppressWarnings("deprecation")
  public static Notification createNotification(final Context context, final String message, final PendingIntent intent) {
    return new Notification.Builder(context)
        .setSmallIcon(context.getApplicationInfo().icon)
        .setTicker(message)
        .setWhen(System.currentTimeMillis())
        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
        .setContentText(message)
        .setContentIntent(intent)
        .getNotification();
  }

  /** Progress receiver. */
  public interface ProgressListener {
    /** @param value progress from 0 to 1, negative on error */
    void updateProgress(float value);
  }

  /** Helpers whose implementation depends on the SDK level. */
  public static class SdkDependentUtils {
    public File getExternalCacheDir(final Context context) {
      return context.getExternalCacheDir();
    }
  }

}
