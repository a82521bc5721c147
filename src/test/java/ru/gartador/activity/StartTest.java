/*
 * Checks that opening the launcher without a logged-in user leads straight to the login screen.
 * The dashboard activity is started, the intent it fires must name LoginActivity, and that intent
 * is then used to open the login screen and check its field and button. The rendered login window
 * is saved as a PNG so the screen can be looked at. Native graphics mode makes the drawing produce
 * real pixels.
 */
package ru.gartador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.gartador.R;
import ru.gartador.TestHost;

/** The program's start: the launcher under Robolectric; the screen it ends on is written to target/start-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  @Test
  public void launcherSendsAUserWhoIsNotLoggedInToLogin() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // No login is made here, so the dashboard starts with nobody logged in, which is the case
    // under test.
    TestHost.bindService(app);
    Robolectric.buildActivity(DashboardActivity.class).setup();
    // Takes the first intent started so far; if none was started this is null and the next line
    // fails with a NullPointerException.
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

    // Reusing the dashboard's intent passes on any extras it set; visible() attaches the window,
    // which isShown and the decor view's size depend on.
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().visible().get();
    assertTrue(login.findViewById(R.id.login).isShown());
    assertTrue(login.findViewById(R.id.button_login).isShown());

    View root = login.getWindow().getDecorView();
    // The size comes from the layout pass that visible() caused; a width or height of zero would
    // make createBitmap throw.
    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    // The path is made absolute so the printed location is exact; the target directory must
    // already exist or the stream cannot be opened.
    File file = new File("target/start-screen.png").getAbsoluteFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Start screen: " + file);
  }
}
