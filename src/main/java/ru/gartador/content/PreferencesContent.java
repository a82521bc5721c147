/*
 * Stores the signed-in user's session data, notification counters, system tips, map mode, a
 * contact error message and server-supplied init constants in one private SharedPreferences file.
 * Values come back as MatrixCursors: one row each, except five rows for the tips, with columns
 * ordered as in each data class's Contract.COLUMNS or the single content column. Reads go straight
 * to the preferences. Every writer except setNotificationsCount puts into the shared currentEditor
 * and returns this for chaining, so a write must run startEdit, then the put and set calls, then
 * finishEdit, which commits and releases the lock.
 */
package ru.gartador.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.gartador.data.InitConstantsData;
import ru.gartador.data.NotificationCounters;
import ru.gartador.service.auth.SessionInfo;

/**
 * Decorator for application's preferences. Class provides access to application
 * data which is stored as shared preferences.
 * <p>
 * 
 * <b>NOTE:</b> Accesses to this repository should be implemented via
 * {@link #startEdit()} and {@link #finishEdit()}.
 * 
 * TODO: Rename this class, of course.
 */
public class PreferencesContent {

	/**
	 * Column name for the cursors that carry a single value, such as map mode, identifier, contact
	 * error message and tips.
	 */
	private static final String[] ONE_COLUMN = new String[] { 
		"content" 
		};

	private static final String KEY_USER_ID = "content_user_id";
	private static final String KEY_USER_IDENTIFIER = "content_user_identifier";
	private static final String KEY_USER_NAME = "content_user_name";
	private static final String KEY_USER_AUTH = "content_user_auth";
	private static final String KEY_USER_GENDER = "content_user_gender";
	private static final String KEY_USER_FRIENDS = "content_user_friends";
	
	private static final String KEY_SKEY = "content_sessionkey";
	private static final String KEY_SKEY_RESOLVER = "content_skey_resolver";
	private static final String KEY_SKEY_TIMESTAMP = "content_timestamp_sessionkey";
	
	/**
	 * Stored values for the notification counter and the nine dashboard counters, filled by
	 * putNotificationCounters and read back in the same slot order.
	 */
	private static final String KEY_COUNTER_NOTIF = "content_counter_notif";
	private static final String KEY_COUNTER_1 = "content_counter_1";
	private static final String KEY_COUNTER_2 = "content_counter_2";
	private static final String KEY_COUNTER_3 = "content_counter_3";
	private static final String KEY_COUNTER_4 = "content_counter_4";
	private static final String KEY_COUNTER_5 = "content_counter_5";
	private static final String KEY_COUNTER_6 = "content_counter_6";
	private static final String KEY_COUNTER_7 = "content_counter_7";
	private static final String KEY_COUNTER_8 = "content_counter_8"; 
	private static final String KEY_COUNTER_9 = "content_counter_9";
	
	private static final String KEY_MAP_MODE = "content_map_mode";
	
	/**
	 * Used as a prefix: slot i is stored under this key with i appended, for example
	 * content_tip_to_show0 to content_tip_to_show4.
	 */
	private static final String KEY_TIP_TO_SHOW = "content_tip_to_show";
	
