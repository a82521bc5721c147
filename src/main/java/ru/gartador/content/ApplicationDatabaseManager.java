/*
 * Owns the application's SQLite database: a nested SQLiteOpenHelper creates the tables from the
 * data classes' DDL and rebuilds tables when the version rises. The outer class opens the database
 * lazily and forwards generic query, insert, update and delete calls to it. Cached-image helpers
 * fix the table name and column set. cleanupNotifications prunes the notification table with two
 * statements compiled when the database opens. Every public call goes through getDB, so the first
 * call opens, creates or upgrades the file.
 */
package ru.gartador.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.stanfy.images.model.CachedImage;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.data.InitButtonData;
import ru.gartador.data.NotificationCounters;
import ru.gartador.data.PersonData;
import ru.gartador.data.UserNotification;

public class ApplicationDatabaseManager {
    
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open;
   * each upgrade step compares against one of the constants below.
   */
  public static final int DB_VERSION = 29;
  
  public static final String DB_NAME = "gartador_data_v3.db";



  private static final int DB_VERSION_NEW_SCHEME = 11;
  private static final int DB_VERSION_PERSON_TABLE_RATING_SCORE = 28;
  private static final int DB_VERSION_PERSON_TABLE_STATUS_EVENT = 29;

  private static final int DB_VERSION_NOTIF_COUNTERS = 27;
  private static final int DB_VERSION_INIT_PACK = 26;
  private static final int DB_VERSION_IMAGES_CACHE = 25;

  private static final int DB_VERSION_PERSON_TABLE_BALANCE_AND_VISIBILITY = 21;
  private static final int DB_VERSION_MAIN_SCHEME_REFACTOR = 20;
  /**
   * Files deleted by name in onCreate, so a fresh install of this schema also removes databases
   * stored under these older names.
   */
  private static final String[] DB_NAME_OLD = { "gartador_data.db", "AKImageLoaderCacheDriverCard", };
  private static final String TAG = "DBManager";
  
  static class OpenHelper extends SQLiteOpenHelper {
    
    private final Context context;
    
    public OpenHelper(final Context context) {
      super(context, DB_NAME, null, DB_VERSION);
      this.context = context;
    }

    /**
     * Builds the cached-image table and three indexes from string-resource DDL templates formatted
     * with the table name; onCreate and the upgrade step share it so the layout stays identical.
     */
    private void createImagesCacheTable(SQLiteDatabase db) {
      db.execSQL(context.getString(R.string.sql_ddl_cached_image, "cached_image", "_id"));
      db.execSQL(context.getString(R.string.sql_ddl_cached_image_index_url, "cached_image"));
      db.execSQL(context.getString(R.string.sql_ddl_cached_image_index_usage_ts, "cached_image"));
      db.execSQL(context.getString(R.string.sql_ddl_cached_image_index_type, "cached_image"));
    }

    private void createTables(SQLiteDatabase db) {
      db.execSQL(
          "CREATE TABLE IF NOT EXISTS help_messages("
          + " user_id UNSIGNED BIG INT, help_url TEXT, shown INT)");
      db.execSQL(PersonData.Contract.SQL_CREATE);
      db.execSQL(UserNotification.Contract.SQL_CREATE);
      db.execSQL(NotificationCounters.Contract.SQL_CREATE);
      db.execSQL(InitButtonData.Contract.SQL_CREATE);
      createImagesCacheTable(db);
    }
    
    private static void deleteTable(final SQLiteDatabase db, final String name) {
      db.execSQL("DROP TABLE IF EXISTS " + name);
    }
    
    @Override
    public void onCreate(final SQLiteDatabase db) {
      for (String s : DB_NAME_OLD) {
        context.deleteDatabase( s );
      }
      createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.i(TAG, "onUpgrade");
      // Versions before 11 are cleared of two obsolete tables, and the intent from
      // Gartador.cleanupContentIntent is started as a separate service.
      if (oldVersion < DB_VERSION_NEW_SCHEME) {
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS imagediskstore");
        //clean up stored content
        context.startService(Gartador.cleanupContentIntent(context));
      }
      // Below version 20 the whole set is dropped and recreated; otherwise each later step runs on
      // its own, so one upgrade may apply several. Every step drops its table, so those rows are
      // lost, not migrated.
      if (oldVersion < DB_VERSION_MAIN_SCHEME_REFACTOR) {
        deleteTable(db, "help_messages");
        deleteTable(db, "person");
        deleteTable(db, "cached_image");
        deleteTable(db, "notification");
        deleteTable(db, "notification_counters");
        createTables(db);
      } else {
        // Keyed to version 29, so person is rebuilt from any start version 20 to 28. Example: from
        // 24, person, cached_image, init_dashboard_buttons and notification_counters are all
        // rebuilt; from 26, only person and notification_counters.
        if (oldVersion < DB_VERSION_PERSON_TABLE_STATUS_EVENT) {
          Log.i(TAG, "onUpgrade. oldVersion < DB_VERSION_PERSON_TABLE_STATUS_EVENT");
          deleteTable(db, "person");
          db.execSQL(PersonData.Contract.SQL_CREATE);
        }
        if (oldVersion < DB_VERSION_IMAGES_CACHE) {
          Log.i(TAG, "onUpgrade. oldVersion < DB_VERSION_IMAGES_CACHE");
          deleteTable(db, "cached_image");
          createImagesCacheTable(db);
        }
        if (oldVersion < DB_VERSION_INIT_PACK) {
          Log.i(TAG, "onUpgrade. oldVersion < DB_VERSION_INIT_PACK");
          deleteTable(db, "init_dashboard_buttons");
          db.execSQL(InitButtonData.Contract.SQL_CREATE);
        }
        if (oldVersion < DB_VERSION_NOTIF_COUNTERS) {
          Log.i(TAG, "onUpgrade. oldVersion < DB_VERSION_NOTIF_COUNTERS");
          deleteTable(db, "notification_counters");
          db.execSQL(NotificationCounters.Contract.SQL_CREATE);
        }
      }

    }
    
  }
  
