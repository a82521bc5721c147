/*
 * Stores one user's notification total and nine dashboard counters, with -1 meaning a value is not
 * known, and maps them to one row of the notification_counters table. The Contract class builds
 * the table's create statement and converts between a row and an instance: fromCursor reads
 * columns by fixed positions in COLUMNS order, and toContentValues writes only the values that are
 * known. The add method merges another instance into this one, capping the notification total at
 * MAX_NOTIFICATIONS.
 */
package ru.gartador.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import ru.gartador.utils.AppUtils;

public class NotificationCounters extends UniqueObject implements Serializable {

    private static final long serialVersionUID = 7568641187540629636L;

    public static final int DASHBOARD_COUNTERS_SIZE = 9;

    private static final String TAG = "NotificationCounters";

    private static final int MAX_NOTIFICATIONS = 99;

    /**
     * Both fields start at -1 (the constructor fills the array), so a fresh instance has no known
     * values and toContentValues would write none of them.
     */
    int notificationsCount = -1;
    int[] counters = new int[DASHBOARD_COUNTERS_SIZE];

    public NotificationCounters() {
        Arrays.fill(counters, -1);
    }

    public static final class Contract {

        private Contract() {
        }

        public static final String TABLE_NAME = "notification_counters";

        public static final String COLUMN_USER_ID = BaseColumns._ID;

        public static final String COLUMN_NOTIFICATIONS = "notifications";

        public static final String COLUMN_COUNTER_1 = "dashboard_counter_1";

        public static final String COLUMN_COUNTER_2 = "dashboard_counter_2";

        public static final String COLUMN_COUNTER_3 = "dashboard_counter_3";

        public static final String COLUMN_COUNTER_4 = "dashboard_counter_4";

        public static final String COLUMN_COUNTER_5 = "dashboard_counter_5";

        public static final String COLUMN_COUNTER_6 = "dashboard_counter_6";

        public static final String COLUMN_COUNTER_7 = "dashboard_counter_7";

        public static final String COLUMN_COUNTER_8 = "dashboard_counter_8";

        public static final String COLUMN_COUNTER_9 = "dashboard_counter_9";

        /**
         * The order of this array, not the declaration order above, fixes the index constants
         * below: the user id is at 0, dashboard counters 1 to 9 are at 1..9 and notifications is
         * last at 10.
         */
        public static final String[] COLUMNS = {
                COLUMN_USER_ID,
                COLUMN_COUNTER_1,
                COLUMN_COUNTER_2,
                COLUMN_COUNTER_3,
                COLUMN_COUNTER_4,
                COLUMN_COUNTER_5,
                COLUMN_COUNTER_6,
                COLUMN_COUNTER_7,
                COLUMN_COUNTER_8,
                COLUMN_COUNTER_9,
                COLUMN_NOTIFICATIONS,
        };

        public static final int USER_ID = 0;

        public static final int DASH_COUNTER_1 = USER_ID + 1;

        public static final int DASH_COUNTER_2 = DASH_COUNTER_1 + 1;

        public static final int DASH_COUNTER_3 = DASH_COUNTER_2 + 1;

        public static final int DASH_COUNTER_4 = DASH_COUNTER_3 + 1;

        public static final int DASH_COUNTER_5 = DASH_COUNTER_4 + 1;

        public static final int DASH_COUNTER_6 = DASH_COUNTER_5 + 1;

        public static final int DASH_COUNTER_7 = DASH_COUNTER_6 + 1;

        public static final int DASH_COUNTER_8 = DASH_COUNTER_7 + 1;

        public static final int DASH_COUNTER_9 = DASH_COUNTER_8 + 1;

        public static final int NOTIFICATIONS = DASH_COUNTER_9 + 1;

        public static final String SQL_CREATE;

