/*
 * Robolectric tests that drive the app's background work end to end: the location service, image
 * and content cleanup, analytics logging, push handling, the processing of request replies and the
 * account authenticator. Most tests log in through TestHost first. They then trigger work by
 * broadcasts, simulated location fixes, bound-service calls or intent services run by hand, and
 * poll with TestHost.await until the effect shows in the content provider, the log, notifications
 * or toasts. Small helpers read one column from a provider query and close the cursor. tearDown
 * stops the TestHost server after every test.
 */
package ru.gartador.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ru.gartador.C2DMReceiver;
import ru.gartador.Constants;
import ru.gartador.Gartador;
import ru.gartador.TestHost;
import ru.gartador.activity.CheckinActivity;
import ru.gartador.activity.LoginActivity;
import ru.gartador.activity.PlaceProfileTabActivity;
import ru.gartador.content.GartadorContentProvider.Helper;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.ChangePasswordRequestBuilder;
import ru.gartador.request.builder.GetNewTaskRequestBuilder;
import ru.gartador.utils.ImagesManagerContext;
import ru.gartador.utils.ServiceRequestPerformer;
import com.stanfy.images.ImagesManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

  /**
   * Taken when JUnit creates the instance for a test, so each test method works on the application
   * Robolectric set up for that test.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    TestHost.stopServer();
  }

  /**
   * Reads the named column of the first row, or gives null when the cursor is null or empty. The
   * cursor is closed in every case, so callers pass a fresh query and must not reuse it.
   * getColumnIndexOrThrow makes a missing column fail the test with IllegalArgumentException
   * instead of yielding null.
   */
  private static String text(final Cursor c, final String column) {
    try {
      return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
    } finally {
      if (c != null) { c.close(); }
    }
  }

  /**
   * Same as above but by column position, for tables checked by their first column; the system tip
   * check reads column 0.
   */
  private static String text(final Cursor c, final int column) {
    try {
      return c != null && c.moveToFirst() ? c.getString(column) : null;
    } finally {
      if (c != null) { c.close(); }
    }
  }

  /**
   * No projection, selection or sort is given, so the value comes from whichever row the provider
   * returns first.
   */
  private String query(final android.net.Uri uri, final String column) {
    return text(app.getContentResolver().query(uri, null, null, null, null), column);
  }

  /** Binds to the running service's location interface as a screen does. */
  private LocationMethods locationMethods() {
    // The connection callback arrives after bindService returns, so the binder is handed over
    // through an AtomicReference and the method polls until it is set.
    final AtomicReference<LocationMethods> ref = new AtomicReference<>();
    app.bindService(new Intent(LocationMethods.class.getName()).setClass(app, GartadorService.class), new ServiceConnection() {
      @Override public void onServiceConnected(final ComponentName n, final IBinder b) { ref.set(LocationMethods.Stub.asInterface(b)); }
      @Override public void onServiceDisconnected(final ComponentName n) { }
    }, Context.BIND_AUTO_CREATE);
    assertTrue(TestHost.await(() -> ref.get() != null));
    return ref.get();
  }

  /**
   * Runs the intent service on the test thread: create() and then handleIntent() deliver the given
   * intent to onHandleIntent once, so its direct effects are visible right after the call.
   */
  private void runIntentService(final Class<? extends android.app.IntentService> cls, final Intent intent) {
    Robolectric.buildIntentService(cls, intent).create().handleIntent();
  }

  /** The service that the app started with this action, as the system would run it. */
  private Intent startedService(final String action) {
    // Drains the shadow's queue of started-service intents and drops those with another action.
    // Intents consumed here are gone for later calls, and an action that was never started fails
    // with AssertionError.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
      if (action.equals(i.getAction())) {
        return i;
      }
    }
    throw new AssertionError(action + " not started");
  }

  @Test
  public void positionFromScansAndFixesReachesTheServerAndComesBackAsAddress() throws Exception {
    // The callback is registered before any scan or fix is sent, so the updateAddress notice
    // caused by this fix comes after registration.
    TestHost.login();
    final AtomicBoolean addressTold = new AtomicBoolean();
    locationMethods().registerUpdateCallback(new LocationUpdateCallback.Stub() {
      @Override public void updateLocation(final Location location) { }
      @Override public void updateAddress() { addressTold.set(true); }
    });
    final ScanResult ap = new ScanResult();
    ap.BSSID = "00:11:22:33:44:55";
    ap.SSID = "cafe";
    ap.level = -60;
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    shadowOf(wifi).setScanResults(Collections.singletonList(ap));
    // The broadcast announces new scan results; receivers read them back from the shadowed
    // WifiManager set just above.
    app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 55.7475, 37.6228));

    assertTrue("callbacks told of the address", TestHost.await(addressTold::get));
    // Once the callback fired, the address in the location info table must be non-empty and equal
    // the current user's address.
    final String address = query(Helper.URI_LOCATION_INFO, "nexactly");
    assertNotNull(address);
    assertFalse(address.isEmpty());
    assertEquals(address, query(Helper.URI_CURRENT_USER_INFO, "address"));
  }

  /**
   * An accuracy of 20 m and the current time make the fix fresh and fine, as a real provider fix
   * would be.
   */
  private static Location fix(final String provider, final double lat, final double lng) {
    final Location fix = new Location(provider);
    fix.setLatitude(lat);
    fix.setLongitude(lng);
    fix.setAccuracy(20);
    fix.setTime(System.currentTimeMillis());
    return fix;
  }

  @Test
  public void aListThatUsesLocationLoadsWhenTheFineFixArrives() {
    TestHost.login();
    shadowOf(app).clearNextStartedActivities();
    final CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class).setup().get();
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.7474, 37.6227));
    // The adapter must exist and hold more than one item. If the first item is not a PlaceData,
    // its string is the failure message.
    assertTrue("places loaded", TestHost.await(() -> checkin.getListView().getAdapter() != null
        && checkin.getListView().getAdapter().getCount() > 1));
    final Object first = checkin.getListView().getAdapter().getItem(0);
    assertTrue(first.toString(), first instanceof ru.gartador.data.PlaceData);
  }

  @Test
  public void imageCacheCleanupDropsExpiredImagesAndOldContent() throws Exception {
    final ContentValues cv = new ContentValues();
    cv.put("url", "http://127.0.0.1/old.png");
    cv.put("type", ImagesManagerContext.ImageType.BIG_PHOTO.getCode());
    // Timestamps of 1 ms after the epoch make the record as old as a record can be, so any expiry
    // age counts it as expired.
    cv.put("ts", 1L);
    cv.put("usage_ts", 1L);
    // The provider returns the new row's URI. Its last segment is the row id, which also picks the
    // image file on disk.
    final long id = Long.parseLong(app.getContentResolver().insert(Helper.URI_CACHED_IMAGE, cv).getLastPathSegment());
    final File image = ImagesManager.getImageFile(app, id);
    image.getParentFile().mkdirs();
    assertTrue(image.createNewFile());
    // The app must already have started the cleanup action as a service. That intent is taken from
    // the started-service queue and run here, and both the file and the row must be gone
    // afterwards.
    runIntentService(GartadorIntentService.class, startedService("com.stanfy.images.CLEANUP"));
    assertFalse(image.exists());
    assertNull(query(Helper.URI_CACHED_IMAGE, "url"));

    // A database file of this name and a stray file in the cache dir are old content that the
    // content cleanup must delete. The wait allows that deletion to finish after the intent
    // returns.
    final File oldDb = app.getDatabasePath("AKImageLoaderCacheDriverCard");
    oldDb.getParentFile().mkdirs();
    assertTrue(oldDb.createNewFile());
    assertTrue(new File(app.getCacheDir(), "old").createNewFile());
    runIntentService(GartadorIntentService.class, Gartador.cleanupContentIntent(app));
    assertTrue(TestHost.await(() -> !oldDb.exists() && app.getCacheDir().listFiles().length == 0));
  }

  @Test
  public void analyticsSessionFollowsTheScreensWithTheUserAndEvents() {
    TestHost.login();
    // Taking the activity through its whole lifecycle makes it start and end its analytics
    // session. FlurryAgent writes each call to the log under the tag FlurryAgent, which is read
    // back here.
    Robolectric.buildActivity(CheckinActivity.class).setup().pause().stop().destroy();
    final List<String> log = ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).collect(Collectors.toList());
    assertTrue(log.toString(), log.contains("user 1"));
    assertTrue(log.toString(), log.contains("event M:CheckinList"));
    assertTrue(log.toString(), log.stream().anyMatch(m -> m.startsWith("end session")));
  }

  private Intent push(final String text) {
    // Builds the intent the way the push broadcast receiver forwards it: RECEIVE action, aimed at
    // the app's C2DMReceiver, with the message text as an extra.
    return new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, "ru.gartador.C2DMReceiver").putExtra("text", text);
  }

  @Test
  public void pushShowsANotificationThatOpensItsTargetAndStoresItWhenAsked() {
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // A push that arrives before login must produce no notification.
    runIntentService(C2DMReceiver.class, push("ignored while logged out"));
    assertEquals(0, shadowOf(nm).size());

    TestHost.login();
    // Together these extras must yield notification id 100, whose content intent opens
    // PlaceProfileTabActivity. They must also yield a stored notification row with the text and a
    // notifications-updated broadcast.
    runIntentService(C2DMReceiver.class, push("Anna checked in at the cafe").putExtra("createun", "1")
        .putExtra("object", "place").putExtra("oid", "3").putExtra("title", "Gartador"));
    final Notification n = shadowOf(nm).getNotification(100);
    assertNotNull(n);
    assertEquals(PlaceProfileTabActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("Anna checked in at the cafe", query(Helper.URI_NOTIFICATION, "text"));
    assertTrue(shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(i -> Gartador.BROADCAST_NOTIFICATIONS_UPDATED.equals(i.getAction())));
  }

  @Test
  public void registrationStoresTheIdAndRenewsTheSession() {
    TestHost.login();
    // The key read before registration is compared afterwards; a different key means the session
    // was renewed.
    final String key = query(Helper.URI_SESSION_INFO, "key");
    runIntentService(C2DMReceiver.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
        .setClassName(app, "ru.gartador.C2DMReceiver").putExtra("registration_id", "reg-42"));
    // The base receiver stores the id from the extra before calling onRegistered, so the id is
    // readable as soon as the intent has been handled.
    assertEquals("reg-42", com.google.android.c2dm.C2DMessaging.getRegistrationId(app));
    assertTrue("session renewed", TestHost.await(() -> !key.equals(query(Helper.URI_SESSION_INFO, "key"))));
  }

  /** Sends a builder's request through the bound service and waits for its reply. */
  private void send(final java.util.function.Function<ServiceRequestPerformer, RequestBuilder> builder) {
    // Either callback ends the wait, so this helper only checks that a reply came, not that it
    // succeeded. The callers' assertions check the effects.
    final AtomicBoolean done = new AtomicBoolean();
    builder.apply(new ServiceRequestPerformer(app, new ServiceRequestPerformer.RequestCallback() {
      @Override protected void onSuccess(final Operation o, final String m, final android.net.Uri d) { done.set(true); }
      @Override protected void onError(final Operation o, final int code, final String m) { done.set(true); }
    })).execute();
    assertTrue(TestHost.await(done::get));
  }

  @Test
  public void everyReplyBringsCountersNotificationsTipsBalanceAndTheForcedLogout() {
    TestHost.login();
    send(p -> new GetNewTaskRequestBuilder(app, p));
    // The reply's effects are written asynchronously, so the test waits for the notification row
    // before reading the other tables.
    assertTrue(TestHost.await(() -> query(Helper.URI_NOTIFICATION, "text") != null));
    final String note = query(Helper.URI_NOTIFICATION, "text");
    assertTrue(note, note.startsWith("New task: "));
    // The counter column must read 1 and the system tip must carry the same text as the
    // notification.
    assertEquals("1", query(Helper.URI_NOTIFICATION_COUNTERS, "dashboard_counter_8"));
    assertEquals(note, text(app.getContentResolver().query(Helper.URI_SYSTEM_TIP, null, null, null, null), 0));
    assertNotNull(query(Helper.URI_CURRENT_USER_INFO, "balance"));
    assertEquals("stub-const-1", query(Helper.URI_INIT_CONSTANTS, "constantsVersionId"));

    // After a password change, the next reply carries the forced logout. That shows as a toast
    // with the message and a started logout service intent, which is run here to clear the session
    // key.
    send(p -> new ChangePasswordRequestBuilder(app, p).setEmail(TestHost.LOGIN));
    send(p -> new GetNewTaskRequestBuilder(app, p));
    assertEquals("Your password has been changed. Please log in with the new one.", ShadowToast.getTextOfLatestToast());
    runIntentService(GartadorIntentService.class, startedService(GartadorIntentService.ACTION_LOGOUT));
    assertNull(query(Helper.URI_SESSION_INFO, "key"));
  }

  @Test
  public void addingAnAccountOpensTheLoginAndLoginAddsItLogoutRemovesIt() throws Exception {
    shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
    final SyncAndAuthenticationService service = Robolectric.buildService(SyncAndAuthenticationService.class).create().get();
    // Binding with the authenticator action gives the authenticator's binder. It is called
    // directly as an AIDL interface, without going through AccountManager.
    final IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
        service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    final AtomicReference<Bundle> result = new AtomicReference<>();
    // The result is read right after the call, so addAccount must answer synchronously with a
    // bundle whose KEY_INTENT opens LoginActivity.
    authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
      @Override public void onResult(final Bundle value) { result.set(value); }
      @Override public void onRequestContinued() { }
      @Override public void onError(final int code, final String message) { }
    }, Constants.ACCOUNT_TYPE, null, null, new Bundle());
    final Intent login = result.get().getParcelable(AccountManager.KEY_INTENT);
    assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    // Binding with the sync adapter action must also give a binder.
    assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));

    final AccountManager am = AccountManager.get(app);
    TestHost.login();
    // Logging in must add exactly one account of the app's type, and the logout intent must remove
    // it again.
    assertEquals(1, am.getAccountsByType(Constants.ACCOUNT_TYPE).length);
    runIntentService(GartadorIntentService.class, Gartador.logoutIntent(app));
    assertEquals(0, am.getAccountsByType(Constants.ACCOUNT_TYPE).length);
  }
}
