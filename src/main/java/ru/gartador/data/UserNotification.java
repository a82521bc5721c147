/*
 * Holds one user notification (type, text, image URL, create and expire dates, links, unread flag
 * and owner id) and maps it to and from a row of the notification table through the nested
 * Contract. toContentValues stores dates as whole seconds, with 0 for a missing date, and stores
 * links as a Java-serialized blob made by packLinks. fromCursor reads the row back by fixed column
 * positions that follow the order of COLUMNS, turns 0 back into null and decodes links only on
 * request. The hideToast flag has no column, so it is never stored.
 */
package ru.gartador.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import ru.gartador.utils.AppUtils;

public class UserNotification extends UniqueObject {
	private static final long serialVersionUID = 2577835692328089182L;

	/**
	 * Returns true only for 1; any other stored value, such as 0, 2 or -1, reads as false.
	 */
	public static boolean convertBoolToInt(int val) {
		return val == 1 ? true : false;
	}

	public static final String TIP_PREF_KEY = "tip_to_show";
	public static final int MAX_TIP_AMOUNT = 5;
	
	/**
	 * Values kept in the type field and in the type column.
	 */
	public static final int TYPE_NOTIFICATION = 0;
	public static final int TYPE_HINT = 1;
	public static final int TYPE_PUSH = 2;
	
	int type;
	String text;
	String imageUrl;
	Date createTime;
	Date expireTime;
	ArrayList<TargetableData> links;
	/**
	 * A new notification starts unread until setUnread(false) is called.
	 */
	boolean unread=true;
	long userId; 
	/**
	 * This flag is not written by toContentValues, and fromCursor leaves it as it was on the item
	 * passed in.
	 */
	boolean hideToast=false;
	
	public static final class Contract {
		private Contract() {}
		
		public static final String TABLE_NAME = "notification";
		
		public static final String COLUMN_ID = BaseColumns._ID;
		public static final String COLUMN_TYPE = "type";
		public static final String COLUMN_TEXT = "text";
		public static final String COLUMN_IMAGE = "image";
		public static final String COLUMN_CREATE_DATE = "cdate";
		public static final String COLUMN_EXPIRE_DATE = "edate";
		public static final String COLUMN_LINKS = "links";
		public static final String COLUMN_UNREAD = "unread";
		public static final String COLUMN_USER_ID = "uid";
		
		/**
		 * The order of this array defines the positional indexes below, so the array and the
		 * indexes must change together.
		 */
		public static final String[] COLUMNS = new String[] { COLUMN_ID, COLUMN_TYPE, COLUMN_TEXT, COLUMN_IMAGE, COLUMN_CREATE_DATE, COLUMN_EXPIRE_DATE, COLUMN_LINKS, COLUMN_UNREAD, COLUMN_USER_ID};
		
		/**
		 * Valid only for a cursor whose projection is COLUMNS in this order.
		 */
		public static final int ID = 0;
		public static final int TYPE = 1;
		public static final int TEXT = 2;
		public static final int IMAGE = 3;
		public static final int CREATE_DATE = 4;
		public static final int EXPIRE_DATE = 5;
		public static final int LINKS = 6;
		public static final int UNREAD = 7;
		public static final int USER_ID = 8;
		
		public static final String SQL_CREATE;
		
		static {
			// Only these columns get an explicit SQL type; the remaining columns are passed to
			// createTableSQL without an entry.
			TreeMap<String, String> types = new TreeMap<String, String>();
			types.put(COLUMN_TYPE, "INTEGER");
			types.put(COLUMN_UNREAD, "INTEGER");
			types.put(COLUMN_CREATE_DATE, "INTEGER");
			types.put(COLUMN_EXPIRE_DATE, "INTEGER");
			types.put(COLUMN_LINKS, "BLOB");
			
			SQL_CREATE = AppUtils.createTableSQL(TABLE_NAME, COLUMN_ID, COLUMNS, types);
		}
		
