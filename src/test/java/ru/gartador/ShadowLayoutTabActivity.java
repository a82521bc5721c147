package ru.gartador;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;

/**
 * Robolectric's TabActivity hands out a TabHost of its own, outside the screen; Android's is the layout's
 * android:id/tabhost, so views found through it (and its content frame) are the ones on the screen.
 */
@Implements(TabActivity.class)
public class ShadowLayoutTabActivity extends ShadowTabActivity {

  @RealObject
  private TabActivity activity;

  @Implementation
  @Override
  protected TabHost getTabHost() {
    final TabHost host = (TabHost) activity.findViewById(android.R.id.tabhost);
    return host != null ? host : super.getTabHost();
  }
}
