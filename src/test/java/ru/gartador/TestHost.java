package ru.gartador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.gartador.activity.DashboardActivity;
import ru.gartador.activity.LoginActivity;
import ru.gartador.service.ApiMethods;
import ru.gartador.service.GartadorService;
import ru.gartador.service.LocationMethods;
import stubserver.ApiServer;

/** Plays the parts of the host that Robolectric leaves out: the API server and the service binding. */
public final class TestHost {

  /** The port of the api.url build setting. */
  public static final int PORT = java.net.URI.create(Constants.SERVER_BASE_URL).getPort();

  private static ApiServer server;

  /** The application (one a test) that the server's state and the service belong to. */
  private static Application serverApp;
  private static GartadorService service;

  private TestHost() { }

  /** Starts the stand-in server for this test, with the seed state. */
  public static synchronized void startServer() {
    if (serverApp != RuntimeEnvironment.getApplication()) {
      stopServer();
      serverApp = RuntimeEnvironment.getApplication();
    }
    if (server == null) {
      server = ApiServer.start(PORT);
    }
  }

  public static synchronized void stopServer() {
    if (server != null) {
      server.stop();
      server = null;
    }
  }

  /** Lets binds to GartadorService reach a real, created service, as the system would. */
  public static GartadorService bindService(final Application app) {
    if (service != null && service.getApplication() != app) {
      // the previous test's process is gone: its service stops
      service.onDestroy();
    }
    service = Robolectric.buildService(GartadorService.class).create().get();
    final ComponentName name = new ComponentName(app, GartadorService.class);
    for (Class<?> iface : new Class<?>[] {ApiMethods.class, LocationMethods.class}) {
      final Intent intent = new Intent(iface.getName()).setClass(app, GartadorService.class);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }
    return service;
  }

  /** The seeded user of the stand-in server. */
  public static final String LOGIN = "demo@example.com";
  public static final String PASSWORD = "demo123";

  /**
   * Starts the server and the service, then logs in through the login screen as a user does.
   * @return the dashboard that the login opens
   */
  public static DashboardActivity login(final String login, final String password) {
    final Application app = RuntimeEnvironment.getApplication();
    startServer();
    bindService(app);
    final ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
    final LoginActivity activity = screen.get();
    ((EditText) activity.findViewById(R.id.login)).setText(login);
    ((EditText) activity.findViewById(R.id.password)).setText(password);
    activity.findViewById(R.id.button_login).performClick();
    final Intent[] next = new Intent[1];
    if (!await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
        && next[0].getComponent().getClassName().equals(DashboardActivity.class.getName()))) {
      throw new AssertionError("login did not open the dashboard");
    }
    // the finished login screen stops, as on Android, and no longer hears the service's results
    screen.pause().stop().destroy();
    return Robolectric.buildActivity(DashboardActivity.class, next[0]).setup().get();
  }

  public static DashboardActivity login() {
    return login(LOGIN, PASSWORD);
  }

  /** Sends one request straight to the stand-in server, as another device of a user would; returns the reply. */
  public static String api(final String skey, final String type, final String action, final String params) {
    try {
      final String xml = "<query><request id=\"1\" type=\"" + type + "\"" + (action == null ? "" : " action=\"" + action + "\"") + ">"
          + params + (skey == null ? "" : "<skey>" + skey + "</skey>") + "</request></query>";
      final java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Constants.API3_BASE_URL).openConnection();
      c.setDoOutput(true);
      try (java.io.OutputStream out = c.getOutputStream()) {
        out.write(("version=3.5&xml=" + java.net.URLEncoder.encode(xml, "UTF-8")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
      try (java.io.InputStream in = c.getInputStream()) {
        return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
      }
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  /** The text of the reply's first element of that name. */
  public static String value(final String reply, final String name) {
    final java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + name + ">([^<]+)</" + name + ">").matcher(reply);
    if (!m.find()) {
      throw new AssertionError(reply);
    }
    return m.group(1);
  }

  /** Logs in straight through the server; returns the session key. */
  public static String session(final String login, final String password) {
    return value(api(null, "apiauth", "login", "<login>" + login + "</login><pwd>" + ru.gartador.utils.Format.getMd5(password) + "</pwd>"), "skey");
  }

  /** Runs the main looper until the condition holds (20 s at most). */
  public static boolean await(final BooleanSupplier condition) {
    final long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return false;
  }
}