		public static ContentValues toContentValues(UserNotification item, ContentValues cv) {
			
			// An id of Long.MIN_VALUE marks an item without an id yet, so the id column is left
			// out of the values.
			if(item.id != Long.MIN_VALUE)
				cv.put(COLUMN_ID, item.id);
			
			cv.put(COLUMN_TYPE, item.type);
			cv.put(COLUMN_IMAGE, item.imageUrl);
			// Milliseconds become whole seconds, so 1500000000999 ms is stored as 1500000000 and
			// the last 999 ms are lost; a null date is stored as 0.
			cv.put(COLUMN_CREATE_DATE, item.createTime != null ? item.createTime.getTime()/1000 : 0);
			cv.put(COLUMN_EXPIRE_DATE, item.expireTime != null ? item.expireTime.getTime()/1000 : 0);
			cv.put(COLUMN_TEXT, item.text);
			// The value is read back through convertBoolToInt, which treats only 1 as true.
			cv.put(COLUMN_UNREAD, item.unread);
			// packLinks returns null for a null or empty list or a failed serialization, and in
			// each of these cases the column holds NULL.
			cv.put(COLUMN_LINKS, packLinks(item));
			cv.put(COLUMN_USER_ID, item.userId);
			
			return cv;
		}
		
		/**
		 * Fills the given item in place and returns it, so the cursor must already be on a row.
		 * When isLinks is false, item.links keeps its previous value.
		 */
		public static UserNotification fromCursor(Cursor cursor, UserNotification item, boolean isLinks) {
		
			item.id = cursor.getLong(ID);
			
			long createTime = cursor.getLong(CREATE_DATE);
			// Seconds are multiplied back to milliseconds, and 0 becomes null, so a date at the
			// epoch itself reads back as missing.
			item.createTime = 0 == createTime ? null : new Date(createTime * 1000);
			long expireTime = cursor.getLong(EXPIRE_DATE);
			item.expireTime = 0 == expireTime ? null : new Date(expireTime  * 1000);
			
			item.imageUrl = cursor.getString(IMAGE);
			item.text = cursor.getString(TEXT);
			item.type = cursor.getInt(TYPE);
			
			if (isLinks)
				item.links = getLinks(cursor);
			
			item.unread = convertBoolToInt(cursor.getInt(UNREAD));
			item.userId = cursor.getLong(USER_ID);
			
			return item;
		}

		public static ArrayList<TargetableData> getLinks(Cursor cursor) {
			// Returns null when the blob is NULL, empty or cannot be decoded.
			return UserNotification.unpackLinks(cursor.getBlob(LINKS));
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public ArrayList<TargetableData> getLinks() {
		return links;
	}

	public void setLinks(ArrayList<TargetableData> links) {
		this.links = links;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}
	
	static byte[] packLinks(UserNotification item) {
		// Any element that cannot be serialized throws inside the try block, and the method then
		// returns null instead of a partial blob.
		if (null != item.links && !item.links.isEmpty()) {
			final ByteArrayOutputStream result = new ByteArrayOutputStream();
			try {
				ObjectOutputStream out = new ObjectOutputStream(result);
				out.writeObject(item.links);
				// Closing flushes the object stream, so toByteArray below sees the complete data.
				out.close();
			} catch(final Exception e) { 
				return null;
			}
			return result.toByteArray();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	static ArrayList<TargetableData> unpackLinks(byte[] data) {
		if (null != data && 0 != data.length) {
			ObjectInputStream in = null;
			final ByteArrayInputStream bios = new ByteArrayInputStream(data);
			try {
				in = new ObjectInputStream(bios);
				return (ArrayList<TargetableData>)in.readObject();
			} catch(final Exception e) {
			}
		}
		return null;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setHideToast(boolean hideToast) {
		this.hideToast = hideToast;
	}

	public boolean isHideToast() {
		return hideToast;
	}
}
