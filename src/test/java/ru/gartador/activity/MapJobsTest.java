/*
 * Robolectric tests of the map screens. They cover feed events shown as pins, a pin's info card,
 * routes, satellite mode kept between maps, loading further pages of pins, and tapping to place a
 * new venue. EventsJobsTest's setup runs before each test, and the test server is stopped after
 * each. The feed helper logs in, opens the friends tab of the events screen and returns its rows
 * through a one-element array, so pins can be compared with them. overlay finds an overlay of a
 * given class on the map view.
 */
package ru.gartador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.List;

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
import ru.gartador.activity.map.MapObjectsOverlay;
import ru.gartador.activity.map.MapOverlayItem;
import ru.gartador.activity.map.MapView;
import ru.gartador.activity.map.MyLocationOverlay;
import ru.gartador.data.SocialEventData;
import ru.gartador.widget.MapInfoView;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

  @Before
  public void setUp() {
    // Reuses EventsJobsTest's per-test setup through a fresh instance of that class.
    new EventsJobsTest().setUp();
  }

  @After
  public void tearDown() {
    // Stopped after every test; loadMoreOnTheMapAddsTheNextPage starts it itself before seeding
    // comments.
    TestHost.stopServer();
  }

  /**
   * Returns the first overlay that is an instance of cls, or null when the map has none.
   */
  private static <T> T overlay(MapActivity map, Class<T> cls) {
    for (Overlay o : ((MapView) map.findViewById(R.id.map)).getOverlays()) {
      if (cls.isInstance(o)) {
        return cls.cast(o);
      }
    }
    return null;
  }

  /** Logs in, opens the friends feed and waits for its events. */
  private static EventsTabActivity feed(List<SocialEventData>[] events) {
    EventsJobsTest.clickDashboard(TestHost.login(), "gartador://events/friend_events");
    EventsTabActivity tabs = EventsJobsTest.next(EventsTabActivity.class);
    EventsActivity feed = EventsJobsTest.tab(tabs, "friends", EventsActivity.class);
    // The rows go out through events[0] so the method can also return the tab activity.
    events[0] = EventsJobsTest.rows(feed);
    return tabs;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void feedOnTheMapHasAPinPerEventAndThePinsCardOpensThePlace() {
    // A generic array cannot be created directly, hence the raw List[1] and the unchecked
    // suppression.
    List<SocialEventData>[] events = new List[1];
    EventsTabActivity tabs = feed(events);
    tabs.findViewById(R.id.button_map).performClick();
    MapActivity map = EventsJobsTest.next(MapActivity.class);
    MapObjectsOverlay pins = overlay(map, MapObjectsOverlay.class);
    // One pin per event in feed order: each pin's model is the event at the same index, and its
    // point is that event's geopoint.
    assertEquals(events[0].size(), pins.size());
    for (int i = 0; i < pins.size(); i++) {
      SocialEventData e = (SocialEventData) pins.getItem(i).getModel();
      assertEquals(events[0].get(i).getId(), e.getId());
      assertEquals(e.getGeopoint(), pins.getItem(i).getPoint());
    }
    // Riverside Gallery's check-in: tap its pin
    MapOverlayItem gallery = pins.getItem(1);
    MapView mapView = (MapView) map.findViewById(R.id.map);
    // its marker is the pin background with the avatar once the image has come
    assertTrue(TestHost.await(() -> gallery.getMarker(0) != null && !gallery.getMarker(0).getBounds().isEmpty()));
    // Converts the pin's geopoint to screen pixels; the tap below is placed 5 pixels above that
    // point.
    android.graphics.Point at = mapView.getProjection().toPixels(gallery.getPoint(), null);
    long t = android.os.SystemClock.uptimeMillis();
    // A down event and an up event 50 ms apart at the same spot make a tap.
    mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
    mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
    MapInfoView card = (MapInfoView) map.findViewById(R.id.map_info);
    assertTrue(card.isVisible());
    // The card shows the tapped pin's model, and clicking it starts the place profile with id 2.
    assertEquals(gallery.getModel(), card.getModel());
    card.performClick();
    Intent place = EventsJobsTest.nextIntent(PlaceProfileTabActivity.class);
    assertEquals(2, place.getLongExtra("id", -1));

    // the feed's builder came along (load more is shown), but its one short page was the last: nothing to ask for
    View more = map.findViewById(R.id.map_loadmore_button);
    assertEquals(View.VISIBLE, more.getVisibility());
    assertFalse(more.isEnabled());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void routeToAPlaceNearbyIsOnFoot() {
    List<SocialEventData>[] events = new List[1];
    EventsTabActivity tabs = feed(events);
    EventsActivity feed = (EventsActivity) tabs.getCurrentActivity();
    EventsJobsTest.clickRow(feed, 0);
    PlaceProfileTabActivity place = EventsJobsTest.next(PlaceProfileTabActivity.class);
    // The place's map button is usable only once the place has loaded and shown it.
    assertTrue(TestHost.await(() -> place.findViewById(R.id.button_map) != null
        && place.findViewById(R.id.button_map).getVisibility() == View.VISIBLE));
    place.findViewById(R.id.button_map).performClick();
    MapActivity map = EventsJobsTest.next(MapActivity.class);
    map.findViewById(R.id.map_route_button).performClick();
    // The route leaves the app as an ACTION_VIEW intent. daddr is the place, saddr the device
    // position, and dirflg "w" asks for walking directions.
    Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, route.getAction());
    Uri uri = route.getData();
    assertEquals("55.7476,37.6232", uri.getQueryParameter("daddr"));
    assertEquals("55.7474,37.6227", uri.getQueryParameter("saddr"));
    assertEquals("w", uri.getQueryParameter("dirflg"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void routeWithSeveralPinsAndNoneChosenAsksForOne() {
    List<SocialEventData>[] events = new List[1];
    EventsTabActivity tabs = feed(events);
    tabs.findViewById(R.id.button_map).performClick();
    MapActivity map = EventsJobsTest.next(MapActivity.class);
    map.findViewById(R.id.map_route_button).performClick();
    // With several pins and none chosen, no route intent is started, and a toast asks for an
    // object.
    assertEquals(map.getString(R.string.choose_object_for_route), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void satelliteModeIsKeptForTheNextMapAndTheMapShowsMe() {
    List<SocialEventData>[] events = new List[1];
    EventsTabActivity tabs = feed(events);
    tabs.findViewById(R.id.button_map).performClick();
    Intent intent = EventsJobsTest.nextIntent(MapActivity.class);
    // The first map is built from the app's intent directly, so its lifecycle can be driven to
    // destroy.
    ActivityController<MapActivity> first = Robolectric.buildActivity(MapActivity.class, intent).setup();
    MapView view = (MapView) first.get().findViewById(R.id.map);
    assertFalse(view.isSatellite());
    first.get().findViewById(R.id.map_mode_button).performClick();
    assertTrue(view.isSatellite());
    MyLocationOverlay me = overlay(first.get(), MyLocationOverlay.class);
    assertNotNull(me);
    // GeoPoint takes microdegrees: 55747400 and 37622700 are 55.7474 and 37.6227, the same
    // position sent as saddr in the route test.
    assertEquals(new GeoPoint(55747400, 37622700), me.getMyLocation());
    // Destroying the first map and building a second with the same intent shows that the satellite
    // mode outlives the activity.
    first.pause().stop().destroy();
    MapActivity second = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
    assertTrue(((MapView) second.findViewById(R.id.map)).isSatellite());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void loadMoreOnTheMapAddsTheNextPage() throws Exception {
    TestHost.startServer();
    String anna = TestHost.session("anna@example.com", "anna123");
    // Twenty comments at place 3 fill the feed's first page, which the feed must show as exactly
    // 20 events.
    for (int i = 0; i < 20; i++) {
      TestHost.api(anna, "apiplace", "addcomment", "<place_id>3</place_id><text>Note " + i + "</text>");
    }
    List<SocialEventData>[] events = new List[1];
    EventsTabActivity tabs = feed(events);
    assertEquals(20, events[0].size());
    tabs.findViewById(R.id.button_map).performClick();
    MapActivity map = EventsJobsTest.next(MapActivity.class);
    assertEquals(20, overlay(map, MapObjectsOverlay.class).size());
    View more = map.findViewById(R.id.map_loadmore_button);
    assertTrue(more.isEnabled());
    more.performClick();
    // Load more brings the next page of three pins. The wait needs both the count of 23 and the
    // button enabled again.
    assertTrue(TestHost.await(() -> overlay(map, MapObjectsOverlay.class).size() == 23 && more.isEnabled()));
    // the map is centred on all the pins, the new page's too
    assertEquals(overlay(map, MapObjectsOverlay.class).getCenter(), ((MapView) map.findViewById(R.id.map)).getMapCenter());
    // the page after the last one is empty: load more turns off
    more.performClick();
    // A second press gets an empty page, which disables the button and adds no pins.
    assertTrue(TestHost.await(() -> !more.isEnabled()));
    assertEquals(23, overlay(map, MapObjectsOverlay.class).size());
  }

  @Test
  public void aTapOnTheMapSetsThePointOfTheNewPlace() {
    // Check-in, then the add button, leads to AddPlaceActivity and its map.
    TestHost.login().findViewById(R.id.button_checkin).performClick();
    EventsJobsTest.next(CheckinActivity.class).findViewById(R.id.button_add).performClick();
    AddPlaceActivity add = EventsJobsTest.next(AddPlaceActivity.class);
    MapView mapView = (MapView) add.findViewById(R.id.map);
    // a tap next to Page Turner Books, away from the device's position
    android.graphics.Point at = mapView.getProjection().toPixels(new GeoPoint(55749000, 37626200), null);
    long t = android.os.SystemClock.uptimeMillis();
    mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at.x, at.y, 0));
    mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, at.x, at.y, 0));
    // Runs a second of the main looper's pending work, so the tap is handled before the next step.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    add.findViewById(R.id.next_step).performClick();
    android.widget.TextView address = add.findViewById(R.id.place_address_text);
    // The address shown for the tapped point is resolved asynchronously, hence the wait.
    assertTrue(TestHost.await(() -> "Lavrushinsky ln. 11".equals(address.getText().toString())));
  }
}
