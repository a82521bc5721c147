/*
 * Builds a login request with SimpleLoginRequestBuilder and inspects the HTTP POST it produces for
 * request id 7. The request must go to the API base URL with a form body of version, the XML
 * document and the language. The XML must carry the request id, type and action, and the login and
 * password. No "resolver" parameter may appear in the body.
 */
package ru.gartador.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;

import ru.gartador.Constants;
import ru.gartador.request.builder.SimpleLoginRequestBuilder;

@RunWith(RobolectricTestRunner.class)
public class RequestDescriptionTest {

  @Test
  public void loginBuilderWritesItsRequestDocument() throws Exception {
    SimpleLoginRequestBuilder builder = new SimpleLoginRequestBuilder(RuntimeEnvironment.getApplication(), null);
    builder.setLoginPwd("demo@example.com", "secret-digest");
    // The id given to buildRequest becomes the request's id attribute, so 7 must show up as id="7"
    // in the XML.
    HttpPost post = (HttpPost) builder.getResult().buildRequest(7);

    assertEquals(Constants.API3_BASE_URL, post.getURI().toString());
    // The form body is URL-encoded, so it is decoded first to let the checks match the raw <, >
    // and quote characters of the XML.
    String body = URLDecoder.decode(EntityUtils.toString(post.getEntity()), "UTF-8");
    assertTrue(body, body.startsWith("version=" + Constants.API3_VERSION + "&xml=<?xml"));
    assertTrue(body, body.contains("<query><request id=\"7\" type=\"apiauth\" action=\"login\">"));
    assertTrue(body, body.contains("<login>demo@example.com</login><pwd>secret-digest</pwd>"));
    // Because endsWith is used, lang must be the last form parameter.
    assertTrue(body, body.endsWith("&lang=en"));
    // meta parameters stay on this side
    assertFalse(body, body.contains("resolver"));
  }
}