  /**
   * Rows with edate 0 or less never expire; the bound value is seconds since the epoch, as
   * cleanupNotifications binds it.
   */
  private static final String SQL_DELETE_EXPIRED_NOTIFICATIONS = "DELETE FROM notification WHERE edate > 0 AND edate < ?";
  
  /**
   * SQLite reads LIMIT 99, 99 as offset 99, count 99: the user's 99 newest rows by cdate are
   * skipped and at most the next 99 are deleted. Example: a user with 150 rows loses the 51
   * oldest.
   */
  private static final String SQL_DELETE_TOO_MANY_NOTIFICATIONS = "DELETE FROM notification WHERE _id IN ("
    + "  SELECT _id FROM notification"
    + "  WHERE uid = ?"
    + "  ORDER BY cdate DESC"
    + "  LIMIT 99, 99)";

  private SQLiteDatabase currentDatabse;
  private OpenHelper helper;
  
  private SQLiteStatement deleteExpiredNotifications;
  private SQLiteStatement decreaseNotificationsCount;
  
  
  public ApplicationDatabaseManager(final Context context) {
    helper = new OpenHelper(context);
  }
  
  /**
   * Opens the writable database once and compiles both cleanup statements against it at the same
   * moment, so the statements exist whenever currentDatabse is non-null.
   */
  private SQLiteDatabase getDB() {
    if (currentDatabse == null) {
      currentDatabse = helper.getWritableDatabase();
      deleteExpiredNotifications = currentDatabse.compileStatement(SQL_DELETE_EXPIRED_NOTIFICATIONS);
      decreaseNotificationsCount = currentDatabse.compileStatement(SQL_DELETE_TOO_MANY_NOTIFICATIONS);
    }
    return currentDatabse;
  }
  
  /**
   * Does nothing if the database was never opened; otherwise closes it and both compiled
   * statements.
   */
  public void close() {
    if (this.currentDatabse != null) {
      currentDatabse.close();
      deleteExpiredNotifications.close();
      decreaseNotificationsCount.close();
    }
  }

  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
      String orderBy, String limit) {
    return getDB().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }

  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
      String orderBy) {
    return getDB().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
  }

  public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
      String having, String orderBy, String limit) {
    return getDB().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }
  
  public Cursor rawQuery (String sql, String[] selectionArgs) {
    return getDB().rawQuery(sql, selectionArgs);
  }

  public long insert(String table, String nullColumnHack, ContentValues values) {
    return getDB().insert(table, nullColumnHack, values);
  }
  
  public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
    return getDB().insertOrThrow(table, nullColumnHack, values);
  }

  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    return getDB().update(table, values, whereClause, whereArgs);
  }

  public int delete(String table, String whereClause, String[] whereArgs) {
    return getDB().delete(table, whereClause, whereArgs);
  }
  
  /**
   * Uses the contract's fixed column list; limit true adds LIMIT 1 so at most one row returns,
   * false returns every match.
   */
  public Cursor selectCachedImage(final String selection, final String[] args, final String sortOrder, boolean limit) {
    return query("cached_image", CachedImage.Contract.COLUMNS,
        selection, args, null, null, sortOrder, (limit ? "1" : null ));
  }
  
  public long insertCachedImage(final ContentValues cv) {
    // Removing the key lets SQLite assign a new row id, which insert returns (-1 on failure); the
    // caller's ContentValues is changed by this.
    cv.remove("_id");
    return insert("cached_image", null, cv);
  }
  
  public int updateCachedImage(final ContentValues cv) {
    // The values must hold _id: it picks the row, and a missing key makes getAsLong return null,
    // which throws when unboxed.
    final long id = cv.getAsLong("_id");
    return update("cached_image", cv, "_id=" + id, null);
  }

  /**
   * Removes expired notifications and notifications above the per-user limit.
   * @param userId currentUserId
   */
  public int cleanupNotifications(long userId) {
    //statements are compiled when the database is opened
    getDB();
    //delete expired notifications
    deleteExpiredNotifications.clearBindings();
    long sysTime = System.currentTimeMillis();
    final long currentTimeSeconds = sysTime / 1000;
    // The expiry delete is not limited to userId; it removes expired rows of all users, while only
    // the second statement is per user.
    deleteExpiredNotifications.bindLong(1, currentTimeSeconds);
    deleteExpiredNotifications.execute();
    
    //delete too many
    decreaseNotificationsCount.clearBindings();
    decreaseNotificationsCount.bindLong(1, userId);
    decreaseNotificationsCount.execute();
    
    // Returns 1 whatever was deleted, since execute reports no row count.
    return 1;
  }
  
}
