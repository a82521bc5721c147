/*
 * Robolectric tests that drive the login, registration, password reminder, settings and
 * notification screens by clicking their views, then check the stored SessionInfo, the
 * AccountManager accounts, toasts, dialogs and the activities started next. Each test brings up
 * the server and service through TestHost, either with loginScreen, with TestHost.login or by
 * calling them directly, and tearDown stops the server afterwards. Background work is waited for
 * with TestHost.await polling a condition. Intent-service work is run on the test thread by
 * runService, using intents built by hand or taken from the shadow application. Preferences are
 * clicked by their position in the root adapter, found with indexOf.
 */
package ru.gartador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.gartador.Constants;
import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.TestHost;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.service.GartadorIntentService;
import ru.gartador.service.auth.SessionInfo;

/** Account, session and settings jobs, through the screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

  /**
   * Set afresh in setUp before each test; every helper that reads shadows or the content resolver
   * goes through it.
   */
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    // Runs after every test, whichever helper or test body started the server.
    TestHost.stopServer();
  }

  // helpers

  private LoginActivity loginScreen() {
    // The server and the bound service come first, so the screen built below has both available
    // from its first click.
    TestHost.startServer();
    TestHost.bindService(app);
    // setup() takes the activity through create, start and resume, so its views exist and can be
    // clicked at once.
    return Robolectric.buildActivity(LoginActivity.class).setup().get();
  }

  private static void type(final Activity a, final int id, final String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  private static String text(final Activity a, final int id) {
    return ((EditText) a.findViewById(id)).getText().toString();
  }

  /** The next started activity of the given class, or null. */
  private Intent next(final Class<?> clazz) {
    // A one-element array because the polling lambda can only capture effectively final locals.
    final Intent[] found = new Intent[1];
    // Each poll pops the next started activity, and an intent of another class is consumed and
    // dropped, so it can never match later; if the wait ends without a match, null is returned.
    TestHost.await(() -> {
      Intent i = shadowOf(app).getNextStartedActivity();
      if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(clazz.getName())) {
        found[0] = i;
      }
      return found[0] != null;
    });
    return found[0];
  }

  private boolean toastShown(final String text) {
    // Only the latest toast is compared, so a matching toast that a later toast has replaced does
    // not count.
    return TestHost.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  private SessionInfo session() {
    return SessionInfo.query(app);
  }

  private AlertDialog latestDialog() {
    // Waits for a dialog that exists and is showing; if the wait ends without one, the latest
    // dialog is returned anyway, possibly null or hidden.
    TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static CharSequence message(final AlertDialog d) {
    return shadowOf(d).getMessage();
  }

  private static void runService(final Intent intent) {
    // handleIntent runs the service's work directly on the test thread instead of through a real
    // service start, so the work begins before this returns.
    Robolectric.buildIntentService(GartadorIntentService.class, intent).create().handleIntent();
  }

  /** The started service intent with the given action. */
  private Intent startedService(final String action) {
    Intent i;
    // Drains the started-service queue in order, discarding every intent before the first one with
    // the action; if none matches, the test fails with the action in the message.
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      if (action.equals(i.getAction())) {
        return i;
      }
    }
    throw new AssertionError("not started: " + action);
  }

  private int accounts() {
    // Counts only accounts of the app's own type: 1 after a login, 0 after a logout.
    return AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE).length;
  }

  /** The first view of the class under root whose text (if given) matches, or null. */
  private static <V extends android.view.View> V find(final android.view.View root, final Class<V> clazz, final String text) {
    // Depth-first and pre-order, checking the root before its children. With text null, any
    // instance of the class matches. Otherwise the view must be a TextView whose whole text equals
    // text exactly; for example find(decor, WebView.class, null) returns the first WebView in the
    // tree.
    if (clazz.isInstance(root) && (text == null
        || (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())))) {
      return clazz.cast(root);
    }
    if (root instanceof android.view.ViewGroup) {
      final android.view.ViewGroup g = (android.view.ViewGroup) root;
      for (int i = 0; i < g.getChildCount(); i++) {
        final V v = find(g.getChildAt(i), clazz, text);
        if (v != null) {
          return v;
        }
      }
    }
    return null;
  }

  /** Drives the open VK dialog to the final page of the server's OAuth flow (VK user 777001). */
  private void finishVkDialog() {
    // Polls until the latest dialog is a VKDialog that is showing, since the login button opens it
    // only after the click has been handled.
    assertTrue(TestHost.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof ru.gartador.social.vkontakte.VKDialog
        && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()));
    final android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    final android.webkit.WebView web = find(d.getWindow().getDecorView(), android.webkit.WebView.class, null);
    // The dialog's WebView must have been pointed at the server's vkauth page, which is the page
    // that follow reads.
    assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Constants.SERVER_BASE_URL + "/apihtml/vkauth/"));
    // follow fetches that page and pulls out the address it redirects to; handing that address to
    // the client's onPageStarted lets the dialog see the final page as it would when a browser
    // arrived there.
    shadowOf(web).getWebViewClient().onPageStarted(web, follow(shadowOf(web).getLastLoadedUrl()), null);
  }

  // 1. Log in

  @Test
  public void loginStoresSessionAndAccountAndOpensDashboard() {
    // TestHost.login returns the opened dashboard, so non-null means the whole login path
    // completed.
    assertNotNull(TestHost.login());
    final SessionInfo s = session();
    assertNotNull(s.getKey());
    assertEquals(1, s.getUserId());
    assertEquals("Ivan Demo", s.getName());
    assertEquals("Ivan Demo", AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE)[0].name);
    // The current-user row may be written after login returns, so the provider is queried on every
    // poll until a row exists; the cursor is closed each time so polling does not leak cursors.
    assertTrue(TestHost.await(() -> {
      android.database.Cursor c = app.getContentResolver().query(
          GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, null, null, null, null);
      boolean has = c != null && c.moveToFirst();
      if (c != null) c.close();
      return has;
    }));
  }

  @Test
  public void wrongPasswordShowsTheServersMessageAndEmptyFieldsAreNotSent() {
    final LoginActivity a = loginScreen();
    // Both fields are empty, so the username check fails on the spot and the toast is read without
    // waiting.
    a.findViewById(R.id.button_login).performClick();
    assertEquals(app.getString(R.string.loginscreen_username_error), ShadowToast.getTextOfLatestToast());
    type(a, R.id.login, TestHost.LOGIN);
    a.findViewById(R.id.button_login).performClick();
    assertEquals(app.getString(R.string.loginscreen_password_error), ShadowToast.getTextOfLatestToast());
    // A failed local check must leave the button enabled, otherwise the user could not retry.
    assertTrue(a.findViewById(R.id.button_login).isEnabled());

    // The wrong password only fails at the server, so the toast text is the server's reply and is
    // waited for, as is the button being enabled again.
    type(a, R.id.password, "wrong");
    a.findViewById(R.id.button_login).performClick();
    assertTrue(toastShown("Wrong login or password"));
    assertTrue(TestHost.await(() -> a.findViewById(R.id.button_login).isEnabled()));
    assertFalse(a.isFinishing());
    // A failed login stores neither a session key nor an account.
    assertNull(session().getKey());
    assertEquals(0, accounts());
  }

  // 2. Register

  @Test
  public void registerThenLogsInAutomatically() {
    final LoginActivity login = loginScreen();
    login.findViewById(R.id.button_register).performClick();
    // The intent is kept because receiveResult below needs the same intent that the login screen
    // started, in order to pair the result with its request.
    final Intent ri = next(RegisterActivity.class);
    final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, ri).setup().get();
    type(reg, R.id.field_phone_email, "new@example.com");
    type(reg, R.id.field_password, "secret1");
    type(reg, R.id.field_password_confirm, "secret1");
    type(reg, R.id.field_first_name, "Olga");
    type(reg, R.id.field_last_name, "New");
    reg.findViewById(R.id.button_register).performClick();
    // Finishing is the sign that the server accepted the registration; only then does the screen
    // set RESULT_OK.
    assertTrue(TestHost.await(reg::isFinishing));
    assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

    // Delivers the registration result to the login screen as if startActivityForResult had
    // returned, which is what makes it show the welcome dialog and fill in the login field.
    shadowOf(login).receiveResult(ri, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
    final AlertDialog d = latestDialog();
    assertEquals("Registration complete. Welcome!", message(d).toString());
    assertEquals("new@example.com", text(login, R.id.login));
    // Confirming the dialog logs in with the new credentials, so the session name becomes the
    // registered first and last name.
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertNotNull(next(DashboardActivity.class));
    assertEquals("Olga New", session().getName());
  }

  @Test
  public void registerChecksTheFieldsAndShowsTheServersMessage() {
    TestHost.startServer();
    TestHost.bindService(app);
    // Built without an intent or a login screen, so only the registration screen's own checks and
    // the server are involved.
    final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    final Runnable click = () -> reg.findViewById(R.id.button_register).performClick();
    // The checks fire in a fixed order: empty contact, bad e-mail, bad phone, password length,
    // password mismatch, blank name; each step fixes one field to reach the next check.
    click.run();
    assertEquals(app.getString(R.string.loginscreen_username_error), ShadowToast.getTextOfLatestToast());
    type(reg, R.id.field_phone_email, "bad@mail");
    click.run();
    assertEquals(app.getString(R.string.validation_message_wrongemailformat), ShadowToast.getTextOfLatestToast());
    // Five digits with no @ are taken as a phone number and fail its format check.
    type(reg, R.id.field_phone_email, "12345");
    click.run();
    assertEquals(app.getString(R.string.validation_message_wrongphoneformat), ShadowToast.getTextOfLatestToast());
    // eleven digits written with spaces, brackets and dashes are a phone number
    type(reg, R.id.field_phone_email, "+7 (912) 345-67-89");
    // Only asserts that the phone-format toast is gone; the next failing check may show another
    // toast.
    click.run();
    assertTrue(!app.getString(R.string.validation_message_wrongphoneformat).equals(ShadowToast.getTextOfLatestToast()));
    // The demo login is used so that, once every local check passes, the server refuses it as
    // already registered.
    type(reg, R.id.field_phone_email, TestHost.LOGIN);
    type(reg, R.id.field_first_name, "Ivan");
    type(reg, R.id.field_password, "abc");
    click.run();
    // "abc" has 3 characters, below the 6 to 20 range that the message is formatted with.
    assertEquals(app.getString(R.string.validation_message_wrongpasswordlength, 6, 20), ShadowToast.getTextOfLatestToast());
    type(reg, R.id.field_password, "abcdef");
    type(reg, R.id.field_password_confirm, "abcdeg");
    click.run();
    assertEquals(app.getString(R.string.validation_message_differentpasswords), ShadowToast.getTextOfLatestToast());
    type(reg, R.id.field_password_confirm, "abcdef");
    // A name made only of a space is rejected as undefined, so the name check does not accept
    // whitespace.
    type(reg, R.id.field_first_name, " ");
    click.run();
    assertEquals(app.getString(R.string.registerscreen_message_undefinedname), ShadowToast.getTextOfLatestToast());
    assertTrue(reg.findViewById(R.id.button_register).isEnabled());

    type(reg, R.id.field_first_name, "Ivan");
    click.run();
    // Every local check now passes, so this toast comes from the server's reply about the existing
    // user.
    assertTrue(toastShown("A user with this e-mail or phone is already registered"));
    assertTrue(TestHost.await(() -> reg.findViewById(R.id.button_register).isEnabled()));
    assertFalse(reg.isFinishing());
  }

  // 3. Recover a password

  @Test
  public void remindPasswordShowsTheMessageOnTheLoginScreen() {
    final LoginActivity login = loginScreen();
    // The typed login is passed to the reminder screen and appears in its contact field.
    type(login, R.id.login, "nobody@example.com");
    type(login, R.id.password, "x");
    login.findViewById(R.id.button_password).performClick();
    final Intent ri = next(RemindPasswordActivity.class);
    final RemindPasswordActivity rp = Robolectric.buildActivity(RemindPasswordActivity.class, ri).setup().get();
    assertEquals("nobody@example.com", text(rp, R.id.field_phone_email));
    // The reminder screen's send button has the id button_register.
    rp.findViewById(R.id.button_register).performClick();
    // The unknown contact is rejected by the server, and the button comes back enabled so the user
    // can correct it.
    assertTrue(toastShown("No user with this e-mail or phone"));
    assertTrue(TestHost.await(() -> rp.findViewById(R.id.button_register).isEnabled()));

    type(rp, R.id.field_phone_email, TestHost.LOGIN);
    rp.findViewById(R.id.button_register).performClick();
    assertTrue(TestHost.await(rp::isFinishing));
    // Passing the result back makes the login screen show the server's message and clear the
    // password field.
    shadowOf(login).receiveResult(ri, Activity.RESULT_OK, shadowOf(rp).getResultIntent());
    final String msg = message(latestDialog()).toString();
    // The message ends with the new password after its last space, which the following login uses.
    assertTrue(msg, msg.startsWith("A new password has been sent to " + TestHost.LOGIN));
    assertEquals("", text(login, R.id.password));
    // the server keeps the new password
    assertNotNull(TestHost.login(TestHost.LOGIN, msg.substring(msg.lastIndexOf(' ') + 1)));
  }

  // 5. Stay logged in

  @Test
  public void dueSessionIsRenewedWithTheStoredCredentials() {
    TestHost.login();
    // The session object is kept so its timestamp can be backdated and written back below.
    final SessionInfo s = session();
    final String oldKey = s.getKey();
    // the alarm that renews it is set
    final org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm =
        shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm();
    // The repeating alarm set at login fires once every SKEY_DURATION.
    assertEquals(Constants.SKEY_DURATION, alarm.getIntervalMs());
    // Right after login the session is not yet due, so considering a renewal must keep the old
    // key.
    runService(new Intent(app, GartadorIntentService.class).setAction(GartadorIntentService.ACTION_CONSIDER_RENEW_SESSION));
    // A condition that never holds makes the wait run its full length, giving any background
    // renewal time to happen before the key is checked as unchanged.
    TestHost.await(() -> false);
    assertEquals(oldKey, session().getKey());

    // Backdating by exactly SKEY_DURATION makes the session due; the change is written through the
    // provider so that the service reads it from there.
    s.setTimestamp(System.currentTimeMillis() - Constants.SKEY_DURATION);
    app.getContentResolver().update(GartadorContentProvider.Helper.URI_SESSION_INFO,
        SessionInfo.Contract.toContentValues(s, new ContentValues()), null, null);
    runService(new Intent(app, GartadorIntentService.class).setAction(GartadorIntentService.ACTION_CONSIDER_RENEW_SESSION));
    assertTrue(TestHost.await(() -> session().getKey() != null && !oldKey.equals(session().getKey())));
    assertEquals(1, session().getUserId());
    // The renewed session is stamped with the current time, within 60000 ms of now.
    assertTrue(System.currentTimeMillis() - session().getTimestamp() < 60000);
    // the alarm renews whenever it fires
    final String renewed = session().getKey();
    // Runs the intent saved in the alarm's PendingIntent; it produces a new key even though the
    // session was just renewed.
    runService(shadowOf(alarm.operation).getSavedIntent());
    assertTrue(TestHost.await(() -> session().getKey() != null && !renewed.equals(session().getKey())));
  }

  // 6. Log out

  @Test
  public void logoutFromSettingsClearsSessionAndAccount() {
    TestHost.login();
    final MySettingsActivity settings = settings();
    // The logout preference's title shows the user's name once it has loaded, so that is waited
    // for before clicking.
    final android.preference.DialogPreference logout =
        (android.preference.DialogPreference) settings.findPreference("_logout_key_");
    assertTrue(TestHost.await(() -> "Ivan Demo".equals(String.valueOf(logout.getTitle()))));
    // PreferenceScreen dispatches clicks by list position, so the index is looked up in the root
    // adapter.
    settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, logout), 0);
    final AlertDialog d = (AlertDialog) logout.getDialog();
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the work posted by the confirm button, which starts the logout
    // service intent taken below.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    runService(startedService(GartadorIntentService.ACTION_LOGOUT));
    assertNull(session().getKey());
    assertEquals(0, accounts());
    // Logout reopens the dashboard; building that dashboard with no session then starts the login
    // screen.
    assertNotNull(next(DashboardActivity.class));
    Robolectric.buildActivity(DashboardActivity.class, Gartador.dashboardIntent(app)).setup();
    assertNotNull(next(LoginActivity.class));
  }

  private static int indexOf(final MySettingsActivity settings, final android.preference.Preference p) {
    final android.widget.ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Compared by identity, since the adapter holds the same Preference objects that
      // findPreference returns.
      if (adapter.getItem(i) == p) {
        return i;
      }
    }
    throw new AssertionError("no " + p.getKey());
  }

  // 4. Log in with Facebook and VKontakte

  @Test
  public void facebookLoginOpensTheDashboard() {
    final LoginActivity a = loginScreen();
    a.findViewById(R.id.button_login_fb).performClick();
    // Confirms the dialog that the Facebook button opens before the login proceeds.
    latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertNotNull(next(DashboardActivity.class));
    assertTrue(((Gartador) app).getAuthManager().isFacebookLogin());
    assertTrue(session().getName().startsWith("Facebook"));
    assertEquals(1, accounts());
    // disconnecting the network of the login ends the session
    final MySettingsActivity settings = settings();
    // While logged in through Facebook, its preference summary offers to log out.
    assertEquals(app.getString(ru.gartador.social.SocialConnection.FACEBOOK.getPreferenceTitleIdLogout()),
        String.valueOf(settings.findPreference("upref_FACEBOOK").getSummary()));
    // Disconnecting the network used to log in starts the logout service, which is taken from the
    // queue and run next.
    disconnect(settings, "upref_FACEBOOK", ru.gartador.social.SocialConnection.FACEBOOK);
    runService(startedService(GartadorIntentService.ACTION_LOGOUT));
    assertNull(session().getKey());
    assertEquals(0, accounts());
  }

  @Test
  public void unknownVkProfileRegistersANewAccount() {
    final LoginActivity a = loginScreen();
    a.findViewById(R.id.button_login_vk).performClick();
    finishVkDialog();
    // The server knows no account for VK user 777001, so the app asks; the negative button creates
    // a new account from the profile.
    final AlertDialog ask = latestDialog();
    assertTrue(message(ask).toString().startsWith("No account is linked to this VKontakte profile"));
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertNotNull(next(DashboardActivity.class));
    assertTrue(((Gartador) app).getAuthManager().isVkontakteLogin());
    assertEquals("VKontakte user 777001", session().getName());
    // a VKontakte session renews through VKontakte
    final String key = session().getKey();
    // A forced renewal of a VKontakte session produces a new key and keeps the VKontakte login
    // mode.
    runService(new Intent(app, GartadorIntentService.class).setAction(GartadorIntentService.ACTION_RENEW_SESSION));
    assertTrue(TestHost.await(() -> session().getKey() != null && !key.equals(session().getKey())));
    assertTrue(((Gartador) app).getAuthManager().isVkontakteLogin());
  }

  @Test
  public void unknownVkProfileIsBoundToTheAccountThatLogsIn() {
    final LoginActivity a = loginScreen();
    a.findViewById(R.id.button_login_vk).performClick();
    finishVkDialog();
    // The positive answer chooses to bind the profile to an existing account, which brings up a
    // second dialog.
    latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    final AlertDialog bind = latestDialog();
    assertEquals(app.getString(R.string.vkontakte_bind_toast), message(bind).toString());
    bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // While binding, the VK button is hidden, so the user logs in with a password to name the
    // account.
    assertEquals(android.view.View.GONE, a.findViewById(R.id.button_login_vk).getVisibility());
    type(a, R.id.login, TestHost.LOGIN);
    type(a, R.id.password, TestHost.PASSWORD);
    a.findViewById(R.id.button_login).performClick();
    assertNotNull(next(DashboardActivity.class));
    assertEquals(1, session().getUserId());
    // the profile now logs in to the same account
    ru.gartador.social.SocialFacade.logoutAll(app);
    final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
    again.findViewById(R.id.button_login_vk).performClick();
    finishVkDialog();
    assertNotNull(next(DashboardActivity.class));
    assertEquals(1, session().getUserId());
  }

  // 7. Location visibility and position update interval

  @Test
  public void visibilityAndUpdateIntervalFromSettings() throws Exception {
    TestHost.login();
    // The bound service instance is kept so that updateInterval can read its state by reflection.
    final ru.gartador.service.GartadorService service = TestHost.bindService(app);
    final MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class,
        Gartador.mySettingsIntent(app)).setup().get();
    final android.preference.ListPreference vis = (android.preference.ListPreference) settings.findPreference("visibility_status");
    // Entry 1 is the friends visibility; its summary changes, and the stored value in the
    // current-user row becomes "friends".
    choose(settings, vis, 1);
    final String friends = app.getString(R.string.map_infoview_visibility_title_friends);
    assertTrue(TestHost.await(() -> friends.equals(String.valueOf(vis.getSummary()))));
    final android.database.Cursor c = app.getContentResolver().query(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO,
        new String[] {"visibility_status"}, null, null, null);
    assertTrue(c.moveToFirst());
    assertEquals("friends", c.getString(0));
    c.close();

    final android.preference.ListPreference interval = (android.preference.ListPreference) settings.findPreference("pos_update_interval");
    // Entry 2 is every 15 minutes; the service must switch to 15 * 60 * 1000 = 900000 ms.
    choose(settings, interval, 2);
    assertEquals("Every 15 minutes", String.valueOf(interval.getSummary()));
    assertTrue(TestHost.await(() -> updateInterval(service) == 15 * 60 * 1000L));
  }

  private static long updateInterval(final ru.gartador.service.GartadorService service) {
    try {
      // Walks service.locationMethods.positionUpdateManager.updateTimeInterval by field name;
      // renaming any of these fields makes the test fail with an AssertionError.
      java.lang.reflect.Field f = service.getClass().getDeclaredField("locationMethods");
      f.setAccessible(true);
      final Object lm = f.get(service);
      f = lm.getClass().getDeclaredField("positionUpdateManager");
      f.setAccessible(true);
      final Object pum = f.get(lm);
      f = pum.getClass().getDeclaredField("updateTimeInterval");
      f.setAccessible(true);
      return f.getLong(pum);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Opens the list preference's dialog and picks the entry, as a user does. */
  private static void choose(final MySettingsActivity settings, final android.preference.ListPreference p, final int entry) {
    // Opens the preference's dialog through the screen, then idles so that the dialog's list has
    // laid out its rows; getChildAt(entry) needs the row view to exist. The second idle runs the
    // work posted by the item click.
    settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, p), 0);
    final AlertDialog d = (AlertDialog) p.getDialog();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    d.getListView().performItemClick(d.getListView().getChildAt(entry), entry, entry);
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  // 9. Notification types

  @Test
  public void notificationGroupRowsToggleMembersAndSaveIsKept() {
    TestHost.login();
    final NotificationSettingsActivity ns = openNotificationSettings();
    // Finds the push checkbox in the same row as the title text.
    final android.widget.CheckBox groupPush = pushBox(ns, "Friend requests");
    final android.widget.Button save = (android.widget.Button) ns.findViewById(R.id.button_save);
    assertTrue(groupPush.isChecked());
    assertTrue(pushBox(ns, "Friends' check-ins").isEnabled());
    // Unchecking the group's push box disables its member rows but leaves rows of other groups
    // enabled.
    groupPush.performClick();
    assertTrue(TestHost.await(() -> !pushBox(ns, "Friends' check-ins").isEnabled()));
    assertTrue(pushBox(ns, "New coupons").isEnabled());
    assertTrue(save.isEnabled());
    save.performClick();
    // Save is disabled as soon as it is clicked, and the progress dialog then goes away once the
    // save has finished.
    assertFalse(save.isEnabled());
    assertTrue(TestHost.await(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()));

    // A fresh screen reads the saved choices back: the group is unchecked and the other group is
    // untouched.
    final NotificationSettingsActivity again = openNotificationSettings();
    assertFalse(pushBox(again, "Friend requests").isChecked());
    assertTrue(pushBox(again, "New coupons").isChecked());

    // a save that fails takes its progress dialog down too
    TestHost.stopServer();
    // With the server stopped, this change cannot be saved, so the wait checks that the failure
    // also hides the progress dialog.
    pushBox(again, "New coupons").performClick();
    again.findViewById(R.id.button_save).performClick();
    assertTrue(TestHost.await(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()));
  }

  private NotificationSettingsActivity openNotificationSettings() {
    final MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class,
        Gartador.mySettingsIntent(app)).setup().get();
    // Clicking the notification preference starts NotificationSettingsActivity, which next picks
    // up and builds.
    settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, settings.findPreference("_notification_key_")), 0);
    final NotificationSettingsActivity ns = Robolectric.buildActivity(NotificationSettingsActivity.class,
        next(NotificationSettingsActivity.class)).setup().get();
    // The rows load in the background, so the screen is only returned once the "New coupons" row
    // is on it.
    assertTrue(TestHost.await(() -> find(ns.getWindow().getDecorView(), android.widget.TextView.class, "New coupons") != null));
    return ns;
  }

  private static android.widget.CheckBox pushBox(final Activity a, final String title) {
    final android.view.View t = find(a.getWindow().getDecorView(), android.widget.TextView.class, title);
    // The title's parent is the row, and the checkbox is searched for within that row; a missing
    // title or box makes this throw.
    return (android.widget.CheckBox) ((android.view.View) t.getParent()).findViewById(R.id.notification_settings_push);
  }

  // 8. Social connections in the settings

  private MySettingsActivity settings() {
    // Each call builds a new settings screen, which reads the current login and connection state
    // when it is set up.
    return Robolectric.buildActivity(MySettingsActivity.class, Gartador.mySettingsIntent(app)).setup().get();
  }

  private static void click(final MySettingsActivity settings, final String key) {
    settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, settings.findPreference(key)), 0);
  }

  private boolean summary(final android.preference.Preference p, final int id) {
    // Polls until the summary shows the given string and the preference is enabled again.
    return TestHost.await(() -> app.getString(id).equals(String.valueOf(p.getSummary())) && p.isEnabled());
  }

  /** Confirms the disconnect question, then waits for the summary that offers to connect again. */
  private void disconnect(final MySettingsActivity settings, final String key, final ru.gartador.social.SocialConnection c) {
    click(settings, key);
    // The question dialog's positive button confirms the disconnect.
    latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(key, summary(settings.findPreference(key), c.getPreferenceSummaryId()));
  }

  /** What the WebView would load: the server's page, then the address it sends the browser on to. */
  private static String follow(final String url) {
    final String page;
    // Fetches the URL directly with java.net; any IOException fails the test.
    try (java.io.InputStream in = new java.net.URL(url).openStream()) {
      page = new String(in.readAllBytes(), "UTF-8");
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
    // Looks for url=... up to a closing quote, as in a meta refresh; Html.fromHtml then turns
    // entities such as &amp; back into plain characters.
    final java.util.regex.Matcher m = java.util.regex.Pattern.compile("url=([^\"]+)\"").matcher(page);
    assertTrue(page, m.find());
    return android.text.Html.fromHtml(m.group(1)).toString();
  }

  @Test
  public void facebookAndLiveJournalConnectAndDisconnectInSettings() {
    TestHost.login();
    final MySettingsActivity settings = settings();
    final ru.gartador.social.SocialConnection fb = ru.gartador.social.SocialConnection.FACEBOOK;
    final ru.gartador.social.SocialConnection lj = ru.gartador.social.SocialConnection.LIVEJOURNAL;
    final android.preference.Preference fbPref = settings.findPreference("upref_FACEBOOK");
    // Before connecting, the summary offers to connect; after confirming, it turns to the logout
    // title.
    assertEquals(app.getString(fb.getPreferenceSummaryId()), String.valueOf(fbPref.getSummary()));
    click(settings, "upref_FACEBOOK");
    latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(summary(fbPref, fb.getPreferenceTitleIdLogout()));
    disconnect(settings, "upref_FACEBOOK", fb);

    final android.preference.Preference ljPref = settings.findPreference("__settings_creds_LIVEJOURNAL");
    click(settings, "__settings_creds_LIVEJOURNAL");
    final AlertDialog d = latestDialog();
    // With empty fields the dialog shows the username toast and stays open for the credentials
    // typed next.
    d.findViewById(R.id.ok).performClick();
    assertEquals(app.getString(R.string.loginscreen_username_error), ShadowToast.getTextOfLatestToast());
    ((EditText) d.findViewById(R.id.login)).setText("ivan-lj");
    ((EditText) d.findViewById(R.id.password)).setText("ljpass");
    d.findViewById(R.id.ok).performClick();
    assertTrue(summary(ljPref, lj.getPreferenceTitleIdLogout()));
    // After connecting, the LiveJournal preference's title becomes the account's user name.
    assertEquals("ivan-lj", String.valueOf(ljPref.getTitle()));
    disconnect(settings, "__settings_creds_LIVEJOURNAL", lj);
    // the session stays: only a Facebook or VKontakte login logs out with its network
    assertNotNull(session().getKey());
  }

  @Test
  public void twitterAndVkontakteConnectAndDisconnectThroughTheirPages() throws Exception {
    TestHost.login();
    final MySettingsActivity settings = settings();
    final ru.gartador.social.SocialConnection tw = ru.gartador.social.SocialConnection.TWITTER;
    final ru.gartador.social.SocialConnection vk = ru.gartador.social.SocialConnection.VKONTAKTE;
    final android.preference.Preference twPref = settings.findPreference("upref_TWITTER");
    click(settings, "upref_TWITTER");
    assertTrue(TestHost.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
        && org.robolectric.shadows.ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("TwitterDialog")));
    final android.app.Dialog td = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    final android.webkit.WebView web = find(td.getWindow().getDecorView(), android.webkit.WebView.class, null);
    // Reads the auth page's redirect target, fetches it once as a browser would, then reports it
    // to the dialog's client.
    final String last = follow(shadowOf(web).getLastLoadedUrl());
    new java.net.URL(last).openStream().close();
    shadowOf(web).getWebViewClient().onPageStarted(web, last, null);
    assertTrue(summary(twPref, tw.getPreferenceTitleIdLogout()));
    // The connected preference shows the Twitter handle as its title.
    assertEquals("@ivan", String.valueOf(twPref.getTitle()));
    disconnect(settings, "upref_TWITTER", tw);

    final android.preference.Preference vkPref = settings.findPreference("upref_VKONTAKTE");
    click(settings, "upref_VKONTAKTE");
    finishVkDialog();
    assertTrue(summary(vkPref, vk.getPreferenceTitleIdLogout()));
    disconnect(settings, "upref_VKONTAKTE", vk);
    // The session was opened with a password, so disconnecting social networks leaves it in place.
    assertNotNull(session().getKey());
  }
}
