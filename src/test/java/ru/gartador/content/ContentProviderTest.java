/*
 * Runs the app's content provider through the application's ContentResolver, one URI at a time.
 * After a login through TestHost, it reads back what the login stored. It then writes values and
 * reads them back, and finally inserts, reads and deletes a notification row. The helpers first
 * and values keep each check to one line. tearDown stops the TestHost server after every test.
 */
package ru.gartador.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.gartador.TestHost;
import ru.gartador.content.GartadorContentProvider.Helper;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

  @After
  public void tearDown() {
    // Runs even when an assertion has failed, so the server behind TestHost is stopped whatever
    // the outcome.
    TestHost.stopServer();
  }

  /**
   * Queries with no projection or sort order and returns the given column of the first row, or
   * null when the cursor is empty. The cursor is closed in finally on either path; a null cursor
   * fails with the URI as the message.
   */
  private String first(final Uri uri, final String selection, final int column) {
    final Cursor c = resolver.query(uri, null, selection, null, null);
    assertNotNull(uri.toString(), c);
    try {
      return c.moveToFirst() ? c.getString(column) : null;
    } finally {
      c.close();
    }
  }

  /**
   * Always stores the value's string form. For example, true is sent as "true", yet the provider
   * reports map mode back as "1".
   */
  private ContentValues values(final String key, final Object value) {
    final ContentValues cv = new ContentValues();
    cv.put(key, String.valueOf(value));
    return cv;
  }

  @Test
  public void eachUriAnswersFromItsStore() {
    TestHost.login();
    // what the login stored: session (prefs), current user (db), init pack (db and prefs)
    assertNotNull(first(Helper.URI_SESSION_INFO, null, 0));
    assertEquals(TestHost.LOGIN, first(Helper.URI_USER_IDENTIFIER, null, 0));
    assertNotNull(first(Helper.URI_CURRENT_USER_INFO, null, 0));
    assertNotNull(first(Helper.URI_INIT_DASHBOARD, null, 0));
    // Columns 11 and 12 are read by position, so changing the column order of this URI's result
    // breaks these two checks.
    assertEquals("10", first(Helper.URI_INIT_CONSTANTS, null, 11));
    assertEquals("16", first(Helper.URI_INIT_CONSTANTS, null, 12));
    // Only a non-null cursor is required here; the help message rows may be empty.
    assertNotNull(resolver.query(Helper.URI_HELP_MESSAGES, null, null, null, null));

    // written and read back
    resolver.update(Helper.URI_MAP_MODE, values("map_mode", true), null, null);
    assertEquals("1", first(Helper.URI_MAP_MODE, null, 0));
    resolver.update(Helper.URI_CONTACT_ERROR_MESSAGE, values("contact_error_message", "no contacts"), null, null);
    assertEquals("no contacts", first(Helper.URI_CONTACT_ERROR_MESSAGE, null, 0));
    // The tip travels as a query parameter on the URI, not as ContentValues, which is why the
    // values argument is null.
    resolver.update(Helper.URI_SYSTEM_TIP.buildUpon().appendQueryParameter("tip_to_show0", "tip").build(), null, null, null);
    assertEquals("tip", first(Helper.URI_SYSTEM_TIP, null, 0));
    // This must follow the first read: reading the tip removes it, so a second read finds no row.
    assertEquals("the tip is dropped once read", null, first(Helper.URI_SYSTEM_TIP, null, 0));

    final ContentValues note = new ContentValues();
    note.put("text", "hello");
    note.put("uid", 1);
    // The returned row URI ends in the new _id, which both the read and the delete below use as
    // their selection.
    final Uri row = resolver.insert(Helper.URI_NOTIFICATION, note);
    // The column index is looked up by name rather than assumed, since the notification table's
    // column order is not fixed here.
    assertEquals("hello", first(Helper.URI_NOTIFICATION, "_id=" + row.getLastPathSegment(), resolver.query(
        Helper.URI_NOTIFICATION, null, null, null, null).getColumnIndexOrThrow("text")));
    // Deletion goes through its own URI; a count above zero means at least one row was removed.
    assertTrue(resolver.delete(Helper.URI_NOTIFICATION_DELETE, "_id=" + row.getLastPathSegment(), null) > 0);
  }
}