        static {
            // The id column gets no entry here; it is passed to createTableSQL separately as the
            // key column.
            Map<String, String> types = new TreeMap<String, String>();
            types.put(COLUMN_COUNTER_1, "INTEGER");
            types.put(COLUMN_COUNTER_2, "INTEGER");
            types.put(COLUMN_COUNTER_3, "INTEGER");
            types.put(COLUMN_COUNTER_4, "INTEGER");
            types.put(COLUMN_COUNTER_5, "INTEGER");
            types.put(COLUMN_COUNTER_6, "INTEGER");
            types.put(COLUMN_COUNTER_7, "INTEGER");
            types.put(COLUMN_COUNTER_8, "INTEGER");
            types.put(COLUMN_COUNTER_9, "INTEGER");
            types.put(COLUMN_NOTIFICATIONS, "INTEGER");

            SQL_CREATE = AppUtils.createTableSQL(TABLE_NAME,
                    COLUMN_USER_ID, COLUMNS, types);
        }

        public static NotificationCounters fromCursor(Cursor cursor, NotificationCounters data) {
            // The cursor must have been queried with the COLUMNS projection, because every value
            // is read by its fixed position. This read sits outside the try, so a failure here is
            // thrown to the caller.
            data.notificationsCount = cursor.getInt(NOTIFICATIONS);
            // If reading one counter fails, the counters read so far keep their new values and the
            // rest keep what data already held; the error is only logged.
            try {
                for (int i = 0; i < data.counters.length; ++i) {
                    data.counters[i] = cursor.getInt(DASH_COUNTER_1 + i);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error getting counters from cursor: ", e);
            }

            return data;
        }

        public static ContentValues toContentValues(NotificationCounters data, ContentValues values) {
            // Unknown (-1) values are left out, so an update built from these values changes only
            // the columns that hold known numbers.
            if (data.notificationsCount != -1) {
                values.put(COLUMN_NOTIFICATIONS, data.notificationsCount);
            }
            try {
                for (int i = 0; i < data.counters.length; ++i) {
                    if (data.counters[i] != -1) {
                        // The column name is found by the same offset used for reading: for i = 0
                        // the index is 1, which is dashboard_counter_1.
                        values.put(COLUMNS[DASH_COUNTER_1 + i], data.counters[i]);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Error putting counters to content values: ", e);
            }

            return values;
        }
    }


    /**
     * @return If (v < 0), then a, else if a + v < v, then v, else a + v.
     * The result is then limited to zzz if (zzz > 0).
     */
    private static int add(int a, int v, int zzz) {
        // A negative v adds nothing. Otherwise a + v is taken, and if it is smaller than v it
        // becomes v. This covers an unknown base of -1: a = -1, v = 5 gives 4, which is less than
        // 5, so the result is 5. It also covers a sum that wraps past Integer.MAX_VALUE.
        if (v >= 0) {
            a += v;
            if (a < v) a = v;
        }
        // A cap applies only when zzz is positive. For example, a = 60, v = 50, zzz = 99 gives
        // 110, which is capped to 99. A zzz of -1 leaves the sum uncapped.
        if (zzz > 0 && a > zzz) a = zzz;
        return a;
    }

    /**
     * Sets every value to 0 rather than -1, so all of them count as known and toContentValues
     * writes them all.
     */
    public void resetAll() {
        notificationsCount = 0;
        Arrays.fill(counters, 0);
    }

    /**
     * Only the notification total is capped; the dashboard counters are summed without a limit.
     * The other instance's array must be at least as long as this one's, or indexing it throws.
     */
    public void add(NotificationCounters counters) {
        notificationsCount = add(notificationsCount, counters.notificationsCount, MAX_NOTIFICATIONS);
        for (int i = 0; i < this.counters.length; ++i) {
            this.counters[i] = add(this.counters[i], counters.counters[i], -1);
        }
    }

    public int getNotificationsCount() {
        return notificationsCount;
    }

    public void setNotificationsCount(int notificationsCount) {
        this.notificationsCount = notificationsCount;
    }

    /**
     * Returns the array held by this object, so changes made by a caller change this instance.
     */
    public int[] getCounters() {
        return counters;
    }

    public void setCounters(int[] counters) {
        this.counters = counters;
    }

    /**
     * The user id is kept in the id field inherited from UniqueObject.
     */
    public long getUserId() {
        return id;
    }

    public void setUserId(long uid) {
        id = uid;
    }

}
