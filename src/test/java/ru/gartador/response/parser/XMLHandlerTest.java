/*
 * Feeds literal XML replies through XMLHandler, using the parser context that ParserContextHelper
 * picks for a self-info request. Afterwards it checks the Response and model stored in that
 * context. One reply is a success whose person fields must turn into a PersonData. The other is an
 * error reply whose code, message and display flag must reach the Response.
 */
package ru.gartador.response.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

import ru.gartador.data.PersonData;
import ru.gartador.request.RequestDescription;
import ru.gartador.request.builder.SelfInfoRequestBuilder;

@RunWith(RobolectricTestRunner.class)
public class XMLHandlerTest {

  /**
   * The self-info request description is built only to choose the parser context. That context is
   * then filled in by handleResponse and returned, so it must be resolved before the handler runs.
   */
  private static ParserContext parse(String xml) throws Exception {
    RequestDescription rd = new SelfInfoRequestBuilder(RuntimeEnvironment.getApplication(), null).getResult();
    ParserContext context = ParserContextHelper.resolveParserContext(rd);
    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
    parser.setInput(new StringReader(xml));
    new XMLHandler(parser, context).handleResponse();
    return context;
  }

  @Test
  public void selfInfoReplyBecomesThePersonModel() throws Exception {
    // error_code 0 marks success; friends_count and email are in the reply, but only the id and
    // full name are checked.
    ParserContext context = parse(
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gartador><response id=\"2\"><error_code>0</error_code>"
        + "<person><user_id>12</user_id><full_name>Ivan Demo</full_name><first_name>Ivan</first_name>"
        + "<friends_count>3</friends_count><email>demo@example.com</email></person></response></gartador>");
    assertTrue(context.getResponse().isSuccessful());
    PersonData person = (PersonData) context.getModel();
    // The user_id text "12" must come out as the long 12.
    assertEquals(12L, person.getId());
    assertEquals("Ivan Demo", person.getFullName());
  }

  @Test
  public void errorReplyGivesCodeAndMessage() throws Exception {
    // This reply has no XML declaration, so the handler is expected to parse it without one.
    ParserContext context = parse(
        "<gartador><response id=\"3\"><error_code>10</error_code><error_string>Session expired</error_string>"
        + "<error_show>1</error_show></response></gartador>");
    Response response = context.getResponse();
    assertFalse(response.isSuccessful());
    assertEquals(10, response.getErrorCode());
    assertEquals("Session expired", response.getMessage());
    // error_show 1 must make the error count as one to show the user, with code 10 and the
    // error_string text as the message.
    assertTrue(response.isHumanError());
  }
}
