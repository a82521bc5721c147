/*
 * Holds the init pack's tunable values (intervals, cache times, map and satellite scales, reading
 * speed and gap, and a version id) and moves them between a content-provider row and Java fields.
 * query reads the first row of the init-constants URI through Contract.fromCursor, which fills an
 * instance by column position. Contract.toContentValues writes the same values back, keyed by
 * column name. Contract's index constants and its COLUMNS array list the columns in one order, and
 * both directions depend on that order. The reset flag takes part in neither direction.
 */
package ru.gartador.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import ru.gartador.content.GartadorContentProvider;

public class InitConstantsData implements Serializable {

	private static final long serialVersionUID = 1111402143012079542L;

	/**
	 * Used only by toString, to put each field on its own line.
	 */
	private static final String DELIMITER = "\n";

	/**
	 * Fields with initializers keep these values until a setter or fromCursor overwrites them. The
	 * other ints start at 0, constantsVersionId at null and resetAll at false. InitPackData keeps
	 * these defaults when the provider returns no constants row.
	 */
	private int locationTime = 60;
	private int autorefreshActionInterval = 30;
	private int autorefreshLocationInterval = 20;
	private int placeTypeCacheTime;
	private int userAvatarCacheTime;
	private int placeAvatarCacheTime;
	private int eventPreviewCacheTime;
	/**
	 * Declared long, but setLocationInterval and fromCursor both supply an int, so through this
	 * class it never holds a value outside the int range.
	 */
	private long locationInterval = 300;
	private int notificationsAmount;
	private int mapMinimalScale = 19;
	private int mapStandartScale = 17;
	private int satelliteMinimalScale;
	private int satelliteStandartScale;
	private int readingSpeed;
	private int readingGap;
	private String constantsVersionId;
	/**
	 * Only setResetAll changes this. fromCursor leaves it untouched and toContentValues does not
	 * store it, so a round trip through the provider loses it.
	 */
	private boolean resetAll;

	public InitConstantsData() {
	}

	public int getLocationTime() {
		return this.locationTime;
	}

	public int getAutorefreshActionInterval() {
		return this.autorefreshActionInterval;
	}

	public int getAutorefreshLocationInterval() {
		return this.autorefreshLocationInterval;
	}

	public int getPlaceTypeCacheTime() {
		return this.placeTypeCacheTime;
	}

	public int getUserAvatarCacheTime() {
		return this.userAvatarCacheTime;
	}

	public int getPlaceAvatarCacheTime() {
		return this.placeAvatarCacheTime;
	}

	public int getEventPreviewCacheTime() {
		return this.eventPreviewCacheTime;
	}

	public long getLocationInterval() {
		return this.locationInterval;
	}

	public int getNotificationsAmount() {
		return this.notificationsAmount;
	}

	public int getMapMinimalScale() {
		return this.mapMinimalScale;
	}

	public int getMapStandartScale() {
		return this.mapStandartScale;
	}

	public int getSatelliteMinimalScale() {
		return this.satelliteMinimalScale;
	}

	public int getSatelliteStandartScale() {
		return this.satelliteStandartScale;
	}

	public int getReadingSpeed() {
		return this.readingSpeed;
	}

	public int getReadingGap() {
		return this.readingGap;
	}

	public String getConstantsVersionId() {
		return this.constantsVersionId;
	}

	public boolean isResetAll() {
		return this.resetAll;
	}

	public void setLocationTime(final int locationTime) {
		this.locationTime = locationTime;
	}

	public void setAutorefreshActionInterval(final int autorefreshActionInterval) {
		this.autorefreshActionInterval = autorefreshActionInterval;
	}

	public void setAutorefreshLocationInterval(
			final int autorefreshLocationInterval) {
		this.autorefreshLocationInterval = autorefreshLocationInterval;
	}

	public void setPlaceTypeCacheTime(final int placeTypeCacheTime) {
		this.placeTypeCacheTime = placeTypeCacheTime;
	}

	public void setUserAvatarCacheTime(final int userAvatarCacheTime) {
		this.userAvatarCacheTime = userAvatarCacheTime;
	}

