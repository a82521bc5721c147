/*
 * Holds one stored session and converts it to and from the provider's session row. Contract fixes
 * the column names and their positions: fromCursor reads by position, so the provider's cursor
 * must list columns in COLUMNS order, while toContentValues writes by name. query reads the first
 * row into a new instance, and shouldRenew tells the renewal path when the key is past half of its
 * lifetime.
 */
package ru.gartador.service.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import ru.gartador.Constants;
import ru.gartador.content.GartadorContentProvider;

/**
 * Holder of session information
 * 
 */
public class SessionInfo {

	/**
	 * Each index constant must equal the position of its name in COLUMNS, since fromCursor reads
	 * columns only by index.
	 */
	public static final class Contract {
		private Contract() {}

		public static final int KEY = 0;
		public static final int TIMESTAMP = 1;
		public static final int RESOLVER = 2;
		public static final int IDENTIFIER = 3;
		public static final int NAME = 4;
		public static final int AUTHORITY = 5;
		public static final int USER_ID = 6;
		public static final int GENDER = 7;
		public static final int FRIENDS = 8;

		public static final String COLUMN_KEY = "key";
		public static final String COLUMN_TIMESTAMP = "timestamp";
		public static final String COLUMN_RESOLVER = "resolver";
		public static final String COLUMN_IDENTIFIER = "id";
		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_AUTHORITY = "auth";
		public static final String COLUMN_USER_ID = "user_id";
		public static final String COLUMN_GENDER = "gender";
		public static final String COLUMN_FRIENDS = "friends_count";

		//@formatter:off
		public static final String[] COLUMNS = {
			COLUMN_KEY, 
			COLUMN_TIMESTAMP, 
			COLUMN_RESOLVER, 
			COLUMN_IDENTIFIER, 
			COLUMN_NAME, 
			COLUMN_AUTHORITY, 
			COLUMN_USER_ID,
			COLUMN_GENDER,
			COLUMN_FRIENDS,
		};
		//@formatter:on

		public static SessionInfo fromCursor(Cursor cursor, SessionInfo result) {
			// Fills the passed object in place and returns it; the cursor must already be
			// positioned on a row.
			result.key = cursor.getString(Contract.KEY);
			result.authority = cursor.getString(Contract.AUTHORITY);
			result.identifer = cursor.getString(Contract.IDENTIFIER);
			result.name = cursor.getString(Contract.NAME);
			result.resolverType = cursor.getString(Contract.RESOLVER);
			result.timestamp = cursor.getLong(Contract.TIMESTAMP);
			result.userId = cursor.getLong(Contract.USER_ID);
			result.gender = cursor.getInt(Contract.GENDER);
			result.friendsCount = cursor.getInt(Contract.FRIENDS);
			return result;
		}

		//@formatter:off
		public static ContentValues toContentValues(SessionInfo info, 
				ContentValues cv) {

			// Null strings are put as null values, so writing the empty session sets those columns
			// to null.
			cv.put(COLUMN_KEY, info.key);
			cv.put(COLUMN_AUTHORITY, info.authority);
			cv.put(COLUMN_IDENTIFIER, info.identifer);
			cv.put(COLUMN_NAME, info.name);
			cv.put(COLUMN_RESOLVER, info.resolverType);
			cv.put(COLUMN_TIMESTAMP, info.timestamp);
			cv.put(COLUMN_USER_ID, info.userId);
			cv.put(COLUMN_GENDER, info.gender);
			cv.put(COLUMN_FRIENDS, info.friendsCount);
			return cv;
		}
		//@formatter:on
	}

	/**
	 * Session key
	 */
	String key;
	/**
	 * Resolver type.
	 * 
	 * @see LoginType
	 */
	String resolverType;
	/**
	 * Authority object
	 */
	String authority;
	/**
	 * Authority server identifier
	 */
	String identifer;
	/**
	 * Authority object name
	 */
	String name;
	/**
	 * Session timestamp
	 */
	long timestamp;
	/**
	 * User object id.
	 */
	long userId;
	/**
	 * User gender, 2 = female.
	 */
	int gender;

	/**
	 * Friends count
	 */
	int friendsCount;

	/**
	 * NULL or dummy session
	 */

	public static final SessionInfo NULL_SESSION = new SessionInfo();

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return resolverType
	 */
	public String getResolverType() {
		return resolverType;
	}

	/**
	 * @param resolverType resolverType to set
	 */
	public void setResolverType(String resolverType) {
		this.resolverType = resolverType;
	}

	/**
	 * @return identifer
	 */
	public String getIdentifer() {
		return identifer;
	}

	/**
	 * @param identifer identifer to set
	 */
	public void setIdentifer(String identifer) {
		this.identifer = identifer;
	}

	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return authority
	 */
	public String getAuthority() {
		return authority;
	}

	/**
	 * @param authority authority to set
	 */
	public void setAuthority(String authority) {
		this.authority = authority;
	}

	/**
	 * @param userId userId to set
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * @return userId
	 */
	public long getUserId() {
		return userId;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getGender() {
		return gender;
	}

	public boolean isFemale() {
		// Only the value 2 counts as female; the zero from an emptied row and any other value give
		// false.
		return 2 == gender;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public void setFriendsCount(int friendsCount) {
		this.friendsCount = friendsCount;
	}

	/**
	 * Whether session has a key
	 */
	public boolean isAuthenticated() {
		return this.key != null;
	}

	public boolean shouldRenew() {
		// Renews after half the key lifetime. If SKEY_DURATION were 10 hours, a key stamped 6
		// hours ago gives 6 > 5 and renews, while one stamped 4 hours ago does not. A null key
		// never renews.
		return key != null && System.currentTimeMillis() - timestamp > (Constants.SKEY_DURATION >> 1);
	}

	@Override
	public String toString() {
		// The timestamp is shown through Date, which reads it as milliseconds since the epoch.
		return "session[" + key + ", " + new Date(timestamp) + ", " + resolverType + ":(" + identifer + "/" + authority + " - " + name
				+ "]";
	}

	public static SessionInfo query(Context context) {
		// A null projection asks the provider for its default columns, which fromCursor then reads
		// by index.
		final Cursor c = context.getContentResolver().query(GartadorContentProvider.Helper.URI_SESSION_INFO, null, null, null, null);
		// The code relies on a row existing: the result of moveToFirst is ignored and only the
		// first row is read.
		c.moveToFirst();
		// A fresh instance is filled on each call, so a caller may change the result without
		// affecting later queries.
		SessionInfo result = SessionInfo.Contract.fromCursor(c, new SessionInfo());
		c.close();
		return result;
	}
}
