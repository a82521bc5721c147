/*
 * A content provider that maps each URI matched by Uris.MATCHER to one of three stores built in
 * onCreate: PreferencesContent for session, counters, tips, map mode, identifier, init constants
 * and contact error text; InMemoryStorage for location; and ApplicationDatabaseManager for the
 * SQLite tables. query, update, insert and delete switch on the same match codes, but not every
 * code is handled by every operation; unhandled codes log a warning and return null or 0. Person
 * reads, updates and deletes are confined to the current user through getCurrentUserSelection.
 */
package ru.gartador.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ru.gartador.Constants;
import ru.gartador.data.InitConstantsData;
import ru.gartador.data.NotificationCounters;

public class GartadorContentProvider extends ContentProvider {
  
  protected static final String MIME_DIR = "vnd.android.cursor.dir";
  protected static final String MIME_ITEM = "vnd.android.cursor.item";
  
  private static final String TAG = "GartadorContentProvider";
  
  /**
   * Compile-time switch from Constants; when false the debug log calls are skipped.
   */
  private static final boolean DEBUG = Constants.DEBUG_CONTENT_PROVIDER;
  
  private PreferencesContent pContent;
  private InMemoryStorage memContent;
  private ApplicationDatabaseManager dbContent;
  
  /**
   * Public aliases of the Uris constants for callers; the private constructor prevents instances.
   */
  public static final class Helper {
    public static final Uri URI_SESSION_INFO = Uris.URI_SESSION;
    public static final Uri URI_LOCATION_INFO = Uris.URI_LOCATION;
    public static final Uri URI_CURRENT_USER_INFO = Uris.URI_CURRENT_USER;
    public static final Uri URI_HELP_MESSAGES = Uris.URI_HELP_MESSAGES;
    public static final Uri URI_NOTIFICATION_COUNTERS = Uris.URI_NOTIFICATION_COUNTERS;
    public static final Uri URI_CACHED_IMAGE = Uris.URI_CACHED_IMAGE;
    public static final Uri URI_CACHED_IMAGES_SET = Uris.URI_CACHED_IMAGES_SET;
    public static final Uri URI_NOTIFICATION = Uris.URI_NOTIFICATION;
    public static final Uri URI_SYSTEM_TIP = Uris.URI_SYSTEM_TIP;
    public static final Uri URI_NOTIFICATION_DELETE = Uris.URI_NOTIFICATION_DELETE;
    public static final Uri URI_NOTIFICATION_COUNTER_PERSIST = Uris.URI_NOTIFICATION_COUNTERS_PERSIST;
    public static final Uri URI_MAP_MODE = Uris.URI_MAP_MODE;
    public static final Uri URI_USER_IDENTIFIER = Uris.URI_USER_IDENTIFIER;
    public static final Uri URI_INIT_DASHBOARD = Uris.URI_INIT_DASHBOARD;
    public static final Uri URI_INIT_CONSTANTS = Uris.URI_INIT_CONSTANTS;
    public static final Uri URI_CONTACT_ERROR_MESSAGE = Uris.URI_CONTACT_ERROR_MESSAGE;

    private Helper() { }
  }

  /**
   * The database is not opened here; ApplicationDatabaseManager opens it on the first table
   * request.
   */
  @Override
  public boolean onCreate() {
    pContent = new PreferencesContent(getContext());
    memContent = new InMemoryStorage();
    dbContent = new ApplicationDatabaseManager(getContext());
    if (DEBUG) Log.d(TAG, "Content provider created");
    return true;
  }

