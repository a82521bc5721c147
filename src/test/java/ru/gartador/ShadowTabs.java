package ru.gartador;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** Tabs as Android lays them out, where Robolectric's shadows differ. */
public final class ShadowTabs {

  private ShadowTabs() { }

  /**
   * TabActivity's own getTabHost, the host of the content view (Robolectric's shadow makes a
   * detached one); managed dialogs as ShadowFrameworkDialogs runs them.
   */
  @Implements(TabActivity.class)
  public static class Activity extends Group {
  }

  /** ActivityGroup's own members (its current activity from the LocalActivityManager). */
  @Implements(ActivityGroup.class)
  public static class Group extends ShadowFrameworkDialogs {
  }

  /** Indicators in the TabWidget (Robolectric's shadow adds them to the TabHost itself). */
  @Implements(TabHost.class)
  public static class Host extends ShadowTabHost {
    @RealObject
    private TabHost host;

    @Implementation
    @Override
    protected void addTab(final TabHost.TabSpec spec) {
      super.addTab(spec);
      final View indicator = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
      final TabWidget widget = getTabWidget();
      if (indicator != null && widget != null) {
        host.removeView(indicator);
        widget.addView(indicator);
      }
    }
  }
}
