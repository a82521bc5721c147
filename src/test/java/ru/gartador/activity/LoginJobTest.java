package ru.gartador.activity;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.gartador.TestHost;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

  @Test
  public void loginOpensTheDashboard() {
    assertNotNull(TestHost.login());
  }
}