	public void setPlaceAvatarCacheTime(final int placeAvatarCacheTime) {
		this.placeAvatarCacheTime = placeAvatarCacheTime;
	}

	public void setEventPreviewCacheTime(final int eventPreviewCacheTime) {
		this.eventPreviewCacheTime = eventPreviewCacheTime;
	}

	/**
	 * The int argument widens to the long field.
	 */
	public void setLocationInterval(final int locationInterval) {
		this.locationInterval = locationInterval;
	}

	public void setNotificationsAmount(final int notificationsAmount) {
		this.notificationsAmount = notificationsAmount;
	}

	public void setMapMinimalScale(final int mapMinimalScale) {
		this.mapMinimalScale = mapMinimalScale;
	}

	public void setMapStandartScale(final int mapStandartScale) {
		this.mapStandartScale = mapStandartScale;
	}

	public void setSatelliteMinimalScale(final int satelliteMinimalScale) {
		this.satelliteMinimalScale = satelliteMinimalScale;
	}

	public void setSatelliteStandartScale(final int satelliteStandartScale) {
		this.satelliteStandartScale = satelliteStandartScale;
	}

	public void setReadingSpeed(final int readingSpeed) {
		this.readingSpeed = readingSpeed;
	}

	public void setReadingGap(final int readingGap) {
		this.readingGap = readingGap;
	}

	public void setConstantsVersionId(final String constantsVersionId) {
		this.constantsVersionId = constantsVersionId;
	}

	public void setResetAll(final boolean resetFlag) {
		this.resetAll = resetFlag;
	}

	/**
	 * Returns a new instance filled from the first row only. On an empty cursor moveToFirst is
	 * false and the result is null. No projection is passed, so the provider decides the column
	 * order, and that order must match Contract's index constants. The finally block closes the
	 * cursor even if reading a column throws.
	 */
	public static InitConstantsData query(final Context context) {
		final ContentResolver resolver = context.getContentResolver();
		final Cursor c = resolver.query(
				GartadorContentProvider.Helper.URI_INIT_CONSTANTS, null, null,
				null, null);
		InitConstantsData data = null;
		try {
			if (c.moveToFirst()) {
				data = Contract.fromCursor(c, new InitConstantsData());
			}
		} finally {
			c.close();
		}
		return data;
	}

	@Override
	public String toString() {
		// Builds a multi-line dump: a header, one "Label: value" line per field joined by
		// DELIMITER, and a dashed footer. A null version id prints as "null", and the reset flag
		// is included even though the provider never stores it.
		final String result = new String(
				"-=* Init pack constants *=-" + DELIMITER + "Location time: "
						+ this.locationTime + DELIMITER
						+ "Autorefresh action interval: "
						+ this.autorefreshActionInterval + DELIMITER
						+ "Autorefresh location interval: "
						+ this.autorefreshLocationInterval + DELIMITER
						+ "Place type cache time: " + this.placeTypeCacheTime
						+ DELIMITER + "User avatar cache time: "
						+ this.userAvatarCacheTime + DELIMITER
						+ "Place avatar cache time: "
						+ this.placeAvatarCacheTime + DELIMITER
						+ "Event preview cache time: "
						+ this.eventPreviewCacheTime + DELIMITER
						+ "Location interval: " + this.locationInterval
						+ DELIMITER + "Notifications amount: "
						+ this.notificationsAmount + DELIMITER
						+ "Map minimal scale: " + this.mapMinimalScale
						+ DELIMITER + "Map standart scale: "
						+ this.mapStandartScale + DELIMITER
						+ "Satellite minimal scale: "
						+ this.satelliteMinimalScale + DELIMITER
						+ "Satellite standart scale: "
						+ this.satelliteStandartScale + DELIMITER
						+ "Reading speed: " + this.readingSpeed + DELIMITER
						+ "Reading gap: " + this.readingGap + DELIMITER
						+ "Version id: " + this.constantsVersionId + DELIMITER
						+ "Reset all: " + this.resetAll + DELIMITER +
						"------------------------------");
		return result;
	}

	/**
	 * Maps between InitConstantsData and provider storage. The int constants give column positions
	 * for reading a Cursor, and the String constants give column names for writing ContentValues.
	 * The private constructor keeps it from being instantiated.
	 */
	public static final class Contract {

