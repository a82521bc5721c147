/*
 * Holds one help message for a user together with its shown state, and its nested Contract maps it
 * to and from rows of an SQLite table. fromCursor and toContentValues fill the object or
 * ContentValues passed in and return it, so callers may reuse one instance across rows.
 */
package ru.gartador.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class HelpMessage implements Serializable {
	private static final long serialVersionUID = 4397551257943514620L;

	/**
	 * -1 marks a user id not yet set; shown starts as STATE_NOT_SHOWN.
	 */
	private long userId = -1;
	private String helpMessage = null;
	private int shown = Contract.STATE_NOT_SHOWN;

	/**
	 * @return the userId
	 */
	public long getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * @return the helpMessage
	 */
	public String getHelpMessage() {
		return helpMessage;
	}

	/**
	 * @param helpMessage
	 *            the helpMessage to set
	 */
	public void setHelpMessage(String helpMessage) {
		this.helpMessage = helpMessage;
	}

	public int getShown() {
		return shown;
	}

	public void setShown(int shown) {
		this.shown = shown;
	}

	@SuppressWarnings("javadoc")
	public static final class Contract {
		public static final String TABLE_NAME = "help_messages";
		
		public static final String COLUMN_USER = "user_id";
		/**
		 * The message text is stored in the column named help_url.
		 */
		public static final String COLUMN_MESSAGE = "help_url";
		public static final String COLUMN_SHOWN = "shown";

		/**
		 * IF NOT EXISTS lets this run on every open without failing on an existing table; there is
		 * no key or constraint, so duplicate user rows are allowed.
		 */
		public static final String QUERY_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( "
				+ COLUMN_USER		+ " UNSIGNED BIG INT, "
				+ COLUMN_MESSAGE	+ " TEXT, "
				+ COLUMN_SHOWN		+ " INT)";
		
		public static final String[] COLUMNS = new String[] {
			COLUMN_USER, COLUMN_MESSAGE, COLUMN_SHOWN
		};
		
		/**
		 * These indexes follow the order of COLUMNS, so a cursor passed to fromCursor must be
		 * queried with that projection.
		 */
		public static final int USER = 0;
		public static final int MESSAGE = 1;
		public static final int SHOWN = 2;
		
		public static final int STATE_NOT_SHOWN = 0;
		public static final int STATE_SHOWN = 1;
		public static final int STATE_FORCED = 2;
		
		private Contract() {

		}
		
		public static HelpMessage fromCursor(Cursor cursor, HelpMessage message) {
			message.userId = cursor.getLong(USER);
			message.helpMessage = cursor.getString(MESSAGE);
			message.shown = cursor.getInt(SHOWN);
			return message;
		}
		
		public static ContentValues toContentValues(HelpMessage message, ContentValues values) {
			values.put(COLUMN_USER, message.getUserId());
			values.put(COLUMN_MESSAGE, message.getHelpMessage());
			values.put(COLUMN_SHOWN, message.getShown());
			return values;
		}
	}

}
