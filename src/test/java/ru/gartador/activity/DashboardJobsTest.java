/*
 * Drives the dashboard end to end under Robolectric against the test server that TestHost runs.
 * Each test logs in, and most then dismiss the help dialog that login opens. The tests click views
 * and check which activity or service intents the app queued, or what GartadorContentProvider now
 * holds. Queued activities are not launched by themselves: the helpers pop intents from the shadow
 * application, and a test builds the target activity from its intent when it needs to look inside.
 * A static counter gives every invited guest a distinct name across the tests of one run.
 */
package ru.gartador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.gartador.TestHost.api;
import static ru.gartador.TestHost.session;
import static ru.gartador.TestHost.value;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.TestHost;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.content.HelpMessageHelper;
import ru.gartador.data.InitButtonData;
import ru.gartador.service.GartadorIntentService;
import ru.gartador.utils.FeedbackWebViewDialog;
import ru.gartador.widget.HelpMessageDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

  private static final int[] BUTTONS = {R.id.dashboard_button_1, R.id.dashboard_button_2, R.id.dashboard_button_3,
      R.id.dashboard_button_4, R.id.dashboard_button_5, R.id.dashboard_button_6, R.id.dashboard_button_7,
      R.id.dashboard_button_8, R.id.dashboard_button_9};
  /**
   * Number of guests invited so far. It is static, so it survives between test methods and the
   * generated names Guest1, Guest2, ... stay distinct within one run.
   */
  private static int users;

  /**
   * Robolectric's application for the running test; its shadow queues the activities and services
   * that the screens start.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  // ---- helpers ----

  /** A new user registers elsewhere and asks demo (id 1) for friendship; returns the new user's name. */
  private static String someoneInvitesDemo() throws Exception {
    // The server must be running before the registration call below, since this helper can run
    // before any login.
    TestHost.startServer();
    // Pre-increment makes the first guest Guest1, and the same number goes into the e-mail.
    String name = "Guest" + (++users);
    // The nanoTime suffix makes the address depend on the time as well as on the counter.
    String email = "guest" + users + "-" + System.nanoTime() + "@example.com";
    // Registration needs no session, so null is passed. The last name X appears later in
    // notification text such as "Guest2 X wants to be your friend".
    api(null, "apiregistration", "", "<email>" + email + "</email><pwd>secret1</pwd><first_name>" + name
        + "</first_name><last_name>X</last_name><sex>M</sex>");
    // Logs in as the new guest and proposes friendship to user 1; this gives the demo account its
    // friend-request counter and notification.
    api(session(email, "secret1"), "apiuser", "proposefriendship", "<user_id>1</user_id>");
    return name;
  }

  private Intent nextStarted() {
    // Removes and returns the next queued started-activity intent, or null when none is queued;
    // each call consumes one intent.
    return shadowOf(app).getNextStartedActivity();
  }

  private Intent awaitStarted(Class<?> cls) {
    // A one-element array lets the lambda pass the matching intent out, because captured locals
    // must be effectively final.
    final Intent[] next = new Intent[1];
    // Each evaluation of the condition consumes one queued intent, so intents for other classes,
    // and intents without a component, are dropped on the way. If the wait gives up, the test
    // fails with "no <class> started".
    assertTrue("no " + cls.getSimpleName() + " started", TestHost.await(() -> (next[0] = nextStarted()) != null
        && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName())));
    return next[0];
  }

  /** Runs the GartadorIntentService requests the screens started, as the system would. */
  private void runIntentServices() {
    Intent i;
    // Drains every queued service intent. Only the notification-counter cleanup requests of
    // GartadorIntentService are run; all others are discarded.
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      if (i.getComponent() != null && i.getComponent().getClassName().equals(GartadorIntentService.class.getName())
          && GartadorIntentService.ACTION_CLEANUP_NOTIFICATION_COUNTERS.equals(i.getAction())) {
        // Builds the service with the queued intent and calls handleIntent directly, which
        // Robolectric does not do by itself. This is what clears the friend-request bubble checked
        // later.
        Robolectric.buildIntentService(GartadorIntentService.class, i).create().handleIntent();
      }
    }
  }

  private static String text(Activity a, int id) {
    // The id must name a TextView in the activity's layout; any other view fails the cast.
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** The help page that the login brings is closed, so the screen below takes the clicks. */
  private static void closeHelp() {
    // Only the most recent dialog is checked, so help stays open if some other dialog was opened
    // after it.
    Dialog d = ShadowDialog.getLatestDialog();
    if (d instanceof HelpMessageDialog && d.isShowing()) {
      d.findViewById(R.id.button_close_help).performClick();
    }
  }

  // ---- jobs ----

  @Test
  public void dashboardShowsInitPackButtonsWithBubblesAndOpensSections() throws Exception {
    TestHost.startServer();
    TestHost.bindService(app);
    // the program's start, logged out: the built-in dashboard, then the login screen
    DashboardActivity start = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    assertEquals(app.getString(R.string.events), text(start, R.id.dashboard_button_1));
    assertEquals(app.getString(R.string.stats), text(start, R.id.dashboard_button_7));
    // getCompoundDrawables returns left, top, right, bottom, so index 1 is the icon drawn above
    // the label.
    assertNotNull(((TextView) start.findViewById(R.id.dashboard_button_1)).getCompoundDrawables()[1]);
    assertEquals(View.INVISIBLE, start.findViewById(R.id.dashboard_button_8).getVisibility());
    // Logged out, the dashboard finishes itself at once and queues LoginActivity.
    assertTrue(start.isFinishing());
    awaitStarted(LoginActivity.class);

    // The invite is made before login, so the login reply already reports one pending request.
    someoneInvitesDemo();
    // the login reply carries the server's dashboard and the friend-request counter (button 5)
    DashboardActivity d = TestHost.login();
    closeHelp();
    assertEquals("Check in", text(d, R.id.dashboard_button_1));
    assertEquals("Statistics", text(d, R.id.dashboard_button_9));
    assertEquals("Check in here", text(d, R.id.button_checkin));
    // the server's icon goes on top of the label
    TextView checkin = d.findViewById(R.id.dashboard_button_1);
    // The server icon arrives as a bitmap after a delay, so the test waits for it; the left slot
    // (index 0) must stay empty.
    assertTrue(TestHost.await(() -> checkin.getCompoundDrawables()[1] instanceof android.graphics.drawable.BitmapDrawable));
    assertNull(checkin.getCompoundDrawables()[0]);
    // Button 5's bubble shows the one pending request as "1"; bubble 4 has no count and is GONE.
    assertTrue(TestHost.await(() -> "1".equals(text(d, R.id.dashboard_bubble_5))));
    assertEquals(View.VISIBLE, d.findViewById(R.id.dashboard_bubble_5).getVisibility());
    assertEquals(View.GONE, d.findViewById(R.id.dashboard_bubble_4).getVisibility());

    d.findViewById(R.id.dashboard_button_5).performClick();
    awaitStarted(FriendsTabActivity.class);
    // Opening the friends screen queues the counter-cleanup request, and running it here resets
    // the stored count.
    runIntentServices();
    // back on the dashboard, the bubble is gone
    DashboardActivity back = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    assertTrue(TestHost.await(() -> back.findViewById(R.id.dashboard_bubble_5).getVisibility() == View.GONE));

    // buttons and the head open their sections
    back.findViewById(R.id.dashboard_button_7).performClick();
    // Each awaitStarted consumes the intent it matched, so the next click is checked against a
    // clean queue.
    awaitStarted(CouponsTabActivity.class);
    back.findViewById(R.id.dashboard_button_8).performClick();
    awaitStarted(TasksTabActivity.class);
    back.findViewById(R.id.button_checkin).performClick();
    awaitStarted(CheckinActivity.class);
  }

  @Test
  public void walletShowsTheBalanceAndOpensWalletAndStatisticsPages() {
    // Logs in with the seeded second account instead of the default one.
    DashboardActivity d = TestHost.login("anna@example.com", "anna123");
    closeHelp();
    // The balance loads after login, so the test waits; 150 is this account's seeded balance.
    assertTrue(TestHost.await(() -> "150".equals(text(d, R.id.button_wallet))));
    d.findViewById(R.id.button_wallet).performClick();
    Intent wallet = awaitStarted(WebViewActivity.class);
    // The wallet opens in the in-app WebViewActivity, with the page URL carried as intent data.
    assertTrue(wallet.getDataString(), wallet.getDataString().startsWith(Constants.SERVER_BASE_URL + "/apihtml/mobile_wallet/"));
    // Building the page from that intent checks that it loads exactly the URL the dashboard sent.
    WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, wallet).setup().get();
    assertEquals(wallet.getDataString(), shadowOf(page.getWebView()).getLastLoadedUrl());

    d.findViewById(R.id.dashboard_button_9).performClick();
    Intent stats = awaitStarted(WebViewActivity.class);
    // Button 9 of this account's dashboard leads to the statistics page.
    assertTrue(stats.getDataString(), stats.getDataString().startsWith(Constants.SERVER_BASE_URL + "/apihtml/user_statistics/"));
  }

  @Test
  public void notificationsShowCountListLinksReadStateAndClear() throws Exception {
    // Two invites give two notifications; the second is the newest.
    String guest = someoneInvitesDemo();
    String second = someoneInvitesDemo();
    DashboardActivity d = TestHost.login();
    closeHelp();
    // the notification text is also shown as a tip
    assertTrue(TestHost.await(() -> ShadowToast.getTextOfLatestToast() != null
        && ShadowToast.getTextOfLatestToast().contains(second + " X wants to be your friend")));
    // The notification button shows the count, two.
    assertTrue(TestHost.await(() -> "2".equals(text(d, R.id.button_notification))));

    // each notification is stored under its own id
    d.findViewById(R.id.notification_bar_banner).performClick();
    ListView list = d.findViewById(R.id.notifications_list);
    assertTrue(TestHost.await(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 2));
    // populateItems makes the ListView create its row views, so getChildAt returns them. Row order
    // is not assumed, so both names are checked with contains.
    shadowOf(list).populateItems();
    String rows = ((TextView) list.getChildAt(0).findViewById(R.id.text_notification)).getText() + "|"
        + ((TextView) list.getChildAt(1).findViewById(R.id.text_notification)).getText();
    assertTrue(rows, rows.contains(guest) && rows.contains(second));
    // unread() counts rows in the provider, so this checks the stored state, not only the view.
    assertEquals(2, unread());
    shadowOf(list).performItemClick(0);
    Intent profile = awaitStarted(ProfileTabActivity.class);
    // The profile opened is the sender's; guest ids come after the seeded ids 1 and 2.
    assertTrue(profile.getLongExtra("id", -1) > 2);
    // Opening one notification marks only that one as read, so the unread count goes from 2 to 1.
    assertTrue(TestHost.await(() -> unread() == 1));

    d.findViewById(R.id.notif_clear_button).performClick();
    // Clearing asks for confirmation first; pressing the positive button of that AlertDialog
    // performs the clear.
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(TestHost.await(() -> d.findViewById(R.id.notifications_none).getVisibility() == View.VISIBLE));
    // With nothing left, the counter text is empty, not "0".
    assertEquals("", text(d, R.id.button_notif));
  }

  @Test
  public void aTaskNotificationOpensTheTaskPage() throws Exception {
    TestHost.startServer();
    // anna proposes, a new user accepts: anna's task "Sociable" is completed while she is away
    api(null, "apiregistration", "", "<email>tom@example.com</email><pwd>secret1</pwd><first_name>Tom</first_name>");
    String tom = session("tom@example.com", "secret1");
    // The new user's id is read from the XML reply of getinfo with value(), and the second account
    // proposes friendship to that id.
    api(session("anna@example.com", "anna123"), "apiuser", "proposefriendship", "<user_id>" + value(api(tom, "apiuser", "getinfo", ""), "user_id") + "</user_id>");
    // Accepting the proposal from user 2 gives that user two notifications: the acceptance and the
    // completed task.
    api(tom, "apiuser", "acceptfriendship", "<user_id>2</user_id>");
    DashboardActivity d = TestHost.login("anna@example.com", "anna123");
    closeHelp();
    d.findViewById(R.id.notification_bar_banner).performClick();
    ListView list = d.findViewById(R.id.notifications_list);
    // "Tom accepted your friend request" and "Task completed: Sociable"
    assertTrue(TestHost.await(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 2));
    shadowOf(list).populateItems();
    // Row order is not assumed: index 0 is taken if its text starts with "Task completed", else
    // index 1.
    int completed = ((TextView) list.getChildAt(0).findViewById(R.id.text_notification)).getText().toString().startsWith("Task completed") ? 0 : 1;
    shadowOf(list).performItemClick(completed);
    // A task notification opens the task description page in WebViewActivity, not a native screen.
    Intent task = awaitStarted(WebViewActivity.class);
    assertTrue(task.getDataString(), task.getDataString().startsWith(Constants.SERVER_BASE_URL + "/apihtml/taskdescription/"));
  }

  private int unread() {
    // Counts notification rows whose unread column is non-zero; try-with-resources closes the
    // cursor.
    try (Cursor c = app.getContentResolver().query(GartadorContentProvider.Helper.URI_NOTIFICATION, null, "unread<>0", null, null)) {
      return c.getCount();
    }
  }

  @Test
  public void helpPageAfterLoginCanBeStopped() {
    // earlier tests leave their dashboards unstopped, so the helper still holds their help dialog
    HelpMessageHelper.clean();
    TestHost.login();
    // The help dialog appears some time after login, so the test waits for it.
    assertTrue(TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof HelpMessageDialog));
    HelpMessageDialog help = (HelpMessageDialog) ShadowDialog.getLatestDialog();
    assertTrue(help.isShowing());
    WebView web = help.findViewById(R.id.helpWebView);
    assertEquals(Constants.SERVER_BASE_URL + "/apihtml/help/", shadowOf(web).getLastLoadedUrl());
    assertEquals(View.VISIBLE, help.findViewById(R.id.button_stop_help).getVisibility());
    // Stopping help closes the dialog and also turns help off for the user.
    help.findViewById(R.id.button_stop_help).performClick();
    assertFalse(help.isShowing());
    // The stored flag is written after a delay, so the test waits until show_help reads 0.
    assertTrue(TestHost.await(() -> showHelp() == 0));
  }

  private int showHelp() {
    try (Cursor c = app.getContentResolver().query(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO,
        new String[] {"show_help"}, null, null, null)) {
      // Returns -1 when there is no current-user row, so a missing row is not mistaken for help
      // being off.
      return c.moveToFirst() ? c.getInt(0) : -1;
    }
  }

  @Test
  public void headSearchFieldAddsTheQueryToTheHeadLink() {
    DashboardActivity d = TestHost.login();
    closeHelp();
    // a dashboard whose head is a search field
    InitButtonData head = d.getGartador().getInitPack().getDashboard().getHeadButton();
    head.setType(InitButtonData.DashboardHead.INPUT);
    head.setTitle("Find a place");
    head.setLink("gartador://places/search");
    // Built after the change, this dashboard shows the search field in place of the check-in
    // button.
    DashboardActivity s = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    EditText field = s.findViewById(R.id.search_field);
    assertEquals(View.VISIBLE, field.getVisibility());
    assertEquals(View.GONE, s.findViewById(R.id.button_checkin).getVisibility());
    assertEquals("Find a place", field.getHint().toString());
    // Spaces around the text are trimmed: " cafe " arrives as "cafe" in the rq_str extra of
    // SearchPlaceActivity.
    field.setText(" cafe ");
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertEquals("cafe", awaitStarted(SearchPlaceActivity.class).getStringExtra("rq_str"));
    // an empty query opens the head link as it is
    field.setText("");
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    // With an empty query the head link opens PlacesTabActivity, and no query extra is added.
    assertNull(awaitStarted(PlacesTabActivity.class).getStringExtra("query"));
  }

  private WebViewActivity openStatistics(DashboardActivity d) {
    // Button 9 carries the statistics link. The WebViewActivity it starts is built from the popped
    // intent so its WebView can be inspected.
    d.findViewById(R.id.dashboard_button_9).performClick();
    return Robolectric.buildActivity(WebViewActivity.class, awaitStarted(WebViewActivity.class)).setup().get();
  }

  private static boolean click(WebViewActivity page, String url) {
    WebView web = page.getWebView();
    // Calls the page's WebViewClient as a link tap would. true means the app handled the URL
    // itself and the WebView must not load it.
    return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
  }

  @Test
  public void webPageLinksOpenScreensReloadAndLeaveTheApp() {
    DashboardActivity d = TestHost.login();
    closeHelp();
    WebViewActivity page = openStatistics(d);
    // place/profile/3 starts PlaceProfileTabActivity with 3 as the long extra "id".
    assertTrue(click(page, "gartador://place/profile/3"));
    assertEquals(3L, awaitStarted(PlaceProfileTabActivity.class).getLongExtra("id", -1));
    assertTrue(click(page, "gartador://friends/invite_me"));
    awaitStarted(FriendsTabActivity.class);
    // a link the app knows but opens nothing for: nothing starts, the page stays
    assertFalse(click(page, "gartador://places/user_created_places"));
    assertNull(nextStarted());
    // A number written with a leading + is not turned into an SMS intent: the call returns false
    // and nothing is queued. The plain digits below are turned into one.
    assertFalse(click(page, "sms:+79990000002?body=hello"));
    assertNull(nextStarted());
    assertTrue(click(page, "sms:79990000002?body=hello"));
    Intent sms = nextStarted();
    // The number goes into the address extra and the body parameter into sms_body.
    assertEquals("79990000002", sms.getStringExtra("address"));
    assertEquals("hello", sms.getStringExtra("sms_body"));
    // Links outside the app and the service are handed to the system as an ACTION_VIEW intent with
    // the same URL.
    assertTrue(click(page, "http://example.org/about"));
    Intent out = nextStarted();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("http://example.org/about", out.getDataString());
    // pages of the service load in place
    assertFalse(click(page, Constants.SERVER_BASE_URL + "/apihtml/help/"));
    assertNull(nextStarted());
    // reload: the caller is told to reload, the page stays
    assertFalse(click(page, Constants.SERVER_BASE_URL + "/apihtml/user_statistics/?action=reload"));
    assertEquals(WebViewActivity.RESULT_RELOAD, shadowOf(page).getResultCode());
    assertFalse(page.isFinishing());
    assertTrue(click(page, Constants.SERVER_BASE_URL + "/apihtml/user_statistics/?action=close_and_reload"));
    assertTrue(page.isFinishing());
    WebViewActivity other = openStatistics(d);
    assertTrue(click(other, "gartador://ok"));
    assertTrue(other.isFinishing());
  }

  @Test
  public void feedbackPopupSendsTheFormAndShowsTheServerMessage() throws Exception {
    DashboardActivity d = TestHost.login();
    closeHelp();
    WebViewActivity page = openStatistics(d);
    // open_as_popup=1 asks for the page in a dialog over the current screen instead of a new
    // screen.
    String url = Constants.SERVER_BASE_URL + "/apihtml/place/1?open_as_popup=1";
    assertTrue(click(page, url));
    Dialog popup = ShadowDialog.getLatestDialog();
    assertTrue(popup instanceof FeedbackWebViewDialog && popup.isShowing());
    WebView form = popup.findViewById(R.id.feedbackWebView);
    // The dialog loads the URL with &cv=a and more appended; the & is used because the URL already
    // has a query.
    assertTrue(shadowOf(form).getLastLoadedUrl().startsWith(url + "&cv=a"));
    // Send runs the page's script, which hands the form back through "params"
    popup.findViewById(R.id.button_send_feedback).performClick();
    // Send stays disabled while the form is being sent.
    assertFalse(popup.findViewById(R.id.button_send_feedback).isEnabled());
    Object params = shadowOf(form).getJavascriptInterface("params");
    // Calling setParams here does what the page script would do. setAccessible is used in case the
    // interface class is not public.
    java.lang.reflect.Method set = params.getClass().getMethod("setParams", String.class);
    set.setAccessible(true);
    set.invoke(params, "rating=5&text=Nice");
    // The server's reply is shown as a toast and the popup closes.
    assertTrue(TestHost.await(() -> "Thank you for your feedback!".equals(ShadowToast.getTextOfLatestToast())));
    assertFalse(popup.isShowing());
  }

  @Test
  public void actionBarLogoReturnsToTheDashboard() {
    DashboardActivity d = TestHost.login();
    closeHelp();
    // the dashboard's own logo goes nowhere
    assertFalse(d.findViewById(R.id.action_logo).isClickable());
    WebViewActivity page = openStatistics(d);
    page.findViewById(R.id.action_logo).performClick();
    Intent home = awaitStarted(DashboardActivity.class);
    // FLAG_ACTIVITY_CLEAR_TOP makes Android reuse the dashboard below and close the screens above
    // it, instead of stacking a new one.
    assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }

  @Test
  public void refreshMenuAsksAgainAndTheListShowsTheNewServerState() throws Exception {
    // Only that class's location setup is borrowed; its @After does not run for this test.
    new EventsJobsTest().setUp();
    DashboardActivity d = TestHost.login();
    closeHelp();
    EventsJobsTest.clickDashboard(d, "gartador://events/friend_events");
    EventsActivity feed = EventsJobsTest.tab(EventsJobsTest.next(EventsTabActivity.class), "friends", EventsActivity.class);
    // The row count is taken before the server changes, so exactly one new row is expected.
    int before = EventsJobsTest.rows(feed).size();
    // meanwhile Anna comments on a place from her phone
    api(session("anna@example.com", "anna123"), "apiplace", "addcomment", "<place_id>3</place_id><text>The fountain works again</text>");
    // onCreateOptionsMenu fills the RoboMenu, so the refresh item can be found and selected.
    RoboMenu menu = new RoboMenu(feed);
    assertTrue(feed.onCreateOptionsMenu(menu));
    assertTrue(feed.onOptionsItemSelected(menu.findItem(R.id.menu_refresh)));
    assertTrue(TestHost.await(() -> EventsJobsTest.rows(feed).size() == before + 1));
    // The new comment is the first row, so newest events come first.
    ru.gartador.data.SocialEventData first = EventsJobsTest.<ru.gartador.data.SocialEventData>rows(feed).get(0);
    assertTrue(first.getMessage(), first.getMessage().contains("The fountain works again"));
  }
}