		private Contract() {
		}

		/**
		 * Zero-based column positions read by fromCursor. Each equals the position of the matching
		 * name in COLUMNS; for example READING_GAP is 14 and COLUMNS[14] is "readingGap".
		 * Reordering one list without the other makes fields read the wrong column.
		 */
		public static final int LOCATION_TIME = 0;
		public static final int AUTOREFRESH_ACTION_INTERVAL = 1;
		public static final int AUTOREFRESH_LOCATION_INTERVAL = 2;
		public static final int PLACE_TYPE_CACHE_TIME = 3;
		public static final int USER_AVATAR_CACHE_TIME = 4;
		public static final int PLACE_AVATAR_CACHE_TIME = 5;
		public static final int EVENT_PREVIEW_CACHE_TIME = 6;
		public static final int LOCATION_INTERVAL = 7;
		public static final int NOTIFICATION_AMOUNT = 8;
		public static final int MAP_MINIMAL_SCALE = 9;
		public static final int MAP_STANDART_SCALE = 10;
		public static final int SATELLITE_MINIMAL_SCALE = 11;
		public static final int SATELLITE_STANDART_SCALE = 12;
		public static final int READING_SPEED = 13;
		public static final int READING_GAP = 14;
		public static final int CONSTANTS_VERSION_ID = 15;

		/**
		 * Copies the cursor's current row into the given instance and returns that same instance,
		 * so callers can pass a fresh object inline. The cursor must already be positioned on a
		 * row. resetAll is not touched, so a reused instance keeps its earlier flag.
		 */
		public static final InitConstantsData fromCursor(final Cursor cursor,
				InitConstantsData data) {
			data.setLocationTime(cursor.getInt(LOCATION_TIME));
			data.setAutorefreshActionInterval(cursor
					.getInt(AUTOREFRESH_ACTION_INTERVAL));
			data.setAutorefreshLocationInterval(cursor
					.getInt(AUTOREFRESH_LOCATION_INTERVAL));
			data.setPlaceTypeCacheTime(cursor.getInt(PLACE_TYPE_CACHE_TIME));
			data.setUserAvatarCacheTime(cursor.getInt(USER_AVATAR_CACHE_TIME));
			data.setPlaceAvatarCacheTime(cursor
					.getInt(PLACE_AVATAR_CACHE_TIME));
			data.setEventPreviewCacheTime(cursor
					.getInt(EVENT_PREVIEW_CACHE_TIME));
			// Read with getInt even though the target field is long.
			data.setLocationInterval(cursor.getInt(LOCATION_INTERVAL));
			data.setNotificationsAmount(cursor.getInt(NOTIFICATION_AMOUNT));
			data.setMapMinimalScale(cursor.getInt(MAP_MINIMAL_SCALE));
			data.setMapStandartScale(cursor.getInt(MAP_STANDART_SCALE));
			data.setSatelliteMinimalScale(cursor
					.getInt(SATELLITE_MINIMAL_SCALE));
			data.setSatelliteStandartScale(cursor
					.getInt(SATELLITE_STANDART_SCALE));
			data.setReadingSpeed(cursor.getInt(READING_SPEED));
			data.setReadingGap(cursor.getInt(READING_GAP));
			// The version id is the only column read as text.
			data.setConstantsVersionId(cursor.getString(CONSTANTS_VERSION_ID));
			return data;
		}

