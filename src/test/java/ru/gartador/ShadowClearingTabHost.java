package ru.gartador;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's TabHost keeps its tabs in the shadow but leaves clearAllTabs to the real code, which fails on the
 * tab widget and content frame that the shadow never sets up. Here, as on Android, a tab's indicator goes into the
 * tab widget, and clearAllTabs empties the tabs, the widget and the content frame.
 */
@Implements(TabHost.class)
public class ShadowClearingTabHost extends ShadowTabHost {

  @RealObject
  private TabHost host;

  /** Android puts the tab's indicator in the tab widget (Robolectric's shadow puts it in the host). */
  @Implementation
  @Override
  protected void addTab(TabHost.TabSpec spec) {
    List<TabHost.TabSpec> specs = ReflectionHelpers.getField(this, "tabSpecs");
    specs.add(spec);
    View indicator = Shadow.<ShadowTabSpec>extract(spec).getIndicatorAsView();
    TabWidget widget = getTabWidget();
    if (indicator != null) {
      (widget != null ? widget : host).addView(indicator);
    }
  }

  @Implementation
  protected void clearAllTabs() {
    List<TabHost.TabSpec> specs = ReflectionHelpers.getField(this, "tabSpecs");
    specs.clear();
    if (getTabWidget() != null) {
      getTabWidget().removeAllViews();
    }
    ReflectionHelpers.setField(ShadowTabHost.class, this, "currentTab", -1);
    host.getTabContentView().removeAllViews();
  }

  /** The content frame that TabHost.setup() would have found. */
  @Implementation
  protected FrameLayout getTabContentView() {
    return (FrameLayout) host.findViewById(android.R.id.tabcontent);
  }
}