  /**
   * Restricts a selection to the row of the current user, e.g. user 42 with "name=?" gives "id=42
   * AND (name=?)". Returns null when no user is stored (id -1), and callers then skip the database
   * entirely.
   */
  private String getCurrentUserSelection(final String initial) {
    final long curId = pContent.getUserId();
    if ( curId == -1L ) {
      return null;
    }
    StringBuilder sb = new StringBuilder()
      .append("id")
      .append('=')
      .append(curId);
    // The caller's clause is wrapped in parentheses, so a clause containing OR stays bound by the
    // id test.
    if (initial != null) {
      sb.append(" AND (").append(initial).append(')');
    }
    if (DEBUG) {
      Log.d(TAG, "Selection "+sb);
    }
    return sb.toString();
  }
  
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Cursor res = null;
    // Returns null for unmatched codes and for code 3 when no user is stored, so callers must
    // handle a null cursor.
    switch (Uris.MATCHER.match(uri)) {
      case 1:
         res = pContent.getSessionInfoCursor();
        break;
      case 2:
        res = memContent.getLocationDataCursor();
        break;
      case 3:
        selection = getCurrentUserSelection(selection);
        if (selection == null) {
          res = null;
        } else {
          res = dbContent.query("person", projection, selection, selectionArgs, null, null, sortOrder);
        }
        break;
      case 4:
        res = dbContent.query("help_messages", projection, selection, selectionArgs, null, null, sortOrder);
        break;
      case 5:
        res = pContent.getNotificationCountersCursor();
        break;
      case 6:
        // Codes 6 and 20 read the same table: 6 returns at most one row, 20 every match. The
        // projection argument is ignored in both, since the column list is fixed.
        res = dbContent.selectCachedImage(selection, selectionArgs, sortOrder, true);
        break;
      case 7:
        res = dbContent.query("notification", projection, selection, selectionArgs, null, null, sortOrder);
        break;
      case 8:
        res = pContent.getSystemTip();
        //drop system tip after any consumer receives it
        pContent.startEdit().putSystemTip(null).finishEdit();
        break;
      // Code 10 is the notification_counters table, distinct from code 5, which keeps counters in
      // preferences.
      case 10:
        res = dbContent.query("notification_counters", projection, selection, selectionArgs, null, null, sortOrder);
        break;
      case 11:
        res = pContent.getMapMode();
        break;
      case 12:
        res = pContent.getIdentifier();
        break;
      case 13:
        res = dbContent.query("init_dashboard_buttons", projection, selection, selectionArgs, null, null, sortOrder);
        break;
      case 20:
        res = dbContent.selectCachedImage(selection, selectionArgs, sortOrder, false);
        break;
      case 14:
        res = pContent.getInitConstCursor();
        break;
      case 21:
        res = pContent.getContactErrorMessage();
        break;
      default:
        Log.w(TAG, "Unknow request " + uri);
    }
    return res;
  }
  
  
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int result = 0;
    switch (Uris.MATCHER.match(uri)) {
      case 1:
         // Preference-backed and in-memory writes report 1 whatever values contains.
         pContent.startEdit()
           .putSessionInfo(values)
         .finishEdit();
         result = 1;
         break;
      case 2:
        memContent.setLocationData(values);
        result = 1;
        break;
      case 3:
        // With no stored user nothing is written and 0 is returned.
        selection = getCurrentUserSelection(selection);
        if (selection == null) {
          result = 0;
        } else {
          result = dbContent.update("person",
              values, selection, selectionArgs);
        }
        break;
      case 4:
        result = dbContent.update("help_messages",
            values,selection,selectionArgs);
        break;
      case 5:
        pContent.startEdit()
          .putNotificationCounters(values)
        .finishEdit();
        result = 1;
        break;
      case 6:
        // Selection is ignored; the row comes from the _id inside values, which updateCachedImage
        // requires.
        result = dbContent.updateCachedImage(values);
        break;
      case 7:
        // The unread count moves by the number of changed rows, up when rows are marked unread
        // and down when they are marked read.
        result = dbContent.update("notification", values, selection,selectionArgs);
        //keep the stored unread count in step with notifications marked as read
        if (values.containsKey("unread") && result > 0) {
          int curCount = pContent.getNotificationsCount();
          if (Boolean.TRUE.equals(values.getAsBoolean("unread"))) {
            pContent.setNotificationsCount(curCount + result);
          } else if (curCount > 0) {
            // The curCount test and Math.max keep the stored count from going negative: count 2
            // with 5 rows marked read stores 0.
            pContent.setNotificationsCount(Math.max(0, curCount - result));
          }
        }
        break;
      case 8:
        // The tip text comes from the URI, not from values: query parameters tip_to_show0 to
        // tip_to_show4 fill five slots, and an absent parameter leaves its slot null. A failing
        // lookup is logged and its slot also stays null.
        final int tipStrings = 5;
        final String[] tipStringsA = new String[tipStrings];
        for (int i = 0; i < tipStringsA.length; i++) {
          try {
            final String currMessage = uri.getQueryParameter("tip_to_show"+Integer.toString(i));
            tipStringsA[i] = currMessage;
          } catch (Exception e) {
            Log.e(TAG, "No message for toastMessage "+i);
          }
        }
        pContent.startEdit().putSystemTip(tipStringsA).finishEdit();
        result = 1;
        break;
      case 10:
        result = dbContent.update("notification_counters", values, selection, selectionArgs);
        break;
      case 11:
        pContent.startEdit().setMapMode(values).finishEdit();
        result = 1;
        break;
      case 12:
        pContent.startEdit().setIdentifier(values).finishEdit();
        result = 1;
        break;
      case 13:
        result = dbContent.update("init_dashboard_buttons", values, selection, selectionArgs);
        break;
      case 14:
        pContent.startEdit().putInitConst(values).finishEdit();
        result = 1;
        break;
      case 21:
        pContent.startEdit().setContactErrorMessage(values).finishEdit();
        result = 1;
        break;
      default:
        Log.w(TAG, "Unknown update logic for " + uri);
    }
    return result;
  }
  
  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    Uri result = null;
    switch (Uris.MATCHER.match(uri)) {
      case 3:
        // A person insert returns the request URI itself on success, with no row id appended.
        long resCode = dbContent.insert("person", null, values);
        if (resCode < 0) {
          Log.e(TAG, "Error inserting values: " + values.toString());
        } else {
          result = uri;
        }
        break;
      case 4:
        resCode = dbContent.insert("help_messages", null, values);
        if (resCode < 0) {
          Log.e(TAG, "Error inserting values: " + values.toString());
        } else {
          // Other successful table inserts append the new row id, e.g. row 7 gives the request URI
          // plus "/7".
          result = Uri.withAppendedPath(uri, String.valueOf(resCode));
        }
        break;
      case 6:
        resCode = dbContent.insertCachedImage(values);
        result = Uri.withAppendedPath(uri, String.valueOf(resCode));
        break;
      case 7:
        resCode = dbContent.insert("notification", null, values);
        if (resCode < 0) {
          Log.e(TAG, "Error inserting values: " + values.toString());
        }
        result = Uri.withAppendedPath(uri, String.valueOf(resCode));
        break;
      case 10:
        resCode = dbContent.insert("notification_counters", null, values);
        if (resCode < 0) {
          Log.e(TAG, "Error inserting values: " + values.toString());
        }
        result = Uri.withAppendedPath(uri, String.valueOf(resCode));
        break;
      case 13:
        resCode = dbContent.insert("init_dashboard_buttons", null, values);
        if (resCode < 0) {
          Log.e(TAG, "Error inserting values: " + values.toString());
        } else {
          result = Uri.withAppendedPath(uri, String.valueOf(resCode));
        }
        break;
      default:
        Log.w(TAG, "Unknown insert logic for " + uri);
    }
    return result;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int res = 0;
    switch (Uris.MATCHER.match(uri)) {
      case 3:
        selection = getCurrentUserSelection(selection);
        if (selection != null) {
          res = dbContent.delete("person", selection, selectionArgs);
        }
        break;
      case 4:
        res = dbContent.delete("help_messages", selection, selectionArgs);
        break;
      case 20:
        res = dbContent.delete("cached_image", selection, selectionArgs);
        break;
      // Code 9 is the plain selection-based delete on notification; code 7 below means cleanup
      // instead.
      case 9:
        res = dbContent.delete("notification", selection, selectionArgs);
        break;
      case 5:
        if (DEBUG) Log.d(TAG, "Delete notification counters");
        // Counters are reset by writing a full set of reset values rather than removing the stored
        // entries.
        ContentValues cv = new ContentValues(NotificationCounters.Contract.COLUMNS.length);
        NotificationCounters emptyValues = new NotificationCounters();
        emptyValues.resetAll();
        pContent.startEdit()
            .putNotificationCounters(NotificationCounters.Contract.toContentValues(emptyValues, cv))
        .finishEdit();
        res = 1;
        break;
      case 7:
        // Code 7 ignores selection: selectionArgs[0] must be the user id as a decimal string, and
        // the call prunes expired rows plus that user's surplus, returning 1. A null or empty
        // array, or a non-numeric value, throws.
        res = dbContent.cleanupNotifications(Long.parseLong(selectionArgs[0]));
        break;
      case 8:
        if (DEBUG) Log.d(TAG, "Delete system tip");
        pContent.startEdit().putSystemTip(null).finishEdit();
        res = 1;
        break;
      case 13:
        res = dbContent.delete("init_dashboard_buttons", selection, selectionArgs);
        break;
      case 14:
        if (DEBUG) Log.d(TAG, "Delete init constants");
        // A newly constructed InitConstantsData supplies the values written back, so its defaults
        // replace the stored constants.
        cv = new ContentValues(InitConstantsData.Contract.COLUMNS.length);
        InitConstantsData ciData = new InitConstantsData();
        pContent.startEdit()
            .putInitConst(InitConstantsData.Contract.toContentValues(ciData, cv))
        .finishEdit();
        res = 1;
        break;
      default:
        Log.w(TAG, "Unknown delete logic for " + uri);
    }
    return res;
  }

  @Override
  public String getType(Uri uri) {
    String res = null;
    // Only codes 1 to 6 and 10 have a type, all of the item kind; every other code, including 7,
    // 13 and 20, returns null.
    switch (Uris.MATCHER.match(uri)) {
      case 1:
        res = MIME_ITEM + "/vnd.gartador.session";
        break;
      case 2:
        res = MIME_ITEM + "/vnd.gartador.location";
        break;
      case 3:
        res = MIME_ITEM + "/vnd.gartador.current.user";
        break;
      case 4:
        res = MIME_ITEM + "/vnd.gartador.help.message";
        break;
      case 5:
        res = MIME_ITEM + "/vnd.gartador.notification.counters";
        break;
      case 10:
        res = MIME_ITEM + "/vnd.gartador.notification.counters.persist";
        break;
      case 6:
        res = MIME_ITEM + "/vnd.gartador.image.cached";
        break;
      default:
        Log.w(TAG, "Unknown type for " + uri);
    }
    return res;
  }

}
