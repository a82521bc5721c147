/*
 * Swaps Robolectric's managed-dialog handling on Activity for the framework's own code, so a
 * dialog's onCreate runs before onPrepareDialog, as on a device. Each overridden call goes through
 * a reflector to the real Activity method instead of the shadow's.
 */
package ru.gartador;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: the dialog is created (its onCreate runs) before
 * onPrepareDialog, which Robolectric's own shadow calls first.
 */
@Implements(Activity.class)
public class ShadowFrameworkDialogs extends ShadowActivity {

  @RealObject
  private Activity activity;

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void dismissDialog(int id);

    @Direct
    void removeDialog(int id);
  }

  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    return reflector(ActivityReflector.class, activity).showDialog(id, args);
  }

  @Implementation
  @Override
  protected void showDialog(int id) {
    // The one-argument form passes null args, so both forms take the same framework path.
    showDialog(id, null);
  }

  @Implementation
  @Override
  protected void dismissDialog(int id) {
    reflector(ActivityReflector.class, activity).dismissDialog(id);
  }

  @Implementation
  @Override
  protected void removeDialog(int id) {
    reflector(ActivityReflector.class, activity).removeDialog(id);
  }
}
