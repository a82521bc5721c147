/*
 * Gives the platform progress dialog the application's own type and adds a static factory that
 * configures one and shows it.
 */
package ru.gartador.widget;

import android.content.Context;

/**
 * Progress dialog of the application.
 */
public class ProgressDialog extends android.app.ProgressDialog {

  public ProgressDialog(final Context context) {
    super(context);
  }

  /**
   * Every option is set before show(), so the dialog first appears fully configured and is
   * returned so the caller can dismiss it.
   */
  public static ProgressDialog show(final Context context, final CharSequence title, final CharSequence message,
      final boolean indeterminate, final boolean cancelable) {
    final ProgressDialog dialog = new ProgressDialog(context);
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setIndeterminate(indeterminate);
    dialog.setCancelable(cancelable);
    dialog.show();
    return dialog;
  }

}