		/**
		 * Puts every field except resetAll into the given ContentValues under the COLUMN_ names
		 * and returns the same object. Keys already present with these names are replaced, and
		 * other keys are left as they are.
		 */
		public static final ContentValues toContentValues(
				final InitConstantsData data, final ContentValues cv) {
			cv.put(COLUMN_LOCATION_TIME, data.locationTime);
			cv.put(COLUMN_AUTOREFRESH_ACTION_INTERVAL,
					data.autorefreshActionInterval);
			cv.put(COLUMN_AUTOREFRESH_LOCATION_INTERVAL,
					data.autorefreshLocationInterval);
			cv.put(COLUMN_PLACE_TYPE_CACHE_TIME, data.placeTypeCacheTime);
			cv.put(COLUMN_USER_AVATAR_CACHE_TIME, data.userAvatarCacheTime);
			cv.put(COLUMN_PLACE_AVATAR_CACHE_TIME, data.placeAvatarCacheTime);
			cv.put(COLUMN_EVENT_PREVIEW_CACHE_TIME, data.eventPreviewCacheTime);
			// The long field goes in through the long overload of put, so the stored value keeps
			// its long type.
			cv.put(COLUMN_LOCATION_INTERVAL, data.locationInterval);
			cv.put(COLUMN_NOTIFICATION_AMOUNT, data.notificationsAmount);
			cv.put(COLUMN_MAP_MINIMAL_SCALE, data.mapMinimalScale);
			cv.put(COLUMN_MAP_STANDART_SCALE, data.mapStandartScale);
			cv.put(COLUMN_SATELLITE_MINIMAL_SCALE, data.satelliteMinimalScale);
			cv.put(COLUMN_SATELLITE_STANDART_SCALE, data.satelliteStandartScale);
			cv.put(COLUMN_READING_SPEED, data.readingSpeed);
			cv.put(COLUMN_READING_GAP, data.readingGap);
			cv.put(COLUMN_CONSTANTS_VERSION_ID, data.constantsVersionId);
			return cv;
		}

		/**
		 * Column names used as ContentValues keys. Each one spells the same as its field, except
		 * that NOTIFICATION_AMOUNT maps to "notificationsAmount".
		 */
		public static final String COLUMN_LOCATION_TIME = "locationTime";
		public static final String COLUMN_AUTOREFRESH_ACTION_INTERVAL = "autorefreshActionInterval";
		public static final String COLUMN_AUTOREFRESH_LOCATION_INTERVAL = "autorefreshLocationInterval";
		public static final String COLUMN_PLACE_TYPE_CACHE_TIME = "placeTypeCacheTime";
		public static final String COLUMN_USER_AVATAR_CACHE_TIME = "userAvatarCacheTime";
		public static final String COLUMN_PLACE_AVATAR_CACHE_TIME = "placeAvatarCacheTime";
		public static final String COLUMN_EVENT_PREVIEW_CACHE_TIME = "eventPreviewCacheTime";
		public static final String COLUMN_LOCATION_INTERVAL = "locationInterval";
		public static final String COLUMN_NOTIFICATION_AMOUNT = "notificationsAmount";
		public static final String COLUMN_MAP_MINIMAL_SCALE = "mapMinimalScale";
		public static final String COLUMN_MAP_STANDART_SCALE = "mapStandartScale";
		public static final String COLUMN_SATELLITE_MINIMAL_SCALE = "satelliteMinimalScale";
		public static final String COLUMN_SATELLITE_STANDART_SCALE = "satelliteStandartScale";
		public static final String COLUMN_READING_SPEED = "readingSpeed";
		public static final String COLUMN_READING_GAP = "readingGap";
		public static final String COLUMN_CONSTANTS_VERSION_ID = "constantsVersionId";

		/**
		 * All sixteen names, in the same order as the index constants above, so COLUMNS[i] names
		 * the column that fromCursor reads at position i.
		 */
		public static final String[] COLUMNS = new String[] {
				COLUMN_LOCATION_TIME, COLUMN_AUTOREFRESH_ACTION_INTERVAL,
				COLUMN_AUTOREFRESH_LOCATION_INTERVAL,
				COLUMN_PLACE_TYPE_CACHE_TIME, COLUMN_USER_AVATAR_CACHE_TIME,
				COLUMN_PLACE_AVATAR_CACHE_TIME, COLUMN_EVENT_PREVIEW_CACHE_TIME,
				COLUMN_LOCATION_INTERVAL, COLUMN_NOTIFICATION_AMOUNT,
				COLUMN_MAP_MINIMAL_SCALE, COLUMN_MAP_STANDART_SCALE,
				COLUMN_SATELLITE_MINIMAL_SCALE, COLUMN_SATELLITE_STANDART_SCALE,
				COLUMN_READING_SPEED, COLUMN_READING_GAP, COLUMN_CONSTANTS_VERSION_ID };
	}
}
