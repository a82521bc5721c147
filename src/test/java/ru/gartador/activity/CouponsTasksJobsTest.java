/*
 * Robolectric tests of the coupon and task screens, opened from the dashboard after logging in as
 * a seeded user. Tab children are started by hand with tab() from the intent in their TabSpec,
 * because Robolectric does not launch activities inside an activity. Lists are waited for with
 * loaded() and compared as plain text built by rows() and texts(). Web pages are fetched by load()
 * and follow(), which also call the WebView client's callbacks, and results go back to the list
 * through receiveResult. The server is stopped after every test.
 */
package ru.gartador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import ru.gartador.R;
import ru.gartador.TestHost;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.utils.WebViewController;

@RunWith(RobolectricTestRunner.class)
public class CouponsTasksJobsTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** The next screen the app started; it must be of the given class. */
  static Intent next(Class<?> cls) {
    // Takes exactly one started activity and fails if it is of another class; unlike a skipping
    // search, an unexpected screen is reported.
    Intent[] next = new Intent[1];
    assertTrue("expected " + cls.getSimpleName(), TestHost.await(() ->
        (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
    assertEquals(cls.getName(), next[0].getComponent().getClassName());
    return next[0];
  }

  static <T extends Activity> T open(Class<T> cls, Intent intent) {
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /**
   * Starts a tab's child with the intent its TabSpec holds, as LocalActivityManager would
   * (Robolectric can't launch activities inside an activity).
   */
  static <T extends Activity> T tab(TabActivity host, int index, Class<T> cls) {
    host.getTabHost().setCurrentTab(index);
    // Shadow.extract gives the ShadowTabSpec of the current tab, whose content intent is the one
    // the tab would launch.
    ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host.getTabHost()).getCurrentTabSpec());
    ActivityController<T> c = Robolectric.buildActivity(cls, spec.getContentAsIntent());
    // The parent is set before setup so that a child which asks for its tab host during creation
    // gets it.
    shadowOf(c.get()).setParent(host);
    return c.setup().get();
  }

  /** The shown texts of the list's rows, one line a row. */
  static String rows(AdapterView<?> list) {
    StringBuilder b = new StringBuilder();
    // Builds each row with a null convertView, so every position is rendered, including rows off
    // screen; a task row comes out as, for example, "Explorer|Check in at 3 places|66% completed|"
    // followed by a newline.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      texts(list.getAdapter().getView(i, null, list), b);
      b.append('\n');
    }
    return b.toString();
  }

  /** The shown texts of a view and its children, each followed by "|". */
  static StringBuilder texts(View v, StringBuilder b) {
    // Views that are not visible are skipped together with all their children.
    if (v.getVisibility() != View.VISIBLE) {
      return b;
    }
    // Empty texts are skipped, so no "||" appears and a hidden or blank label adds nothing.
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      b.append(((TextView) v).getText()).append('|');
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        texts(((ViewGroup) v).getChildAt(i), b);
      }
    }
    return b;
  }

  /** Loads a page from the stand-in server as the WebView would, telling the activity's client. */
  static String load(WebViewActivity web, String url) {
    WebViewClient client = shadowOf(web.getWebView()).getWebViewClient();
    // onPageStarted comes before the fetch and onPageFinished after it, mirroring a WebView's
    // order; a failed fetch fails the test with the URL.
    client.onPageStarted(web.getWebView(), url, null);
    try (InputStream in = new URL(url).openStream()) {
      String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      client.onPageFinished(web.getWebView(), url);
      return html;
    } catch (IOException e) {
      throw new AssertionError(url, e);
    }
  }

  /** Follows the page's link with the given text as the WebView would: its client decides first. */
  static String follow(WebViewActivity web, String html, String text) {
    // The link text must sit exactly between > and <. If the client overrides the URL, nothing is
    // loaded and null is returned, which tests use to see that the activity handled the link
    // itself.
    Matcher m = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(text) + "<").matcher(html);
    assertTrue(text + " in " + html, m.find());
    String url = m.group(1).replace("&amp;", "&");
    return shadowOf(web.getWebView()).getWebViewClient().shouldOverrideUrlLoading(web.getWebView(), url) ? null : load(web, url);
  }

  /** Waits until the list has loaded and shows its rows. */
  static String loaded(RequestBuilderListActivity<?, ?, ?> screen) {
    StateWindowHelper state = screen.getListView().getStateWindowHelper();
    // Waits until the adapter is no longer busy and the state panel is either hidden or holds a
    // non-negative state.
    assertTrue(TestHost.await(() -> !screen.getAdapter().isBusy() && (!state.stateContainerVisible() || state.getState() >= 0)));
    return rows(screen.getListView().getCoreView());
  }

  @After
  public void freshServer() {
    TestHost.stopServer();
  }

  private static <T extends BaseTabActivity> T fromDashboard(int button, Class<T> cls) {
    // Logs in as the seeded user whose coupons and tasks the assertions expect.
    DashboardActivity dashboard = TestHost.login("anna@example.com", "anna123");
    dashboard.findViewById(button).performClick();
    return open(cls, next(cls));
  }

  @Test
  public void seeCurrentAndUsedCouponsAndFindMore() {
    CouponsTabActivity tabs = fromDashboard(R.id.dashboard_button_7, CouponsTabActivity.class);
    CouponsListActivity actual = tab(tabs, 0, CouponsListActivity.class);
    String rows = loaded(actual);
    // The date after "until " is not fixed, so only the part of the row up to it is compared.
    assertTrue(rows, rows.startsWith("Second cappuccino free|Coffee Corner, Bolotnaya emb. 3, Moscow|Coffee Corner|"
        + "Buy a cappuccino and get the second one free|50% off|until "));
    assertTrue(rows, rows.contains("Find coupons|") && !rows.contains("dinner"));
    assertEquals("10% off dinner", loaded(tab(tabs, 1, CouponsListActivity.class)).split("\\|")[0]);

    // The footer button opens the search screen restricted to discounts.
    actual.getListView().getExtraFooter().findViewById(R.id.footer_button).performClick();
    assertTrue(next(SearchActivity.class).getBooleanExtra("discount", false));
  }

  @Test
  public void usingACouponOnItsPageReloadsTheList() {
    CouponsTabActivity tabs = fromDashboard(R.id.dashboard_button_7, CouponsTabActivity.class);
    CouponsListActivity actual = tab(tabs, 0, CouponsListActivity.class);
    loaded(actual);
    AdapterView<?> list = actual.getListView().getCoreView();
    list.performItemClick(null, 0, 0);
    Intent page = next(WebViewActivity.class);
    assertTrue(page.getParcelableExtra(WebViewActivity.EXTRA_CONTROLLER) instanceof WebViewController.CouponsController);
    WebViewActivity web = open(WebViewActivity.class, page);
    // The address the activity asked its WebView to load is fetched and reported back to its
    // client.
    String url = shadowOf(web.getWebView()).getLastLoadedUrl();
    String html = load(web, url);
    assertTrue(html, html.contains("Second cappuccino free") && html.contains("Valid until"));

    html = follow(web, html, "Use the coupon");
    assertTrue(html, html.contains("is used"));
    // Using the coupon sets RESULT_RELOAD as soon as the page reporting it is loaded.
    assertEquals(WebViewActivity.RESULT_RELOAD, shadowOf(web).getResultCode());
    follow(web, html, "Back");
    assertTrue(web.isFinishing());
    // Handing the result code to the list makes it reload; the used coupon then moves from the
    // current tab to the used tab.
    shadowOf(actual).receiveResult(page, shadowOf(web).getResultCode(), null);
    String rows = loaded(actual);
    assertTrue(rows, !rows.contains("cappuccino"));
    assertTrue(loaded(tab(tabs, 1, CouponsListActivity.class)).contains("Second cappuccino free"));
  }

  private static String counts(TasksTabActivity tabs) {
    TabWidget w = tabs.getTabWidget();
    // Joins the two tab labels; history shows no count, so the result reads "Active|3| History|".
    return texts(w.getChildTabViewAt(0), new StringBuilder()) + " " + texts(w.getChildTabViewAt(1), new StringBuilder());
  }

  private static String stateText(Activity screen) {
    return texts(screen.findViewById(R.id.state_panel), new StringBuilder()).toString();
  }

  @Test
  public void seeActiveTasksWithProgressAndHistoryWithCounts() {
    TasksTabActivity tabs = fromDashboard(R.id.dashboard_button_8, TasksTabActivity.class);
    String rows = loaded(tab(tabs, 0, TasksListActivity.class));
    assertTrue(rows, rows.startsWith("Explorer|Check in at 3 places|66% completed|\nCritic|Leave 2 comments about places|50% completed|\n"
        + "Sociable|Make a new friend|\n") && rows.contains("I want a task|"));
    assertEquals("Active|3| History|", counts(tabs));
    // nobody has completed a task in the seed
    TasksListActivity history = tab(tabs, 1, TasksListActivity.class);
    assertEquals("", loaded(history).trim());
    assertEquals(1, history.getListView().getStateWindowHelper().getState());
  }

  @Test
  public void askingForANewTaskReloadsTheListWithItOrShowsOopsWhenThereIsNone() {
    TasksTabActivity tabs = fromDashboard(R.id.dashboard_button_8, TasksTabActivity.class);
    TasksListActivity active = tab(tabs, 0, TasksListActivity.class);
    loaded(active);
    View want = active.getListView().getExtraFooter().findViewById(R.id.footer_button);
    // Each click asks for one new task and reloads: first Pioneer with 4 active tasks, then
    // Photographer, then none, which leaves the state panel showing the no-tasks message.
    want.performClick();
    String rows = loaded(active);
    assertTrue(rows, rows.contains("Sociable|Make a new friend|\nPioneer|Add a new place|\n"));
    assertEquals("Active|4| History|", counts(tabs));
    want.performClick();
    assertTrue(loaded(active).contains("Photographer|"));
    want.performClick();
    loaded(active);
    StateWindowHelper state = active.getListView().getStateWindowHelper();
    assertEquals(6, state.getState());
    assertEquals("There are no new tasks for you right now|", stateText(active));
    // back leaves the oops state for the list
    assertTrue(active.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertTrue(!state.stateContainerVisible() && !active.isFinishing());
  }

  @Test
  public void openATaskPage() {
    TasksTabActivity tabs = fromDashboard(R.id.dashboard_button_8, TasksTabActivity.class);
    TasksListActivity active = tab(tabs, 0, TasksListActivity.class);
    loaded(active);
    active.getListView().getCoreView().performItemClick(null, 0, 0);
    Intent page = next(WebViewActivity.class);
    assertTrue(page.getParcelableExtra(WebViewActivity.EXTRA_CONTROLLER) instanceof WebViewController.TasksController);
    WebViewActivity web = open(WebViewActivity.class, page);
    String html = load(web, shadowOf(web.getWebView()).getLastLoadedUrl());
    assertTrue(html, html.contains("<h1>Explorer</h1><p>Check in at 3 places</p><p>Done: 66%</p>"));
    assertTrue(web.getWebView().getVisibility() == View.VISIBLE);
    // a third check-in elsewhere completes the task; the page's link closes it and the list reloads without it
    TestHost.api(TestHost.session("anna@example.com", "anna123"), "apiplace", "checkin", "<place_id>3</place_id>");
    // A null result means the page's client took over the link instead of loading it.
    assertEquals(null, follow(web, html, "Back to the tasks"));
    assertTrue(web.isFinishing());
    shadowOf(active).receiveResult(page, shadowOf(web).getResultCode(), null);
    // loaded() runs inside the wait, so the list is re-read until the completed task is gone.
    assertTrue(TestHost.await(() -> !loaded(active).contains("Explorer")));
  }
}
