/*
 * Exercises the event feeds, filters and profile event lists that the dashboard leads to. Each
 * test logs in through TestHost, clicks the dashboard button whose init-pack link matches, and
 * builds the queued activity from its popped intent. Tab children are built by hand from the
 * intent in their TabSpec and attached to their host. setUp gives both location providers one
 * fixed last-known position, and tearDown stops the test server after every test. The static
 * helpers are also used by DashboardJobsTest.
 */
package ru.gartador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.gartador.R;
import ru.gartador.TestHost;
import ru.gartador.data.InitButtonData;
import ru.gartador.data.SocialEventData;
import ru.gartador.widget.FetchableAbsListView;

@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

  private static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Gives the device a position near the seeded places. */
  @Before
  public void setUp() {
    // The position is given as a network fix with a 30 m accuracy and the current time.
    Location here = new Location(LocationManager.NETWORK_PROVIDER);
    here.setLatitude(55.7474);
    here.setLongitude(37.6227);
    here.setAccuracy(30);
    here.setTime(System.currentTimeMillis());
    LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    // Both providers are enabled with the same fix, so a position is found whichever provider the
    // app asks.
    for (String p : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
      shadowOf(lm).setProviderEnabled(p, true);
      shadowOf(lm).setLastKnownLocation(p, here);
    }
  }

  @After
  public void tearDown() {
    TestHost.stopServer();
  }

  /** The screen the app started last (of this class), built with its intent. */
  static <T extends Activity> T next(Class<T> cls) {
    // setup() runs create, start and resume, so the returned screen has already begun loading.
    return Robolectric.buildActivity(cls, nextIntent(cls)).setup().get();
  }

  static Intent nextIntent(Class<?> cls) {
    Intent[] i = new Intent[1];
    // Pops intents until one names cls and drops the others. The null check keeps an intent
    // without a component from throwing.
    assertTrue("no " + cls.getSimpleName(), TestHost.await(() -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null
        && cls.getName().equals(i[0].getComponent() == null ? null : i[0].getComponent().getClassName())));
    return i[0];
  }

  /** Starts a tab's child activity with the intent its TabSpec holds, as the tab host would. */
  static <T extends Activity> T tab(Activity host, String tag, Class<T> cls) {
    // Reads the intent stored in the TabSpec with this tag. The host must be a TabActivity, which
    // is also an ActivityGroup.
    Intent intent = shadowOf(shadowOf(((TabActivity) host).getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    ActivityController<T> c = Robolectric.buildActivity(cls, intent);
    // The parent and the host's current activity are set before setup(), so the child already sees
    // its host while it is created.
    shadowOf(c.get()).setParent(host);
    shadowOf((ActivityGroup) host).setCurrentActivity(c.get());
    return c.setup().get();
  }

  /** Clicks the dashboard button that the server's init pack gave this link. */
  static void clickDashboard(DashboardActivity dash, String link) {
    // Buttons are keyed by position. Key 5 maps to the view dashboard_button_5, looked up by name
    // at run time; only the first matching link is clicked.
    for (Map.Entry<Integer, InitButtonData> b : dash.getGartador().getInitPack().getDashboard().getDashboardButtons().entrySet()) {
      if (link.equals(b.getValue().getLink())) {
        dash.findViewById(dash.getResources().getIdentifier("dashboard_button_" + b.getKey(), "id", dash.getPackageName()))
            .performClick();
        return;
      }
    }
    // Fails the test when no button has this link.
    throw new AssertionError("no dashboard button for " + link);
  }

  static FetchableAbsListView fetchable(Activity a) {
    return (FetchableAbsListView) a.findViewById(android.R.id.list);
  }

  /** The loaded rows (headers and footers left out) once the list has stopped loading. */
  @SuppressWarnings("unchecked")
  static <T> List<T> rows(Activity a) {
    ListView list = (ListView) fetchable(a).getCoreView();
    // Waits until the adapter has no request in flight and the progress view is hidden, so the
    // rows are complete.
    assertTrue(TestHost.await(() -> !((ru.gartador.widget.RequestBuilderAdapter<?, ?>) fetchable(a).getAdapter()).isBusy()
        && !fetchable(a).getStateWindowHelper().progressVisible()));
    ListAdapter ad = list.getAdapter();
    List<T> res = new ArrayList<>();
    // Skips header rows at the front and footer rows at the end. For example, 1 header, 1 footer
    // and 5 items give positions 1 to 3.
    for (int i = list.getHeaderViewsCount(); i < ad.getCount() - list.getFooterViewsCount(); i++) {
      res.add((T) ad.getItem(i));
    }
    return res;
  }

  static View findText(View v, CharSequence text) {
    // Matches only a shown TextView whose text is exactly equal; the search is depth-first and the
    // first match wins.
    if (v instanceof TextView && text.toString().equals(((TextView) v).getText().toString()) && v.isShown()) {
      return v;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = findText(((ViewGroup) v).getChildAt(i), text);
        if (f != null) {
          return f;
        }
      }
    }
    return null;
  }

  /** Clicks a list row as the user does: the rendered row view goes to the item click listener. */
  static void clickRow(Activity a, int row) {
    ListView list = (ListView) fetchable(a).getCoreView();
    // row counts from the first data row, so the header count is added to get the list position.
    int pos = row + list.getHeaderViewsCount();
    // A real row view is rendered and passed to performItemClick with its item id, as a tap would
    // produce.
    View v = list.getAdapter().getView(pos, null, list);
    list.performItemClick(v, pos, list.getAdapter().getItemId(pos));
  }

  private EventsTabActivity eventsTab(String link) {
    clickDashboard(TestHost.login(), link);
    return next(EventsTabActivity.class);
  }

  @Test
  public void friendsFeedShowsFriendsEventsAndATapOpensThePlace() {
    EventsTabActivity tabs = eventsTab("gartador://events/friend_events");
    EventsActivity feed = tab(tabs, "friends", EventsActivity.class);
    List<SocialEventData> events = rows(feed);
    // The feed holds three events, all done by user 2.
    assertEquals(3, events.size());
    for (SocialEventData e : events) {
      assertEquals(2, e.getWhoDid().getId());
    }
    // one short page: no further page is asked for
    assertFalse(feed.getAdapter().moreElementsAvailable());
    clickRow(feed, 0);
    Intent place = nextIntent(PlaceProfileTabActivity.class);
    // The place id is read from "id", falling back to "place_id"; either way it must be 1.
    assertEquals(1, place.getLongExtra("id", place.getLongExtra("place_id", -1)));
  }

  @Test
  public void aroundFeedShowsEventsAtNearbyPlaces() {
    EventsTabActivity tabs = eventsTab("gartador://events/around_events");
    EventsActivity feed = tab(tabs, "around", EventsActivity.class);
    List<SocialEventData> events = rows(feed);
    assertEquals(3, events.size());
  }

  @Test
  public void userAndPlaceProfilesShowTheirEvents() {
    DashboardActivity dash = TestHost.login();
    clickDashboard(dash, "gartador://events/friend_events");
    EventsTabActivity tabs = next(EventsTabActivity.class);
    EventsActivity feed = tab(tabs, "friends", EventsActivity.class);
    rows(feed);
    clickRow(feed, 0);
    PlaceProfileTabActivity place = next(PlaceProfileTabActivity.class);
    // The "activity" tab is added only after the place has loaded, so the test waits for it.
    assertTrue(TestHost.await(() -> shadowOf(place.getTabHost()).getSpecByTag("activity") != null));
    List<SocialEventData> placeEvents = rows(tab(place, "activity", EventsActivity.class));
    assertEquals(2, placeEvents.size());

    clickDashboard(dash, "gartador://friends/friends");
    FriendsListActivity friends = tab(next(FriendsTabActivity.class), "friends", FriendsListActivity.class);
    // The friends list holds one friend; that friend's profile shows three events.
    assertEquals(1, rows(friends).size());
    clickRow(friends, 0);
    ProfileTabActivity anna = next(ProfileTabActivity.class);
    assertTrue(TestHost.await(() -> shadowOf(anna.getTabHost()).getSpecByTag("events") != null));
    assertEquals(3, rows(tab(anna, "events", EventsActivity.class)).size());
  }

  /** The feed's filter button; returns the intent of the filter screen it starts. */
  private static Intent openFilter(EventsTabActivity tabs) {
    tabs.findViewById(R.id.button_filter).performClick();
    return nextIntent(EventsFilterTabActivity.class);
  }

  /** Save on the filter screen, which finishes with OK; the feed gets that result. */
  private static void saveFilter(EventsTabActivity tabs, EventsFilterTabActivity filter, Intent filterIntent) {
    filter.findViewById(R.id.button_save).performClick();
    assertTrue(TestHost.await(filter::isFinishing));
    assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
    // The filter's OK result is passed to the tab activity's onActivityResult by hand, and that
    // reloads the feed.
    shadowOf(tabs).receiveResult(filterIntent, Activity.RESULT_OK, null);
  }

  @Test
  public void filteringOutCheckinsReloadsTheFeedWithoutThem() {
    EventsTabActivity tabs = eventsTab("gartador://events/friend_events");
    EventsActivity feed = tab(tabs, "friends", EventsActivity.class);
    assertEquals(3, rows(feed).size());
    Intent filterIntent = openFilter(tabs);
    EventsFilterTabActivity filter = Robolectric.buildActivity(EventsFilterTabActivity.class, filterIntent).setup().get();
    EventTypesListActivity types = tab(filter, "types", EventTypesListActivity.class);
    rows(types); // waits for the types to load
    clickRow(types, 0); // Check-ins
    // Selecting a type changes the filter, which enables Save.
    assertTrue(filter.findViewById(R.id.button_save).isEnabled());
    saveFilter(tabs, filter, filterIntent);
    List<SocialEventData> events = rows(feed);
    // Hiding check-ins leaves 1 of the 3 events, so 2 of them were check-ins.
    assertEquals(1, events.size());
  }

  @Test
  public void peopleFilterSearchFindsAFriendByPartOfTheName() {
    EventsTabActivity tabs = eventsTab("gartador://events/friend_events");
    tab(tabs, "friends", EventsActivity.class);
    EventsFilterTabActivity filter = Robolectric.buildActivity(EventsFilterTabActivity.class, openFilter(tabs)).setup().get();
    EventPeopleListActivity people = tab(filter, "people", EventPeopleListActivity.class);
    rows(people);
    EditText field = people.findViewById(R.id.search_field);
    // The lower-case fragment matches part of the friend's surname, so the search ignores case and
    // matches inside words.
    field.setText("petr");
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertTrue(TestHost.await(() -> rows(people).size() == 1
        && ((ru.gartador.data.PersonData) rows(people).get(0)).getFullName().equals("Anna Petrova")));
  }

  @Test
  public void mutingTheOnlyFriendEmptiesTheFeedAndOffersImport() {
    EventsTabActivity tabs = eventsTab("gartador://events/friend_events");
    EventsActivity feed = tab(tabs, "friends", EventsActivity.class);
    assertEquals(3, rows(feed).size());
    Intent filterIntent = openFilter(tabs);
    EventsFilterTabActivity filter = Robolectric.buildActivity(EventsFilterTabActivity.class, filterIntent).setup().get();
    EventPeopleListActivity people = tab(filter, "people", EventPeopleListActivity.class);
    List<Object> peopleRows = rows(people);
    int anna = -1;
    // The people list can hold rows that are not PersonData, so each row is type-checked before
    // its id is compared with 2.
    for (int i = 0; i < peopleRows.size(); i++) {
      if (peopleRows.get(i) instanceof ru.gartador.data.PersonData && ((ru.gartador.data.PersonData) peopleRows.get(i)).getId() == 2) {
        anna = i;
      }
    }
    // Clicking the friend's row mutes that person in the filter.
    clickRow(people, anna);
    saveFilter(tabs, filter, filterIntent);
    assertEquals(0, rows(feed).size());
    // With no events left, the empty state offers an invite link, found among the shown TextViews
    // by its text.
    View invite = findText(feed.getWindow().getDecorView(), feed.getText(R.string.invite_friend));
    assertNotNull(invite);
    invite.performClick();
    assertNotNull(nextIntent(ImportFriendsActivity.class));
  }
}
