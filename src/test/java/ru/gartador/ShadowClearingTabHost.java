package ru.gartador;

import android.widget.FrameLayout;
import android.widget.TabHost;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's TabHost keeps its tabs in the shadow but leaves clearAllTabs to the real code, which fails on the
 * tab widget and content frame that the shadow never sets up. Here clearAllTabs empties the shadow's tabs and the
 * content frame, as Android's does.
 */
@Implements(TabHost.class)
public class ShadowClearingTabHost extends ShadowTabHost {

  @RealObject
  private TabHost host;

  @Implementation
  protected void clearAllTabs() {
    List<TabHost.TabSpec> specs = ReflectionHelpers.getField(this, "tabSpecs");
    specs.clear();
    ReflectionHelpers.setField(ShadowTabHost.class, this, "currentTab", -1);
    host.getTabContentView().removeAllViews();
  }

  /** The content frame that TabHost.setup() would have found. */
  @Implementation
  protected FrameLayout getTabContentView() {
    return (FrameLayout) host.findViewById(android.R.id.tabcontent);
  }
}
