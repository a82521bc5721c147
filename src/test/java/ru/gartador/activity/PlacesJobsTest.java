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

import ru.gartador.R;
import ru.gartador.TestHost;
import ru.gartador.widget.FetchableAbsListView;

/** Places and check-in jobs (issue #10), through the screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    TestHost.stopServer();
  }

  // ---- helpers ----

  /** Gives the device a fix near the seeded places on both providers. */
  private void locate() {
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    for (String p : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
      final Location loc = new Location(p);
      loc.setLatitude(55.7474);
      loc.setLongitude(37.6227);
      loc.setAccuracy(20);
      loc.setTime(System.currentTimeMillis());
      shadowOf(lm).simulateLocation(loc);
    }
  }

  /** Runs the looper, giving the device its position, until the condition holds. */
  private boolean awaitLocated(final BooleanSupplier condition) {
    return TestHost.await(() -> {
      locate();
      return condition.getAsBoolean();
    });
  }

  /** Logs in, opens the check-in list and taps the place: its profile, loaded. */
  private PlaceProfileTabActivity openPlace(final String title) {
    locate();
    TestHost.login().findViewById(R.id.button_checkin).performClick();
    final CheckinActivity checkin = next(CheckinActivity.class);
    final AdapterView<?> list = list(checkin);
    assertTrue(awaitLocated(() -> rows(list).contains(title)));
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (text(list.getAdapter().getView(i, null, list)).contains(title)) {
        list.performItemClick(null, i, list.getAdapter().getItemId(i));
        break;
      }
    }
    final PlaceProfileTabActivity profile = next(PlaceProfileTabActivity.class);
    assertTrue(TestHost.await(() -> profile.getProfileData() != null));
    return profile;
  }

  /** The screen a started activity returns to its caller. */
  private static void returnResult(final Activity caller, final Activity callee) {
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
    final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pictureFile()));
  }

  /** Repeats the action each second until the condition holds. */
  private boolean repeatUntil(final Runnable action, final BooleanSupplier condition) {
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
    return repeatUntil(() -> shadowOf(activity).clickMenuItem(R.id.menu_refresh), condition);
  }

  /** The next screen the app started, of the given class, created and shown. */
  private <T extends Activity> T next(final Class<T> type) {
    return Robolectric.buildActivity(type, nextIntent(type)).setup().get();
  }

  /** The intent of the next screen of the given class that the app started. */
  private Intent nextIntent(final Class<? extends Activity> type) {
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
    if (view == null || view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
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
    return ((FetchableAbsListView) activity.findViewById(android.R.id.list)).getCoreView();
  }

  /** The text of every row a list shows. */
  static String rows(final AdapterView<?> list) {
    final Adapter adapter = list.getAdapter();
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < adapter.getCount(); i++) {
      sb.append(text(adapter.getView(i, null, list))).append('\n');
    }
    return sb.toString();
  }

  private static void search(final Activity activity, final String query) {
    final EditText field = (EditText) activity.findViewById(R.id.search_field);
    field.setText(query);
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
  }

  // ---- jobs ----

  @Test
  public void checkinListsPlacesNearbyAndSearchesThemByName() {
    locate();
    final DashboardActivity dashboard = TestHost.login();
    dashboard.findViewById(R.id.button_checkin).performClick();
    final CheckinActivity checkin = next(CheckinActivity.class);
    final AdapterView<?> list = list(checkin);
    assertTrue(rows(list), awaitLocated(() -> rows(list).contains("Coffee Corner")));
    assertTrue(rows(list).contains("Page Turner Books"));
    // the address of the position the service reported, once the server has it
    final TextView address = (TextView) checkin.findViewById(R.id.user_address);
    assertTrue(refreshUntil(checkin, () -> address.getVisibility() == View.VISIBLE));
    assertEquals("Bolotnaya emb. 3, Moscow", address.getText().toString());

    search(checkin, "gallery");
    assertTrue(rows(list), awaitLocated(() -> rows(list).contains("Riverside Gallery")
        && !rows(list).contains("Coffee Corner")));
  }

  @Test
  public void placeProfileShowsInfoDistanceRatingCountersAndTabs() {
    final PlaceProfileTabActivity profile = openPlace("Coffee Corner");
    final String info = text(profile.findViewById(R.id.info_panel));
    assertTrue(info, info.contains("Coffee Corner") && info.contains("Bolotnaya emb. 3, Moscow"));
    final TextView distance = (TextView) profile.findViewById(R.id.profile_distance);
    assertTrue(distance.getVisibility() + " " + distance.getText(), TestHost.await(() -> distance.getText().toString().contains("m")));
    assertEquals(3, profile.getTabHost().getTabWidget().getTabCount());
    assertEquals(0f, ((android.widget.RatingBar) profile.findViewById(R.id.progress_rate)).getRating(), 0);
    // the legend: the friend who checked in there
    assertTrue(text(profile.findViewById(R.id.legend_of_place)).contains("Anna Petrova"));
    assertEquals(View.VISIBLE, profile.findViewById(R.id.bubble_comments).getVisibility());
    assertEquals("1", ((TextView) profile.findViewById(R.id.bubble_comments)).getText().toString());
  }

  @Test
  public void ratePlaceMarkVisitedAndAskForADiscount() {
    final PlaceProfileTabActivity profile = openPlace("Bolotnaya Square Park");
    profile.findViewById(R.id.place_mark).performClick();
    final android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((android.widget.RatingBar) dialog.findViewById(R.id.progress_rate)).setRating(4);
    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    final TextView votes = (TextView) profile.findViewById(R.id.rate_counter);
    assertTrue(TestHost.await(() -> votes.getText().toString().trim().equals("1")));
    assertEquals(4f, ((android.widget.RatingBar) profile.findViewById(R.id.progress_rate)).getRating(), 0);

    final TextView discount = (TextView) profile.findViewById(R.id.button_discount);
    discount.performClick();
    assertEquals(profile.getString(R.string.offer_thanks), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    assertTrue(TestHost.await(() -> discount.getText().toString().contains("1 people want a discount")));

    // "I was here" on, then off: the server keeps it, as the reloaded place shows
    final android.widget.ToggleButton here = (android.widget.ToggleButton) profile.findViewById(R.id.place_were_here_button);
    assertTrue(!here.isChecked());
    here.performClick();
    assertTrue(repeatUntil(() -> profile.reload(null), () -> here.isChecked() && profile.getProfileData() != null && profile.getProfileData().isVisited()));
    assertTrue(profile.getProfileData().isOfferWishes());
    here.performClick();
    assertTrue(repeatUntil(() -> profile.reload(null), () -> !here.isChecked() && profile.getProfileData() != null && !profile.getProfileData().isVisited()));
  }

  @Test
  public void checkInWithCommentPhotoDiscountAndCrossPost() throws Exception {
    final PlaceProfileTabActivity profile = openPlace("Bolotnaya Square Park");
    profile.findViewById(R.id.button_checkin).performClick();
    final FormActivity form = next(FormActivity.class);
    ((ru.gartador.widget.EditBox) form.findViewById(R.id.checkin_form_comment)).getInputView().setText("Nice fountain");
    form.findViewById(R.id.checkin_discount).performClick();
    form.findViewById(R.id.button_gartador).performClick();
    form.findViewById(R.id.checkin_add_photo).performClick();
    pickPicture(form);
    assertTrue(TestHost.await(() -> form.getCurrentBitmap() != null));

    form.findViewById(R.id.checkin_button).performClick();
    final Intent web = nextIntent(WebViewActivity.class);
    assertTrue(web.getDataString(), web.getDataString().contains("/apihtml/postcheckin/"));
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
    assertTrue(TestHost.await(form::isFinishing));
    returnResult(comments, form);
    assertTrue(rows(list), TestHost.await(() -> rows(list).contains("Great cakes too")));
    comments.finish();
    returnResult(profile, comments);
    assertEquals("2", ((TextView) profile.findViewById(R.id.bubble_comments)).getText().toString());
  }

  /** Sets the date and time on the date slider the screen shows, and confirms it. */
  private static void slide(final int year, final int hour) {
    final android.app.Dialog slider = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    final ViewGroup layout = (ViewGroup) slider.findViewById(android.R.id.content);
    final ViewGroup pickers = (ViewGroup) layout.getChildAt(0);
    final android.widget.DatePicker date = (android.widget.DatePicker) pickers.getChildAt(0);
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

    plan.findViewById(R.id.time_button).performClick();
    slide(year + 1, 18);
    assertEquals(String.valueOf(year + 1), ((TextView) plan.findViewById(R.id.plan_time_year)).getText().toString());
    assertEquals("18:30", ((TextView) plan.findViewById(R.id.plan_time_hours)).getText().toString());
    plan.findViewById(R.id.plan_go).performClick();
    assertTrue(TestHost.await(plan::isFinishing));
    assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("18:30"));
    returnResult(profile, plan);
    assertEquals("1", ((TextView) profile.findViewById(R.id.bubble_calendar)).getText().toString());

    // the plan shows on the screen opened again
    profile.findViewById(R.id.bubble_calendar).performClick();
    final PlanVisitActivity again = next(PlanVisitActivity.class);
    final View plans = again.findViewById(R.id.plans_container);
    assertTrue(TestHost.await(() -> text(plans).contains("With friends")));
    assertTrue(text(plans), text(plans).contains("18:30"));
  }
}