	/**
	 * Keys for the init constants; getInitConstCursor supplies its own defaults when a key was
	 * never written.
	 */
	private static final String KEY_LOCATION_TIME = "content_constants_locTime";
	private static final String KEY_AUTOREFRESH_ACTION_INTERVAL = "content_constants_autorefreshActInt";
	private static final String KEY_AUTOREFRESH_LOCATION_INTERVAL = "content_constants_autorefreshLocInt";
	private static final String KEY_PLACE_TYPE_CACHE_TIME = "content_constants_placeTypeCacheTime";
	private static final String KEY_USER_AVATAR_CACHE_TIME = "content_constants_userAvatarCacheTime";
	private static final String KEY_PLACE_AVATAR_CACHE_TIME = "content_constants_placeAvatarCacheTime";
	private static final String KEY_EVENT_PREVIEW_CACHE_TIME = "content_constants_eventPreviewCacheTime";
	private static final String KEY_LOCATION_INTERVAL = "content_constants_locInt";
	private static final String KEY_NOTIFICATION_AMOUNT = "content_constants_notifAmount";
	private static final String KEY_MAP_MINIMAL_SCALE = "content_constants_mapMinScale";
	private static final String KEY_MAP_STANDART_SCALE = "content_constants_mapStandartScale";
	private static final String KEY_SATELLITE_MINIMAL_SCALE = "content_constants_satMinScale";
	private static final String KEY_SATELLITE_STANDART_SCALE = "content_constants_saMinimalScale";
	private static final String KEY_READING_SPEED = "content_constants_readSpeed";
	private static final String KEY_READING_GAP = "content_constants_readGap";
	private static final String KEY_CONSTANTS_VERSION_ID = "content_constants_constVerId";
	
	private static final String KEY_CONTACT_ERROR_MESSAGE = "contact_error_message";
	
	private static final String KEY_SYSTEM_TIP = "content_system_tip"; 
	
	private final SharedPreferences preferences;
	
	/**
	 * Null outside a startEdit/finishEdit pair, so any writer called outside that pair throws
	 * NullPointerException.
	 */
	private SharedPreferences.Editor currentEditor;
	/**
	 * Serializes edit sessions: a second thread's startEdit blocks until the first thread's
	 * finishEdit. The lock is reentrant, so the owning thread can lock again, and each lock must
	 * be matched by an unlock.
	 */
	private Lock accessLock = new ReentrantLock();
	
	public PreferencesContent(Context context) {
		// All instances opened with this name share the same file.
		preferences = context.getSharedPreferences("gartador-content", Context.MODE_PRIVATE);
	}
	
	/**
	 * TODO: Rethink this method.
	 */
	public long getUserId() {
		// Returns -1 when no session was stored, while getSessionInfoCursor reports 0 for the same
		// missing key.
		return preferences.getLong(KEY_USER_ID, -1);
	}

	//user info section
	
	public Cursor getSessionInfoCursor() {
		// Indexes follow SessionInfo.Contract.COLUMNS. Unset strings come back null, and unset
		// numbers come back 0.
		MatrixCursor result = new MatrixCursor(SessionInfo.Contract.COLUMNS, 1);
		Object[] row = new Object[SessionInfo.Contract.COLUMNS.length];
		row[5] = preferences.getString(KEY_USER_AUTH, null);
		row[3] = preferences.getString(KEY_USER_IDENTIFIER, null);
		row[0] = preferences.getString(KEY_SKEY, null);
		row[4] = preferences.getString(KEY_USER_NAME, null);
		row[2] = preferences.getString(KEY_SKEY_RESOLVER, null);
		row[1] = preferences.getLong(KEY_SKEY_TIMESTAMP, 0);
		row[6] = preferences.getLong(KEY_USER_ID, 0);
		row[7] = preferences.getInt(KEY_USER_GENDER, 0);
		row[8] = preferences.getInt(KEY_USER_FRIENDS, 0);
		result.addRow(row);
		return result;
	}

	/**
	 * Every key must be present: for a missing numeric key, getAsLong or getAsInteger returns
	 * null, and unboxing it throws NullPointerException. The whole session replaces the stored one
	 * once finishEdit commits.
	 */
	public PreferencesContent putSessionInfo(ContentValues cv) {
		currentEditor
			.putString(KEY_SKEY, cv.getAsString("key"))
			.putString(KEY_SKEY_RESOLVER, cv.getAsString("resolver"))
			.putLong(KEY_SKEY_TIMESTAMP, cv.getAsLong("timestamp"))
			.putString(KEY_USER_AUTH, cv.getAsString("auth"))
			.putString(KEY_USER_IDENTIFIER, cv.getAsString("id"))
			.putString(KEY_USER_NAME, cv.getAsString("name"))
			.putLong(KEY_USER_ID, cv.getAsLong("user_id"))
			.putInt(KEY_USER_GENDER, cv.getAsInteger("gender"))
			.putInt(KEY_USER_FRIENDS, cv.getAsInteger("friends_count"))
			;
		return this;
	}
	
