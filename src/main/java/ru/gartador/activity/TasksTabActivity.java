/*
 * Hosts the two task lists as tabs "active" and "history", each opened through an Gartador intent
 * factory and each with a counter in its indicator. Child lists update the counters through
 * setTasksCount, which posts the change to the UI thread. Counter state is saved and restored with
 * the instance state. Switching to the active tab returns any child list showing state 6 to its
 * main view.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.utils.DashboardStartActivity;

/**
 * Provides two tabs "Active" and "History", integrated into one interface, allows communication between them. User can
 * see active tasks, and history of completed tasks. Shows notification icon at active tab header with number of tasks
 * user needed to do.
 * 
 */
public class TasksTabActivity extends BaseTabActivity implements DashboardStartActivity {

  /**
   * Selected tab. Could be one of {@link TasksListActivity#MODE_ACTIVE} or {@link TasksListActivity#MODE_HISTORY}.
   */
  public static final String EXTRA_SELECTION = "selection";

  /**
   * Maps a mode constant to the tab position given by the order of addTab calls in onCreate. Any
   * other value throws IllegalArgumentException, both for EXTRA_SELECTION and for setTasksCount.
   */
  private static int getTabIndex(int mode) {
    int tabIndex;
    switch (mode) {
      case TasksListActivity.MODE_ACTIVE:
        tabIndex = 0;
        break;
      case TasksListActivity.MODE_HISTORY:
        tabIndex = 1;
        break;
      default:
        throw new IllegalArgumentException();
    }
    return tabIndex;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tabs_with_notifications_bar);
    addTab(R.string.tasks_active, "active", Gartador.tasksActiveListIntent(this));
    addTab(R.string.tasks_history, "history", Gartador.tasksHistoryListIntent(this));
    // The tab comes from the intent only on a fresh start, defaulting to active; on recreation
    // only the indicator counters are restored here.
    if (savedInstanceState == null)
      getTabHost().setCurrentTab(getTabIndex(getIntent().getIntExtra(EXTRA_SELECTION,
          TasksListActivity.MODE_ACTIVE)));
    else
      restoreIndicatorState(savedInstanceState);
  }

  @Override
  protected View createTabIndicator(String title) {
    View view = getLayoutInflatter().inflate(R.layout.tab_indicator_with_counter, null);
    ((TextView) view.findViewById(R.id.indicator_text)).setText(title);
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveIndicatorState(outState);
  }

  /**
   * Sets number of tasks in indicator of the tab for the given selection.
   */
  public void setTasksCount(final int selection, final int count) {
    // May be called from request callbacks, so the update is posted. The mode is converted inside
    // the runnable, so an invalid selection throws on the UI thread.
    runOnUiThread(new Runnable() {
      public void run() {
        changeIndicatorCount(getTabIndex(selection), count);
      }
    });
  }

  @Override
  public void onTabChanged(String tabId) {
    // Only TasksListActivity children that have a list view and a state helper are checked; the
    // others are skipped.
    if ("active".equals(tabId))
      for (Activity activity : getChildActivities())
        if (activity instanceof TasksListActivity) {
          TasksListActivity a = (TasksListActivity) activity;
          if (a.getListView() != null && a.getListView().getStateWindowHelper() != null)
            if (a.getListView().getStateWindowHelper().stateContainerVisible()
                && a.getListView().getStateWindowHelper().getState() == 6)
              a.getListView().getStateWindowHelper().showMain();
        }
    // Child state is reset before the superclass handles the tab change.
    super.onTabChanged(tabId);
  }
}
