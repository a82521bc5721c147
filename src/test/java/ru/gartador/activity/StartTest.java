package ru.gartador.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.gartador.TestHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherSendsAUserWhoIsNotLoggedInToLogin() {
    Application app = RuntimeEnvironment.getApplication();
    TestHost.bindService(app);
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    Intent next = shadowOf(app).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
  }
}