	public Cursor getNotificationCountersCursor() {
		SharedPreferences preferences = this.preferences;
		MatrixCursor result = new MatrixCursor(NotificationCounters.Contract.COLUMNS, 1);
		Object row[] = new Object[NotificationCounters.Contract.COLUMNS.length];
		// Slot 0 carries the user id so the counters row identifies its owner; slot 10 holds the
		// notification count and slots 1 to 9 the dashboard counters.
		row[0] = preferences.getLong(KEY_USER_ID, 0);
		row[10] = preferences.getInt(KEY_COUNTER_NOTIF, 0);
		row[1] = preferences.getInt(KEY_COUNTER_1, 0);
		row[2] = preferences.getInt(KEY_COUNTER_2, 0);
		row[3] = preferences.getInt(KEY_COUNTER_3, 0);
		row[4] = preferences.getInt(KEY_COUNTER_4, 0);
		row[5] = preferences.getInt(KEY_COUNTER_5, 0);
		row[6] = preferences.getInt(KEY_COUNTER_6, 0);
		row[7] = preferences.getInt(KEY_COUNTER_7, 0);
		row[8] = preferences.getInt(KEY_COUNTER_8, 0);
		row[9] = preferences.getInt(KEY_COUNTER_9, 0);
		result.addRow(row);
		return result;
	}

	/**
	 * A partial update: only the keys present in cv are written, so others keep their stored
	 * value. For example, cv holding just notifications=3 changes only the notification count.
	 */
	public PreferencesContent putNotificationCounters(ContentValues cv) {
		SharedPreferences.Editor editor = currentEditor;
		Integer temp;
		temp = cv.getAsInteger("notifications");
		if (temp != null) {
			editor.putInt(KEY_COUNTER_NOTIF, temp);	
		}
		temp = cv.getAsInteger("dashboard_counter_1");
		if (temp != null) {
			editor.putInt(KEY_COUNTER_1, temp);	
		}
		temp = cv.getAsInteger("dashboard_counter_2");
		if (temp != null) {
			editor.putInt(KEY_COUNTER_2, temp);	
		}
		temp = cv.getAsInteger("dashboard_counter_3");
		if (temp != null) {
			editor.putInt(KEY_COUNTER_3, temp);	
		}
		temp = cv.getAsInteger("dashboard_counter_4");
		if (temp != null) {
			editor.putInt(KEY_COUNTER_4, temp);	
		}
		temp = cv.getAsInteger("dashboard_counter_5");
		if (temp != null) {
			editor.putInt(KEY_COUNTER_5, temp);	
		}
		temp = cv.getAsInteger("dashboard_counter_6");
		if (temp != null) {
			editor.putInt(KEY_COUNTER_6, temp);	
		}
		temp = cv.getAsInteger("dashboard_counter_7");
		if (temp != null) {
			editor.putInt(KEY_COUNTER_7, temp);	
		}
		temp = cv.getAsInteger("dashboard_counter_8");
		if (temp != null) {
			editor.putInt(KEY_COUNTER_8, temp);	
		}
		temp = cv.getAsInteger("dashboard_counter_9");
		if (temp != null) {
			editor.putInt(KEY_COUNTER_9, temp);	
		}
		return this;
	}
	
	/**
	 * A null array clears five slots, 0 to 4, the range getSystemTip reads. A non-null array
	 * writes tips.length slots and clears any of slots 0 to 4 beyond them. For example, two tips
	 * written after five clear slots 2 to 4.
	 */
	public PreferencesContent putSystemTip(String[] tips) {
		if (tips == null) {
			for (int i = 0; i < 5; i++) {
				currentEditor.putString(KEY_TIP_TO_SHOW + i, null);
			}
		} else {
			for (int i = 0; i < Math.max(5, tips.length); i++) {
				currentEditor.putString(KEY_TIP_TO_SHOW + i, i < tips.length ? tips[i] : null);
			}
		}
		return this;
	}
	
