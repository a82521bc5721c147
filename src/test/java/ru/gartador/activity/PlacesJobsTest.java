/*
 * Runs the places and check-in screens under Robolectric, with TestHost logging in and serving
 * requests. Location comes from the shadow LocationManager: every wait re-sends a fix on both the
 * network and GPS providers, so listeners registered at any time receive one. Screens are found by
 * draining the application's queue of started intents until one of the wanted class appears, then
 * built and set up by hand. Results are passed back from callee to caller explicitly. Screens are
 * compared through text(), which joins the text of every visible TextView with '|'. Tests with
 * tabs use StartingTabHost, so a tab switch really creates its child screen.
 */
package ru.gartador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import ru.gartador.R;
import ru.gartador.TestHost;
import ru.gartador.widget.FetchableAbsListView;

/** Places and check-in jobs, through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

  /**
   * As on Android, a tab whose content is an intent starts that screen, with the tab screen as its parent and current
   * activity, when the tab is first shown, before the tab-changed listener runs (Robolectric's TabHost starts none).
   */
  @Implements(TabHost.class)
  public static class StartingTabHost extends ru.gartador.ShadowClearingTabHost {
    /**
     * The real TabHost; its context is the tab screen, which is used as an ActivityGroup.
     */
    @RealObject private TabHost host;
    /**
     * Child screens by tab tag. Each tab's screen is built only once, so switching back keeps the
     * screen and whatever it has loaded.
     */
    private final java.util.Map<String, Activity> started = new java.util.HashMap<>();

    @Implementation
    @Override
    protected void setCurrentTab(final int index) {
      // Reads the shadow's private list of tab specs; an index outside it throws.
      final java.util.List<TabHost.TabSpec> specs = org.robolectric.util.ReflectionHelpers.getField(this, "tabSpecs");
      final TabHost.TabSpec spec = specs.get(index);
      final Intent intent = shadowOf(spec).getContentAsIntent();
      final android.app.ActivityGroup group = (android.app.ActivityGroup) host.getContext();
      if (intent != null) {
        Activity child = started.get(spec.getTag());
        if (child == null) {
          // The child's parent and the group's current activity are set before setup, so the child
          // already sees them while it is created.
          final org.robolectric.android.controller.ActivityController<Activity> c =
              Robolectric.buildActivity((Class<Activity>) classOf(intent), intent);
          shadowOf(c.get()).setParent(group);
          shadowOf(group).setCurrentActivity(c.get());
          child = c.setup().get();
          started.put(spec.getTag(), child);
        }
        // Set on every switch, including to a cached child, so getCurrentActivity always returns
        // the selected tab's screen.
        shadowOf(group).setCurrentActivity(child);
      }
      // The real tab change, and with it the tab-changed listener, runs only after the child
      // exists.
      super.setCurrentTab(index);
    }

    /**
     * Loads the screen class named by the intent's component. A name that cannot be loaded fails
     * the test with an AssertionError.
     */
    private static Class<?> classOf(final Intent intent) {
      try {
        return Class.forName(intent.getComponent().getClassName());
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Shared by the helpers: its started-intent queue is where new screens are found, and its
   * location service receives the fixes.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    TestHost.stopServer();
  }

  // ---- helpers ----

  /** Gives the device a fix near the seeded places on both providers. */
  private void locate() {
    locate(55.7474, 37.6227);
  }

  /** Gives the device a fix at the point on both providers. */
  private void locate(final double latitude, final double longitude) {
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // One fix per provider, each stamped with the current time and an accuracy of 20 metres, so
    // whichever provider the app listens to gets a recent fix.
    for (String p : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
      final Location loc = new Location(p);
      loc.setLatitude(latitude);
      loc.setLongitude(longitude);
      loc.setAccuracy(20);
      loc.setTime(System.currentTimeMillis());
      shadowOf(lm).simulateLocation(loc);
    }
  }

  /** Runs the looper, giving the device its position, until the condition holds. */
  private boolean awaitLocated(final BooleanSupplier condition) {
    // The fix is re-sent on every poll, so a screen that starts listening after the wait began
    // still gets a position.
    return TestHost.await(() -> {
      locate();
      return condition.getAsBoolean();
    });
  }

  /** Logs in, opens the check-in list and taps the place: its profile, loaded. */
  private PlaceProfileTabActivity openPlace(final String title) {
    locate();
    TestHost.login().findViewById(R.id.button_checkin).performClick();
    // This class's own next, which returns the built and shown screen rather than its intent.
    final CheckinActivity checkin = next(CheckinActivity.class);
    final AdapterView<?> list = list(checkin);
    // Waits for the place to be listed, then taps only the first row whose text contains the
    // title.
    assertTrue(awaitLocated(() -> rows(list).contains(title)));
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (text(list.getAdapter().getView(i, null, list)).contains(title)) {
        list.performItemClick(null, i, list.getAdapter().getItemId(i));
        break;
      }
    }
    final PlaceProfileTabActivity profile = next(PlaceProfileTabActivity.class);
    // The profile loads asynchronously; callers get it only once its data is present.
    assertTrue(TestHost.await(() -> profile.getProfileData() != null));
    return profile;
  }

  /** The screen a started activity returns to its caller. */
  private static void returnResult(final Activity caller, final Activity callee) {
    // The callee was built from the intent the caller started, so that intent carries the request
    // code the caller's result handler expects.
    final Intent started = callee.getIntent();
    shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
  }

  /** A small picture in the app's cache, as a picker hands it back. */
  private Uri pictureFile() throws Exception {
    final java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
    final File file = new File(app.getCacheDir(), "picked.png");
    javax.imageio.ImageIO.write(img, "png", file);
    return Uri.fromFile(file);
  }

  /** Answers the image picker the screen started with the picture file. */
  private void pickPicture(final Activity activity) throws Exception {
    // The screen must already have started something for a result, or this dereferences null.
    final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pictureFile()));
  }

  /** Repeats the action each second until the condition holds. */
  private boolean repeatUntil(final Runnable action, final BooleanSupplier condition) {
    // Held in an array so the lambda can update it. The first run of the action comes only after
    // more than a second, not at once.
    final long[] last = {System.currentTimeMillis()};
    return awaitLocated(() -> {
      if (System.currentTimeMillis() - last[0] > 1000) {
        last[0] = System.currentTimeMillis();
        action.run();
      }
      return condition.getAsBoolean();
    });
  }

  /** Refreshes the screen through its menu, each second, until the condition holds. */
  private boolean refreshUntil(final Activity activity, final BooleanSupplier condition) {
    // Example: with a condition that needs two reloads, the menu refresh fires at about 1 s and 2
    // s while the looper and location keep running.
    return repeatUntil(() -> shadowOf(activity).clickMenuItem(R.id.menu_refresh), condition);
  }

  /** The next screen the app started, of the given class, created and shown. */
  private <T extends Activity> T next(final Class<T> type) {
    // Setup runs create, start and resume, so the returned screen is fully shown.
    return Robolectric.buildActivity(type, nextIntent(type)).setup().get();
  }

  /** The intent of the next screen of the given class that the app started. */
  private Intent nextIntent(final Class<? extends Activity> type) {
    // Each poll pops one started intent. Intents of other classes are dropped, not put back.
    // Example: if the app started A and then the wanted B, the first poll discards A and the
    // second returns B.
    final Intent[] intent = new Intent[1];
    assertTrue("no " + type.getSimpleName() + " started", TestHost.await(() -> {
      final Intent i = shadowOf(app).getNextStartedActivity();
      if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
        intent[0] = i;
      }
      return intent[0] != null;
    }));
    return intent[0];
  }

  /** All the text a view shows. */
  static String text(final View view) {
    final StringBuilder sb = new StringBuilder();
    collect(view, sb);
    return sb.toString();
  }

  private static void collect(final View view, final StringBuilder sb) {
    // Invisible and gone views are skipped together with their whole subtree. Example: a layout
    // with a visible TextView "A" and a hidden one "B" yields "A|".
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      // Covers every TextView subclass, so buttons and edit fields add their text too.
      sb.append(((TextView) view).getText()).append('|');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), sb);
      }
    }
  }

  /** The core list of a fetching list screen. */
  static AdapterView<?> list(final Activity activity) {
    // Fetching list screens keep a FetchableAbsListView at android.R.id.list; the AdapterView
    // inside it holds the adapter and click listeners.
    return ((FetchableAbsListView) activity.findViewById(android.R.id.list)).getCoreView();
  }

  /** The text of every row a list shows. */
  static String rows(final AdapterView<?> list) {
    // Rows are built with no recycled view, so rows scrolled off screen are included. Each row's
    // text ends with a newline.
    final Adapter adapter = list.getAdapter();
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < adapter.getCount(); i++) {
      sb.append(text(adapter.getView(i, null, list))).append('\n');
    }
    return sb.toString();
  }

  private static void search(final Activity activity, final String query) {
    // Sets the query and then fires the keyboard's search action, which the screen handles as a
    // submitted search.
    final EditText field = (EditText) activity.findViewById(R.id.search_field);
    field.setText(query);
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
  }

  /** Starts a tab's child screen with the intent its TabSpec holds, the tab screen as its parent. */
  private static <T extends Activity> T tab(final Activity host, final String tag, final Class<T> type) {
    final Intent intent = shadowOf(shadowOf(((android.app.TabActivity) host).getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    final org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent);
    shadowOf(c.get()).setParent(host);
    shadowOf((android.app.ActivityGroup) host).setCurrentActivity(c.get());
    return c.setup().get();
  }

  /** Logs in and opens the places screen from the dashboard. */
  private PlacesTabActivity openPlaces(final String login, final String password) {
    locate();
    final DashboardActivity dash = TestHost.login(login, password);
    // Opens the entry of the dashboard bound to the places search link; the screen it starts is
    // PlacesTabActivity.
    EventsJobsTest.clickDashboard(dash, "gartador://places/search");
    return next(PlacesTabActivity.class);
  }

  // ---- jobs ----

  @Test
  public void checkinListsPlacesNearbyAndSearchesThemByName() {
    locate();
    final DashboardActivity dashboard = TestHost.login();
    dashboard.findViewById(R.id.button_checkin).performClick();
    final CheckinActivity checkin = next(CheckinActivity.class);
    final AdapterView<?> list = list(checkin);
    // Both nearby places must appear once the fix arrives; the failure message shows the rows.
    assertTrue(rows(list), awaitLocated(() -> rows(list).contains("Coffee Corner")));
    assertTrue(rows(list).contains("Page Turner Books"));
    // the address of the position the service reported, once the server has it
    final TextView address = (TextView) checkin.findViewById(R.id.user_address);
    // The address view stays hidden until the server returns an address for the reported position,
    // so the list is refreshed every second until it shows.
    assertTrue(refreshUntil(checkin, () -> address.getVisibility() == View.VISIBLE));
    assertEquals("Bolotnaya emb. 3, Moscow", address.getText().toString());

    // A name search narrows the list: the gallery appears and the coffee place leaves.
    search(checkin, "gallery");
    assertTrue(rows(list), awaitLocated(() -> rows(list).contains("Riverside Gallery")
        && !rows(list).contains("Coffee Corner")));
  }

  @Test
  public void aSearchTypedBeforeTheFirstFixShowsEachPlaceOnce() {
    // No fix is given before the search is typed, so the search replaces a reload that is still
    // pending.
    TestHost.login().findViewById(R.id.button_checkin).performClick();
    final CheckinActivity checkin = next(CheckinActivity.class);
    search(checkin, "gallery");
    final AdapterView<?> list = list(checkin);
    assertTrue(rows(list), awaitLocated(() -> rows(list).contains("Riverside Gallery")));
    // the reply to the reload that the search replaced comes too, and is left out
    final long settled = System.currentTimeMillis() + 2000;
    TestHost.await(() -> System.currentTimeMillis() > settled);
    // Counts matches by splitting: one occurrence gives two parts, so 2 − 1 = 1. A limit of −1
    // keeps a trailing empty part when the name ends the text.
    assertEquals(rows(list), 1, rows(list).split("Riverside Gallery", -1).length - 1);
  }

  @Test
  public void placeProfileShowsInfoDistanceRatingCountersAndTabs() {
    final PlaceProfileTabActivity profile = openPlace("Coffee Corner");
    final String info = text(profile.findViewById(R.id.info_panel));
    assertTrue(info, info.contains("Coffee Corner") && info.contains("Bolotnaya emb. 3, Moscow"));
    final TextView distance = (TextView) profile.findViewById(R.id.profile_distance);
    // Distance is computed from the device fix, so the test waits until its text includes the
    // metre unit.
    assertTrue(distance.getVisibility() + " " + distance.getText(), TestHost.await(() -> distance.getText().toString().contains("m")));
    assertEquals(3, profile.getTabHost().getTabWidget().getTabCount());
    // A place nobody has rated starts at a rating of 0.
    assertEquals(0f, ((android.widget.RatingBar) profile.findViewById(R.id.progress_rate)).getRating(), 0);
    // the legend: the friend who checked in there
    assertTrue(text(profile.findViewById(R.id.legend_of_place)).contains("Anna Petrova"));
    assertEquals(View.VISIBLE, profile.findViewById(R.id.bubble_comments).getVisibility());
    // The comments bubble shows the one comment the place already has.
    assertEquals("1", ((TextView) profile.findViewById(R.id.bubble_comments)).getText().toString());
  }

  @Test
  public void ratePlaceMarkVisitedAndAskForADiscount() {
    final PlaceProfileTabActivity profile = openPlace("Bolotnaya Square Park");
    // The mark button opens a rating dialog. Confirming a 4 sends one vote, which the counter and
    // the profile's rating bar then show.
    profile.findViewById(R.id.place_mark).performClick();
    final android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((android.widget.RatingBar) dialog.findViewById(R.id.progress_rate)).setRating(4);
    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    final TextView votes = (TextView) profile.findViewById(R.id.rate_counter);
    assertTrue(TestHost.await(() -> votes.getText().toString().trim().equals("1")));
    assertEquals(4f, ((android.widget.RatingBar) profile.findViewById(R.id.progress_rate)).getRating(), 0);

    final TextView discount = (TextView) profile.findViewById(R.id.button_discount);
    // Asking for a discount shows a thank-you toast at once. The button's text updates once the
    // server counts the wish.
    discount.performClick();
    assertEquals(profile.getString(R.string.offer_thanks), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    assertTrue(TestHost.await(() -> discount.getText().toString().contains("1 people want a discount")));

    // "I was here" on, then off: the server keeps it, as the reloaded place shows
    final android.widget.ToggleButton here = (android.widget.ToggleButton) profile.findViewById(R.id.place_were_here_button);
    assertTrue(!here.isChecked());
    here.performClick();
    // The place is reloaded every second until the toggle and the reloaded data both say visited.
    // The discount wish from before must still be kept.
    assertTrue(repeatUntil(() -> profile.reload(null), () -> here.isChecked() && profile.getProfileData() != null && profile.getProfileData().isVisited()));
    assertTrue(profile.getProfileData().isOfferWishes());
    here.performClick();
    // A second click turns the mark off, checked the same way through reloads.
    assertTrue(repeatUntil(() -> profile.reload(null), () -> !here.isChecked() && profile.getProfileData() != null && !profile.getProfileData().isVisited()));
  }

  @Test
  public void checkInWithCommentPhotoDiscountAndCrossPost() throws Exception {
    final PlaceProfileTabActivity profile = openPlace("Bolotnaya Square Park");
    profile.findViewById(R.id.button_checkin).performClick();
    // The check-in form collects a comment, a discount request, cross-posting and a picked photo
    // before sending.
    final FormActivity form = next(FormActivity.class);
    ((ru.gartador.widget.EditBox) form.findViewById(R.id.checkin_form_comment)).getInputView().setText("Nice fountain");
    form.findViewById(R.id.checkin_discount).performClick();
    form.findViewById(R.id.button_gartador).performClick();
    form.findViewById(R.id.checkin_add_photo).performClick();
    pickPicture(form);
    assertTrue(TestHost.await(() -> form.getCurrentBitmap() != null));

    form.findViewById(R.id.checkin_button).performClick();
    // Sending opens a web page under /apihtml/postcheckin/ instead of finishing the form right
    // away.
    final Intent web = nextIntent(WebViewActivity.class);
    assertTrue(web.getDataString(), web.getDataString().contains("/apihtml/postcheckin/"));
    // the page has no controller of its own: the app's "ok" link still closes it
    final WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
    final android.webkit.WebView webView = page.getWebView();
    // The page's WebViewClient must take over the ok link and finish the page.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "gartador://ok"));
    assertTrue(page.isFinishing());
    // The page's OK result is handed to the form, which then finishes and passes its own result to
    // the profile.
    shadowOf(form).receiveResult(web, Activity.RESULT_OK, null);
    assertTrue(form.isFinishing());
    returnResult(profile, form);
    // the profile reloads with the place the check-in returned
    assertTrue(TestHost.await(() -> profile.getProfileData().isCheckined()));
    assertEquals(1, (int) profile.getProfileData().getCheckinCount());
    assertEquals(1, profile.getProfileData().getPhotosCount());
    assertTrue(profile.getProfileData().isOfferWishes());
  }

  @Test
  public void visitorsOfAPlaceGroupedWithFriendsFirst() {
    final PlaceProfileTabActivity profile = openPlace("Coffee Corner");
    profile.findViewById(R.id.profile_stats).performClick();
    final VisitorsActivity visitors = next(VisitorsActivity.class);
    final AdapterView<?> list = list(visitors);
    // Visitors are listed with a Friends group, which holds the seeded friend who checked in.
    assertTrue(rows(list), TestHost.await(() -> rows(list).contains("Anna Petrova")));
    assertTrue(rows(list), rows(list).contains("Friends"));
  }

  @Test
  public void commentsOnAPlaceReadAndAddedWithTheCountHandedBack() {
    final PlaceProfileTabActivity profile = openPlace("Coffee Corner");
    profile.findViewById(R.id.place_comments_button).performClick();
    final PlaceCommentsActivity comments = next(PlaceCommentsActivity.class);
    final AdapterView<?> list = list(comments);
    assertTrue(rows(list), TestHost.await(() -> rows(list).contains("Cosy place, friendly staff.")));

    comments.findViewById(R.id.button_add_comment).performClick();
    final FormActivity form = next(FormActivity.class);
    final EditText text = ((ru.gartador.widget.EditBox) form.findViewById(R.id.checkin_form_comment)).getInputView();
    // an empty comment is not sent
    text.setText("   ");
    form.findViewById(R.id.status_commit).performClick();
    assertEquals(form.getString(R.string.comment_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    assertTrue(!form.isFinishing());

    text.setText("Great cakes too");
    form.findViewById(R.id.status_commit).performClick();
    // A real comment is sent and the form finishes. Its result makes the comments list reload and
    // show the new comment.
    assertTrue(TestHost.await(form::isFinishing));
    returnResult(comments, form);
    assertTrue(rows(list), TestHost.await(() -> rows(list).contains("Great cakes too")));
    comments.finish();
    // Finishing the comments screen returns the new count to the profile. The bubble goes from 1
    // to 2.
    returnResult(profile, comments);
    assertEquals("2", ((TextView) profile.findViewById(R.id.bubble_comments)).getText().toString());
  }

  /** Sets the date and time on the date slider the screen shows, and confirms it. */
  private static void slide(final int year, final int hour) {
    // The slider dialog's content holds one layout: a DatePicker first, a TimePicker second, and
    // its last child is the confirm control.
    final android.app.Dialog slider = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    final ViewGroup layout = (ViewGroup) slider.findViewById(android.R.id.content);
    final ViewGroup pickers = (ViewGroup) layout.getChildAt(0);
    final android.widget.DatePicker date = (android.widget.DatePicker) pickers.getChildAt(0);
    // DatePicker months count from 0, so 5 is June.
    date.updateDate(year, 5, 15);
    ((android.widget.TimePicker) pickers.getChildAt(1)).setHour(hour);
    ((android.widget.TimePicker) pickers.getChildAt(1)).setMinute(30);
    pickers.getChildAt(pickers.getChildCount() - 1).performClick();
  }

  @Test
  public void planAVisitWithDateAndTimeAndSeeThePlans() {
    final PlaceProfileTabActivity profile = openPlace("Riverside Gallery");
    profile.findViewById(R.id.place_calendar_button).performClick();
    final PlanVisitActivity plan = next(PlanVisitActivity.class);
    final int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    ((ru.gartador.widget.EditBox) plan.findViewById(R.id.plan_comment)).getInputView().setText("With friends");
    plan.findViewById(R.id.plan_time_button).performClick();
    // a time in the past is refused
    slide(year - 1, 18);
    plan.findViewById(R.id.plan_go).performClick();
    assertEquals(plan.getString(R.string.bad_plan_time), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

    // Once a time is set, the slider is reopened from time_button instead of plan_time_button.
    plan.findViewById(R.id.time_button).performClick();
    slide(year + 1, 18);
    assertEquals(String.valueOf(year + 1), ((TextView) plan.findViewById(R.id.plan_time_year)).getText().toString());
    assertEquals("18:30", ((TextView) plan.findViewById(R.id.plan_time_hours)).getText().toString());
    plan.findViewById(R.id.plan_go).performClick();
    // The valid plan is sent, the screen finishes, and its toast includes the planned time.
    assertTrue(TestHost.await(plan::isFinishing));
    assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("18:30"));
    returnResult(profile, plan);
    // The calendar bubble counts the one plan. Tapping it reopens the plan screen, which lists
    // saved plans.
    assertEquals("1", ((TextView) profile.findViewById(R.id.bubble_calendar)).getText().toString());

    // the plan shows on the screen opened again
    profile.findViewById(R.id.bubble_calendar).performClick();
    final PlanVisitActivity again = next(PlanVisitActivity.class);
    final View plans = again.findViewById(R.id.plans_container);
    assertTrue(TestHost.await(() -> text(plans).contains("With friends")));
    assertTrue(text(plans), text(plans).contains("18:30"));
  }

  @Test
  @Config(shadows = {ru.gartador.ShadowTabs.Group.class, ru.gartador.ShadowTabs.Activity.class, ru.gartador.ShadowTabs.Host.class})
  public void weRecommendNearbyShowsTheOfferOfAPlaceNearby() throws Exception {
    final PlaceProfileTabActivity profile = openPlace("Riverside Gallery");
    // The recommend button must be shown for this place. Tapping it opens a dialog with a WebView.
    final View recommend = profile.findViewById(R.id.recommend_button);
    assertEquals(View.VISIBLE, recommend.getVisibility());
    recommend.performClick();
    final android.webkit.WebView web = (android.webkit.WebView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.helpWebView);
    // Robolectric's WebView does not load pages, so the test fetches the last loaded URL itself
    // and checks the offer in the page.
    try (java.io.InputStream in = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
      assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Second cappuccino free"));
    }
    // the pop-up's link to my profile opens mine
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gartador://user/profile"));
    // The profile link without an id opens a profile for the logged-in user's own id.
    assertEquals(profile.getGartador().getAuthManager().getUserId(), nextIntent(ProfileTabActivity.class).getLongExtra("id", -1));
  }

  @Test
  @Config(shadows = StartingTabHost.class)
  public void browseCategoriesAndSearchPlacesByCategoryAndText() {
    // With StartingTabHost, the first tab's search screen already exists and is the current
    // activity.
    final PlacesTabActivity places = openPlaces("demo@example.com", "demo123");
    final SearchActivity search = (SearchActivity) places.getCurrentActivity();
    final AdapterView<?> types = list(search);
    assertTrue(rows(types), awaitLocated(() -> rows(types).contains("Outdoors")));
    // Submitting a text search opens a separate results screen, with the query copied into its
    // search field.
    search(search, "gallery");
    final SearchPlaceActivity byText = next(SearchPlaceActivity.class);
    assertEquals("gallery", ((TextView) byText.findViewById(R.id.search_field)).getText().toString());
    final AdapterView<?> found = list(byText);
    assertTrue(rows(found), awaitLocated(() -> rows(found).contains("Riverside Gallery")));
    assertTrue(rows(found), !rows(found).contains("Coffee Corner"));
    // the address of the position, and the coupon toggle the server allows
    assertEquals("Bolotnaya emb. 3, Moscow", ((TextView) byText.findViewById(R.id.user_address)).getText().toString());
    // The coupons checkbox shows only when the server allows it.
    assertEquals(View.VISIBLE, byText.findViewById(R.id.checkbox_coupons).getVisibility());

    // only the categories with coupons, and the places of one
    search.findViewById(R.id.place_types_with_coupons).performClick();
    assertTrue(rows(types), awaitLocated(() -> !rows(types).contains("Outdoors") && rows(types).contains("Food & drink")));
    types.performItemClick(null, 0, types.getAdapter().getItemId(0));
    final SearchPlaceActivity byType = next(SearchPlaceActivity.class);
    final AdapterView<?> list = list(byType);
    assertTrue(rows(list), awaitLocated(() -> rows(list).contains("Coffee Corner") && rows(list).contains("Embankment Bistro")));
    assertTrue(rows(list), !rows(list).contains("Riverside"));
    // friends' places only: where Anna checked in
    ((android.widget.RadioButton) byType.findViewById(R.id.places_friends)).setChecked(true);
    assertTrue(rows(list), awaitLocated(() -> rows(list).contains("Coffee Corner") && !rows(list).contains("Embankment Bistro")));
  }

  /** The count a tab's indicator shows, or "" when hidden. */
  private static String tabCount(final PlacesTabActivity places, final int tab) {
    // Each tab indicator holds a count view. When that view is not visible, this returns an empty
    // string instead of stale text.
    final TextView count = (TextView) places.getTabHost().getTabWidget().getChildTabViewAt(tab).findViewById(R.id.indicator_count);
    return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
  }

  @Test
  @Config(shadows = StartingTabHost.class)
  public void myPlannedAndVisitedPlacesWithCountsInTheTabsAndSearch() {
    final PlacesTabActivity places = openPlaces("anna@example.com", "anna123");
    // Tab 2 lists visited places; the shadow builds its screen on the switch.
    places.getTabHost().setCurrentTab(2);
    final PlacesActivity visited = (PlacesActivity) places.getCurrentActivity();
    final AdapterView<?> list = list(visited);
    assertTrue(rows(list), awaitLocated(() -> rows(list).contains("Coffee Corner") && rows(list).contains("Riverside Gallery")));
    // Only the visited tab shows a count, here 2. The planned tab's count stays hidden.
    assertEquals("2", tabCount(places, 2));
    assertEquals("", tabCount(places, 1));

    search(visited, "coffee");
    assertTrue(rows(list), awaitLocated(() -> rows(list).contains("Coffee Corner") && !rows(list).contains("Riverside Gallery")));

    // Switching to tab 1 builds the planned-places screen. It has no plans, so it shows the
    // nothing-found text.
    places.getTabHost().setCurrentTab(1);
    final PlacesActivity planned = (PlacesActivity) places.getCurrentActivity();
    assertTrue(TestHost.await(() -> text(planned.getWindow().getDecorView()).contains(planned.getString(R.string.nothing_found))));
  }

  @Test
  public void placePhotosUploadedAndShownInTheGalleryWithTheCountHandedBack() throws Exception {
    final PlaceProfileTabActivity profile = openPlace("Coffee Corner");
    profile.findViewById(R.id.photo_button).performClick();
    final PhotoListActivity photos = next(PhotoListActivity.class);
    // A place with no photos yet shows the nothing-found text before the upload.
    assertTrue(TestHost.await(() -> text(photos.getWindow().getDecorView()).contains(photos.getString(R.string.nothing_found))));
    photos.findViewById(R.id.button_add_comment).performClick();
    final AddPhotoActivity add = next(AddPhotoActivity.class);
    shadowOf(add).clickMenuItem(R.id.menu_photo_file);
    pickPicture(add);
    assertTrue(TestHost.await(() -> add.getCurrentBitmap() != null));
    ((EditText) add.findViewById(R.id.photo_name).findViewById(R.id.editBoxText)).setText("Terrace");
    add.findViewById(R.id.photo_commit).performClick();
    assertTrue(TestHost.await(add::isFinishing));
    // The add form's result makes the grid reload. The test waits until it holds the one photo and
    // has stopped loading.
    returnResult(photos, add);
    final AdapterView<?> grid = list(photos);
    assertTrue(TestHost.await(() -> grid.getAdapter().getCount() == 1 && !photos.getAdapter().isBusy()));
    grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
    final GalleryActivity gallery = next(GalleryActivity.class);
    assertTrue(text(gallery.getWindow().getDecorView()), text(gallery.getWindow().getDecorView()).contains("Terrace|1/1|"));
    photos.finish();
    // Finishing the photo list returns the new count to the profile's photo bubble.
    returnResult(profile, photos);
    assertTrue(TestHost.await(() -> "1".equals(((TextView) profile.findViewById(R.id.bubble_photo)).getText().toString())));

    // Tapping the main image opens the gallery for the place's own picture.
    profile.findViewById(R.id.image_main).performClick();
    // the place's own picture, full-screen
    final GalleryActivity main = next(GalleryActivity.class);
    final java.util.ArrayList<ru.gartador.data.PhotoData> shown = main.getIntent().getParcelableArrayListExtra("photos_array");
    // The photos_array extra carries one photo whose main URL is the profile's original image. The
    // gallery shows it as 1 of 1.
    assertEquals(profile.getProfileData().getImageOriginal(), shown.get(0).getImageMainUrl());
    assertNotNull(shown.get(0).getImageMainUrl());
    assertTrue(text(main.getWindow().getDecorView()), TestHost.await(() -> text(main.getWindow().getDecorView()).contains("|1/1|")));
  }

  /** Taps the map of the screen at the given point of the view, as one finger does. */
  private static void tapMap(final Activity activity, final float x, final float y) {
    final View map = activity.findViewById(R.id.map);
    final long t = android.os.SystemClock.uptimeMillis();
    // A down and an up at the same point, 50 ms apart, read as a single tap.
    map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    // Advances the main looper by a second so callbacks the tap posted with a delay also run.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
  }

  /** Fills in the field's text dialog. */
  private static void enter(final Activity activity, final int field, final String value) {
    activity.findViewById(field).performClick();
    // The field opens an alert dialog whose text field has the id android.R.id.edit. Confirming it
    // stores the value.
    final android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((EditText) d.findViewById(android.R.id.edit)).setText(value);
    d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /** Picks the item of the field's list dialog. */
  private static void choose(final Activity activity, final int field, final String item) {
    activity.findViewById(field).performClick();
    final android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    // Matches items by their string form. Every match is checked; with no match nothing is
    // checked, but the dialog is still confirmed.
    final android.widget.ListView list = (android.widget.ListView) d.findViewById(android.R.id.list);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (list.getAdapter().getItem(i).toString().equals(item)) {
        list.setItemChecked(i, true);
      }
    }
    d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void addAPlaceInThreeStepsAndItsProfileOpens() {
    locate();
    TestHost.login().findViewById(R.id.button_checkin).performClick();
    final CheckinActivity checkin = next(CheckinActivity.class);
    checkin.findViewById(R.id.button_add).performClick();
    final AddPlaceActivity add = next(AddPlaceActivity.class);
    final View map = add.findViewById(R.id.map);
    // step 1: the point, east on the map; step 2 gets the types and the point's address
    tapMap(add, map.getWidth() - 5, map.getHeight() / 2f);
    add.findViewById(R.id.next_step).performClick();
    final TextView street = (TextView) add.findViewById(R.id.place_address_text);
    assertTrue(TestHost.await(() -> street.getText().length() > 0));
    final String east = street.getText().toString();
    // back on the map, a point west: only its address is asked again
    add.findViewById(R.id.step1).performClick();
    tapMap(add, 5, map.getHeight() / 2f);
    add.findViewById(R.id.step2).performClick();
    assertTrue(east, TestHost.await(() -> !street.getText().toString().equals(east)));
    // a place with no name is refused, back on step 2
    add.findViewById(R.id.next_step).performClick();
    // Sending from step 3 without a name shows a toast and flips back to child 1 of the flipper,
    // which is step 2.
    add.findViewById(R.id.button_send).performClick();
    assertEquals(add.getString(R.string.place_name_required), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    assertEquals(1, ((android.widget.ViewFlipper) add.findViewById(R.id.add_palce_flipper)).getDisplayedChild());

    enter(add, R.id.place_name, "Tea House");
    choose(add, R.id.place_type, "Food & drink");
    choose(add, R.id.place_subtype, "Cafe");
    add.findViewById(R.id.next_step).performClick();
    enter(add, R.id.place_phone, "+7 495 000-00-09");
    add.findViewById(R.id.place_wifi).performClick();
    // A complete place is sent. The add screen finishes, and the new place's profile opens with
    // its name, the west point's address and wifi on.
    add.findViewById(R.id.button_send).performClick();
    final PlaceProfileTabActivity profile = next(PlaceProfileTabActivity.class);
    assertTrue(TestHost.await(() -> profile.getProfileData() != null));
    assertTrue(add.isFinishing());
    final String info = text(profile.findViewById(R.id.info_panel));
    assertTrue(info, info.contains("Tea House") && info.contains(street.getText()));
    assertTrue(profile.getProfileData().getWifi());
  }

  @Test
  public void aPointOnTheGreenwichMeridianGetsItsAddress() {
    // The longitude is just below zero, so the fix sits just west of the prime meridian. Tapping
    // the map centre must still yield an address.
    locate(51.4769, -0.0005);
    TestHost.login().findViewById(R.id.button_checkin).performClick();
    next(CheckinActivity.class).findViewById(R.id.button_add).performClick();
    final AddPlaceActivity add = next(AddPlaceActivity.class);
    final View map = add.findViewById(R.id.map);
    tapMap(add, map.getWidth() / 2f, map.getHeight() / 2f);
    add.findViewById(R.id.next_step).performClick();
    final TextView street = (TextView) add.findViewById(R.id.place_address_text);
    assertTrue(TestHost.await(() -> street.getText().length() > 0));
  }
}
