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

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    TestHost.stopServer();
  }

  // helpers

  private LoginActivity loginScreen() {
    TestHost.startServer();
    TestHost.bindService(app);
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
    final Intent[] found = new Intent[1];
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
    return TestHost.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  private SessionInfo session() {
    return SessionInfo.query(app);
  }

  private AlertDialog latestDialog() {
    TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static CharSequence message(final AlertDialog d) {
    return shadowOf(d).getMessage();
  }

  private static void runService(final Intent intent) {
    Robolectric.buildIntentService(GartadorIntentService.class, intent).create().handleIntent();
  }

  /** The started service intent with the given action. */
  private Intent startedService(final String action) {
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      if (action.equals(i.getAction())) {
        return i;
      }
    }
    throw new AssertionError("not started: " + action);
  }

  private int accounts() {
    return AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE).length;
  }

  // 1. Log in

  @Test
  public void loginStoresSessionAndAccountAndOpensDashboard() {
    assertNotNull(TestHost.login());
    final SessionInfo s = session();
    assertNotNull(s.getKey());
    assertEquals(1, s.getUserId());
    assertEquals("Ivan Demo", s.getName());
    assertEquals("Ivan Demo", AccountManager.get(app).getAccountsByType(Constants.ACCOUNT_TYPE)[0].name);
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
    a.findViewById(R.id.button_login).performClick();
    assertEquals(app.getString(R.string.loginscreen_username_error), ShadowToast.getTextOfLatestToast());
    type(a, R.id.login, TestHost.LOGIN);
    a.findViewById(R.id.button_login).performClick();
    assertEquals(app.getString(R.string.loginscreen_password_error), ShadowToast.getTextOfLatestToast());
    assertTrue(a.findViewById(R.id.button_login).isEnabled());

    type(a, R.id.password, "wrong");
    a.findViewById(R.id.button_login).performClick();
    assertTrue(toastShown("Wrong login or password"));
    assertTrue(TestHost.await(() -> a.findViewById(R.id.button_login).isEnabled()));
    assertFalse(a.isFinishing());
    assertNull(session().getKey());
    assertEquals(0, accounts());
  }

  // 2. Register

  @Test
  public void registerThenLogsInAutomatically() {
    final LoginActivity login = loginScreen();
    login.findViewById(R.id.button_register).performClick();
    final Intent ri = next(RegisterActivity.class);
    final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, ri).setup().get();
    type(reg, R.id.field_phone_email, "new@example.com");
    type(reg, R.id.field_password, "secret1");
    type(reg, R.id.field_password_confirm, "secret1");
    type(reg, R.id.field_first_name, "Olga");
    type(reg, R.id.field_last_name, "New");
    reg.findViewById(R.id.button_register).performClick();
    assertTrue(TestHost.await(reg::isFinishing));
    assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

    shadowOf(login).receiveResult(ri, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
    final AlertDialog d = latestDialog();
    assertEquals("Registration complete. Welcome!", message(d).toString());
    assertEquals("new@example.com", text(login, R.id.login));
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertNotNull(next(DashboardActivity.class));
    assertEquals("Olga New", session().getName());
  }

  @Test
  public void registerChecksTheFieldsAndShowsTheServersMessage() {
    TestHost.startServer();
    TestHost.bindService(app);
    final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    final Runnable click = () -> reg.findViewById(R.id.button_register).performClick();
    type(reg, R.id.field_phone_email, "bad@mail");
    click.run();
    assertEquals(app.getString(R.string.validation_message_wrongemailformat), ShadowToast.getTextOfLatestToast());
    type(reg, R.id.field_phone_email, "12345");
    click.run();
    assertEquals(app.getString(R.string.validation_message_wrongphoneformat), ShadowToast.getTextOfLatestToast());
    type(reg, R.id.field_phone_email, TestHost.LOGIN);
    type(reg, R.id.field_first_name, "Ivan");
    type(reg, R.id.field_password, "abc");
    click.run();
    assertEquals(app.getString(R.string.validation_message_wrongpasswordlength, 6, 20), ShadowToast.getTextOfLatestToast());
    type(reg, R.id.field_password, "abcdef");
    type(reg, R.id.field_password_confirm, "abcdeg");
    click.run();
    assertEquals(app.getString(R.string.validation_message_differentpasswords), ShadowToast.getTextOfLatestToast());
    type(reg, R.id.field_password_confirm, "abcdef");
    type(reg, R.id.field_first_name, " ");
    click.run();
    assertEquals(app.getString(R.string.registerscreen_message_undefinedname), ShadowToast.getTextOfLatestToast());
    assertTrue(reg.findViewById(R.id.button_register).isEnabled());

    type(reg, R.id.field_first_name, "Ivan");
    click.run();
    assertTrue(toastShown("A user with this e-mail or phone is already registered"));
    assertTrue(TestHost.await(() -> reg.findViewById(R.id.button_register).isEnabled()));
    assertFalse(reg.isFinishing());
  }

  // 3. Recover a password

  @Test
  public void remindPasswordShowsTheMessageOnTheLoginScreen() {
    final LoginActivity login = loginScreen();
    type(login, R.id.login, "nobody@example.com");
    type(login, R.id.password, "x");
    login.findViewById(R.id.button_password).performClick();
    final Intent ri = next(RemindPasswordActivity.class);
    final RemindPasswordActivity rp = Robolectric.buildActivity(RemindPasswordActivity.class, ri).setup().get();
    assertEquals("nobody@example.com", text(rp, R.id.field_phone_email));
    rp.findViewById(R.id.button_register).performClick();
    assertTrue(toastShown("No user with this e-mail or phone"));
    assertTrue(TestHost.await(() -> rp.findViewById(R.id.button_register).isEnabled()));

    type(rp, R.id.field_phone_email, TestHost.LOGIN);
    rp.findViewById(R.id.button_register).performClick();
    assertTrue(TestHost.await(rp::isFinishing));
    shadowOf(login).receiveResult(ri, Activity.RESULT_OK, shadowOf(rp).getResultIntent());
    final String msg = message(latestDialog()).toString();
    assertTrue(msg, msg.startsWith("A new password has been sent to " + TestHost.LOGIN));
    assertEquals("", text(login, R.id.password));
    // the server keeps the new password
    assertNotNull(TestHost.login(TestHost.LOGIN, msg.substring(msg.lastIndexOf(' ') + 1)));
  }

  // 5. Stay logged in

  @Test
  public void dueSessionIsRenewedWithTheStoredCredentials() {
    TestHost.login();
    final SessionInfo s = session();
    final String oldKey = s.getKey();
    // the alarm that renews it is set
    assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE))
        .getNextScheduledAlarm());
    runService(new Intent(app, GartadorIntentService.class).setAction(GartadorIntentService.ACTION_CONSIDER_RENEW_SESSION));
    TestHost.await(() -> false);
    assertEquals(oldKey, session().getKey());

    s.setTimestamp(System.currentTimeMillis() - Constants.SKEY_DURATION);
    app.getContentResolver().update(GartadorContentProvider.Helper.URI_SESSION_INFO,
        SessionInfo.Contract.toContentValues(s, new ContentValues()), null, null);
    runService(new Intent(app, GartadorIntentService.class).setAction(GartadorIntentService.ACTION_CONSIDER_RENEW_SESSION));
    assertTrue(TestHost.await(() -> session().getKey() != null && !oldKey.equals(session().getKey())));
    assertEquals(1, session().getUserId());
    assertTrue(System.currentTimeMillis() - session().getTimestamp() < 60000);
  }

  // 6. Log out

  @Test
  public void logoutFromSettingsClearsSessionAndAccount() {
    TestHost.login();
    final MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class,
        Gartador.mySettingsIntent(app)).setup().get();
    final android.preference.DialogPreference logout =
        (android.preference.DialogPreference) settings.findPreference("_logout_key_");
    assertTrue(TestHost.await(() -> "Ivan Demo".equals(String.valueOf(logout.getTitle()))));
    settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, logout), 0);
    final AlertDialog d = (AlertDialog) logout.getDialog();
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    runService(startedService(GartadorIntentService.ACTION_LOGOUT));
    assertNull(session().getKey());
    assertEquals(0, accounts());
    assertNotNull(next(DashboardActivity.class));
    Robolectric.buildActivity(DashboardActivity.class, Gartador.dashboardIntent(app)).setup();
    assertNotNull(next(LoginActivity.class));
  }

  private static int indexOf(final MySettingsActivity settings, final android.preference.Preference p) {
    final android.widget.ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) == p) {
        return i;
      }
    }
    throw new AssertionError("no " + p.getKey());
  }
}