	/**
	 * TODO: Rethink this method. Convert to Cursor? Call from provider?
	 */
	int getNotificationsCount() {
		// Reads the committed value; writes still pending in an open edit are not visible until
		// finishEdit.
		return preferences.getInt(KEY_COUNTER_NOTIF, 0);
	}

	/**
	 * TODO: Rethink this method. Convert to Cursor? Call from provider?
	 */
	void setNotificationsCount(int count) {
		// Commits on its own editor, outside the lock and the current edit session.
		preferences.edit()
			.putInt(KEY_COUNTER_NOTIF, count)
			.commit()
			;
	}

	public Cursor getMapMode() {
		MatrixCursor result = new MatrixCursor(ONE_COLUMN, 1);
		// Yields 1 or 0 as written by setMapMode, and 0 when never set.
		result.addRow(new Object[] {
			Integer.valueOf(preferences.getInt(KEY_MAP_MODE, 0))
			});
		return result;
	}
	
	public PreferencesContent setMapMode(ContentValues cv) {
		// A missing or unconvertible map_mode gives null from getAsBoolean, and unboxing it throws
		// NullPointerException.
		boolean value = cv.getAsBoolean("map_mode");
		currentEditor.putInt(KEY_MAP_MODE, value ? 1 : 0);
		return this;
	}

	public Cursor getContactErrorMessage() {
		MatrixCursor result = new MatrixCursor(ONE_COLUMN, 1);
		String value = preferences.getString(KEY_CONTACT_ERROR_MESSAGE, null);
		// The row is always present, holding null when no message was stored.
		result.addRow(new Object[] {value});
		return result;
	}
	
	public PreferencesContent setContactErrorMessage(ContentValues cv) {
		String value = cv.getAsString("contact_error_message");
		currentEditor.putString(KEY_CONTACT_ERROR_MESSAGE, value);
		return this;
	}

	public Cursor getIdentifier() {
		MatrixCursor result = new MatrixCursor(ONE_COLUMN, 1);
		String value = preferences.getString(KEY_USER_IDENTIFIER, null);
		result.addRow(new Object[] {value});
		return result;
	}
	
	public PreferencesContent setIdentifier(ContentValues cv) {
		// Reuses the session's identifier key, so it overwrites what putSessionInfo stored under
		// the id key.
		String value = cv.getAsString("id");
		currentEditor.putString(KEY_USER_IDENTIFIER, value);
		return this;
	}

	public Cursor getSystemTip() {
		// Always five rows, one per slot 0 to 4, with null for empty slots; slots beyond 4 written
		// by putSystemTip are not read here.
		MatrixCursor result = new MatrixCursor(ONE_COLUMN, 5);
		for (int i = 0; i < 5; i++) {
			String value = preferences.getString(KEY_TIP_TO_SHOW + i, null);
			result.addRow(new Object[] {value});	
		}
		return result;
	}
	
