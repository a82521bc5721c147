/*
 * Checks the request path from a request builder through the bound service to the callback. The
 * two tests cover a reply from the running TestHost server and a connection failure. Each test
 * builds an ApiMethodsSupport whose callback records either the model or the error message in one
 * shared reference. The test then polls until that reference is set.
 */
package ru.gartador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.gartador.R;
import ru.gartador.TestHost;
import ru.gartador.data.PersonData;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.SimpleLoginRequestBuilder;
import ru.gartador.utils.Format;

@RunWith(RobolectricTestRunner.class)
public class RequestPathTest {

  /**
   * Both callbacks write here, a success with the model and a connection error with the message,
   * so the first answer of either kind ends the wait.
   */
  private final AtomicReference<Object> result = new AtomicReference<Object>();

  private ApiMethodsSupport<Serializable> performer() {
    Application app = RuntimeEnvironment.getApplication();
    // The service is bound through TestHost. Then bind() and registerListener() run before the
    // performer is returned, so the request built on it has its listener in place.
    TestHost.bindService(app);
    ApiMethodsSupport<Serializable> support = new ApiMethodsSupport<Serializable>(app, new ApiMethodsSupport.RequestCallback<Serializable>() {
      @Override
      protected void processSuccessUnknownModelType(Operation operation, String message, Uri data, Serializable model) {
        result.set(model);
      }
      @Override
      protected void processConnectionError(Operation operation, String message) {
        result.set(message);
      }
    });
    support.bind();
    support.registerListener();
    return support;
  }

  @After
  public void tearDown() {
    TestHost.stopServer();
  }

  @Test
  public void builderReachesTheServerThroughTheServiceAndGetsTheModel() {
    TestHost.startServer();
    new SimpleLoginRequestBuilder(RuntimeEnvironment.getApplication(), performer())
        .setLoginPwd("demo@example.com", Format.getMd5("demo123")).execute();
    assertTrue(TestHost.await(() -> result.get() != null));
    assertEquals("Ivan Demo", ((PersonData) result.get()).getFullName());
  }

  @Test
  public void serverDownGivesTheConnectionError() {
    // With the server stopped the request cannot connect, and the callback must receive the app's
    // connection error string.
    TestHost.stopServer();
    new SimpleLoginRequestBuilder(RuntimeEnvironment.getApplication(), performer())
        .setLoginPwd("demo@example.com", Format.getMd5("demo123")).execute();
    assertTrue(TestHost.await(() -> result.get() != null));
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_connection), result.get());
  }
}