	public Cursor getInitConstCursor() {
		MatrixCursor result = new MatrixCursor(InitConstantsData.Contract.COLUMNS, 1);
		Object[] row = new Object[InitConstantsData.Contract.COLUMNS.length];
		
		// Unset values fall back to these defaults, for example 60 for the location time and 300
		// for the location interval. The version id falls back to an empty string.
		row[0] = preferences.getLong(KEY_LOCATION_TIME, 60);
		row[1] = preferences.getLong(KEY_AUTOREFRESH_ACTION_INTERVAL, 30);
		row[2] = preferences.getLong(KEY_AUTOREFRESH_LOCATION_INTERVAL, 20);
		row[3] = preferences.getLong(KEY_PLACE_TYPE_CACHE_TIME, 0);
		row[4] = preferences.getLong(KEY_USER_AVATAR_CACHE_TIME, 0);
		row[5] = preferences.getLong(KEY_PLACE_AVATAR_CACHE_TIME, 0);
		row[6] = preferences.getLong(KEY_EVENT_PREVIEW_CACHE_TIME, 0);
		row[7] = preferences.getLong(KEY_LOCATION_INTERVAL, 300);
		row[8] = preferences.getInt(KEY_NOTIFICATION_AMOUNT, 0);
		row[9] = preferences.getInt(KEY_MAP_MINIMAL_SCALE, 19);
		row[10] = preferences.getInt(KEY_MAP_STANDART_SCALE, 17);
		row[11] = preferences.getInt(KEY_SATELLITE_MINIMAL_SCALE, 0);
		row[12] = preferences.getInt(KEY_SATELLITE_STANDART_SCALE, 0);
		row[13] = preferences.getLong(KEY_READING_SPEED, 0);
		row[14] = preferences.getLong(KEY_READING_GAP, 0);
		row[15] = preferences.getString(KEY_CONSTANTS_VERSION_ID, "");
		
		result.addRow(row);
		return result;
	}

	/**
	 * Like putSessionInfo, every numeric key must be present or unboxing throws
	 * NullPointerException. All sixteen values are replaced together.
	 */
	public PreferencesContent putInitConst(ContentValues cv) {
		currentEditor
		.putLong(KEY_LOCATION_TIME, cv.getAsLong("locationTime"))
		.putLong(KEY_AUTOREFRESH_ACTION_INTERVAL, cv.getAsLong("autorefreshActionInterval"))
		.putLong(KEY_AUTOREFRESH_LOCATION_INTERVAL, cv.getAsLong("autorefreshLocationInterval"))
		.putLong(KEY_PLACE_TYPE_CACHE_TIME, cv.getAsLong("placeTypeCacheTime"))
		.putLong(KEY_USER_AVATAR_CACHE_TIME, cv.getAsLong("userAvatarCacheTime"))
		.putLong(KEY_PLACE_AVATAR_CACHE_TIME, cv.getAsLong("placeAvatarCacheTime"))
		.putLong(KEY_EVENT_PREVIEW_CACHE_TIME, cv.getAsLong("eventPreviewCacheTime"))
		.putLong(KEY_LOCATION_INTERVAL, cv.getAsLong("locationInterval"))
		.putInt(KEY_NOTIFICATION_AMOUNT, cv.getAsInteger("notificationsAmount"))
		.putInt(KEY_MAP_MINIMAL_SCALE, cv.getAsInteger("mapMinimalScale"))
		.putInt(KEY_MAP_STANDART_SCALE, cv.getAsInteger("mapStandartScale"))
		.putInt(KEY_SATELLITE_MINIMAL_SCALE, cv.getAsInteger("satelliteMinimalScale"))
		.putInt(KEY_SATELLITE_STANDART_SCALE, cv.getAsInteger("satelliteStandartScale"))
		.putLong(KEY_READING_SPEED, cv.getAsLong("readingSpeed"))
		.putLong(KEY_READING_GAP, cv.getAsLong("readingGap"))
		.putString(KEY_CONSTANTS_VERSION_ID, cv.getAsString("constantsVersionId"))
		;
		return this;
	}

	/**
	 * This method <b>MUST</b> be invoked before any attempt to edit shared
	 * preferences.
	 */
	public PreferencesContent startEdit() {
		// Locking comes before creating the editor, so the field is never replaced while another
		// thread's session is still open.
		accessLock.lock();
		currentEditor = preferences.edit();
		return this;
	}

	/**
	 * This method <b>MUST</b> be invoked as soon as editing of this preferences
	 * had finished.
	 */
	public void finishEdit() {
		// Commit comes before the lock is released, so the next session's editor starts from the
		// saved state; clearing the field makes writes after this point fail instead of being lost
		// silently.
		currentEditor.commit();
		currentEditor = null;
		accessLock.unlock();
	}

}
