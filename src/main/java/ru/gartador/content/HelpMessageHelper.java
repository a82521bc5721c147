/*
 * Shows per-user help messages one at a time, each identified by a help URL kept in the content
 * provider's help-messages table. insertHelp queues a URL for a user with a shown state of 0, or 2
 * when forced. showHelp, in a background task, picks the first URL in the state that matches the
 * current forced flag, marks it 1 and then asks the activity to show the dialog with the given id.
 * The static fields hold that URL, the forced flag and the one dialog reference. createDialog has
 * to come before loadUrl, and clean resets the URL and the dialog so isShowing returns false.
 */
package ru.gartador.content;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import ru.gartador.Constants;
import ru.gartador.widget.HelpMessageDialog;

/**
 * This helper displays help tips (help messages) for various parts of the
 * system.
 *
 * @see GartadorContentProvider
 */
public final class HelpMessageHelper {

	private static final String TAG = "HelpMessageHr";
	private static final boolean DEBUG = Constants.DEBUG_UTILS;
	
	/** Select the only one value. */
	private static final String [] ONE = {"1"};
	/**
	 * Projection of the single column that showHelp reads back as the URL to display.
	 */
	private static final String [] MESSAGE = {"help_url"};
	
	/**
	 * Set in onPostExecute after a message is picked, and read by loadUrl when the dialog loads
	 * its content.
	 */
	private static String currentHelpUrl = null;
	/**
	 * When true, showHelp ignores the user's show_help setting and picks rows with shown=2 instead
	 * of 0. Only insertHelp sets it, and it keeps its value until the next insertHelp with a
	 * non-null URL.
	 */
	private static boolean forced = false;
	
	private static HelpMessageDialog helpMessageDialog = null;
	
	private HelpMessageHelper() {
		//utility class
	}
	
	/**
	 * Normal method of showing of message. If the user has help messages that
	 * were not shown yet, it displays the next one and marks it as shown.
	 */
	public static void showHelp(final Activity  activity, final int id, final long userId) {
		// No new lookup starts while the dialog is on screen, so the visible message is not
		// replaced mid-display.
		if (!isShowing()) {
			new AsyncTask<String, Integer, String>() {
				
				@Override
				protected String doInBackground(String... params) {
					ContentResolver resolver = activity.getContentResolver();
					// if required by system or user setting, stop showing message
					final boolean forcedNow = isForced();
					// The current user's row must have show_help non-zero; no such row means help
					// is turned off (for example after stopHelp), and the task yields null without
					// touching the table.
					if (!forcedNow) {
						Cursor stopShowCursor = resolver.query(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, 
								ONE, "show_help<>0", null, null);
						try {
							if (!stopShowCursor.moveToFirst()) {
								return null;
							}
						} finally {
							stopShowCursor.close();
						}
					}
					// The states as this class writes them: 0 is queued normally, 2 is queued by a
					// forced insert, and 1 is already shown.
					int shown = (forcedNow ? 2 : 0);
					String condition = "user_id=" + userId + " AND shown=" + shown;
					
					String result = null;
					Cursor helpMessageCursor = resolver.query(
							GartadorContentProvider.Helper.URI_HELP_MESSAGES, 
							MESSAGE, condition, null, null);
					
					// Only the first matching row is used, in whatever order the provider returns
					// them.
					if (helpMessageCursor.moveToFirst()) {
						result = helpMessageCursor.getString(0);
					}
					helpMessageCursor.close();
					
					// Setting shown to 1 takes the message out of both the 0 and the 2 pools, so a
					// later call moves on to the next one. The URL is passed as a bound argument,
					// while the long userId is concatenated into the selection.
					if (result != null) {
						ContentValues values = new ContentValues(1);
						values.put("shown", 1);
						String where = "user_id=" + userId + " AND help_url=?";
						resolver.update(
								GartadorContentProvider.Helper.URI_HELP_MESSAGES, 
								values, where, new String[] {result});
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(String result) {
					if (result == null) {
						if (DEBUG) Log.i(TAG, "Help message URL is NULL.");
					} else {
						setCurrentHelpUrl(result);
						// The URL is saved before showDialog so the dialog created or shown for
						// this id can load it through loadUrl.
						activity.showDialog(id);
					}
				}
				
			}.execute();
		}
	}
	
	/**
	 * Stops showing help dialogs. 
	 */
	public static void stopHelp(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ContentResolver resolver = context.getContentResolver();
				ContentValues values = new ContentValues(1);
				values.put("show_help", 0);
				// With a null selection, every row the provider serves at the current-user URI
				// gets show_help=0.
				resolver.update(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, values, null, null);
				return null;
			}
			protected void onPostExecute(Void result) {
				// Clears the saved URL once the setting is written, so loadUrl has nothing stale
				// to load.
				setCurrentHelpUrl(null);
			};
		}.execute();
	}

	/**
	 * Insert into DB new record regarding help message. 
	 */
	public static void insertHelp(final Context context, String helpUrl, final long userId, 
			final boolean forced, final boolean show) {

		// Runs on the caller's thread: the count query and the write both happen here, with no
		// background task.
		ContentResolver resolver = context.getContentResolver();
		
		if (helpUrl != null) {
			String where = "user_id=" + userId + " AND help_url=?";
			String [] selectionArgs = new String [] {helpUrl};
			Cursor helpMessageCursor = resolver.query(GartadorContentProvider.Helper.URI_HELP_MESSAGES,
					new String[] {"count(*)"},
					where,
					selectionArgs,
					null
					);
			
			int result = 0;
			if (helpMessageCursor.moveToFirst()) {
				result = helpMessageCursor.getInt(0);
			}
			helpMessageCursor.close();
			
			// The global flag is set for any non-null URL, before and regardless of whether a row
			// is written.
			HelpMessageHelper.setForced(forced);
			
			// the update operation is valid regardless of show flag
			if (result > 0) {
				// An existing row changes only when forced; in this branch the value is always 2,
				// so a message already marked 1 can be shown again in forced mode. A non-forced
				// call leaves an existing row as it is.
				if (forced) {
					ContentValues values = new ContentValues();
					values.put("shown", forced ? 2 : 0);
					resolver.update(GartadorContentProvider.Helper.URI_HELP_MESSAGES, values, where, selectionArgs);
				}
			} else {
				// A new row is written if either flag is set. For example, show=false and
				// forced=false with no existing row inserts nothing.
				if (show || forced) {
					ContentValues values = new ContentValues();
					values.put("shown", forced ? 2 : 0);
					values.put("help_url", helpUrl);
					values.put("user_id", userId);
					resolver.insert(GartadorContentProvider.Helper.URI_HELP_MESSAGES, values);
				}
			}
		}
		
	}
	
	public static String getCurrentHelpUrl() {
		return currentHelpUrl;
	}
	
	private static synchronized void setCurrentHelpUrl(String value) {
		currentHelpUrl = value;
	}
	
	public static synchronized boolean isForced() {
		return forced;
	}

	public static synchronized void setForced(boolean value) {
		HelpMessageHelper.forced = value;
	}
	
	public static HelpMessageDialog createDialog(Context context) {
		helpMessageDialog = new HelpMessageDialog(context);
		return helpMessageDialog;
	}
	
	public static void loadUrl() {
		// call to this method should be done only if HelpDialog is already created
		helpMessageDialog.loadUrl(HelpMessageHelper.getCurrentHelpUrl());
	}
	
	public static boolean isShowing() {
		return helpMessageDialog != null && helpMessageDialog.isShowing();
	}	

	
	/**
	 * After this, isShowing is false and loadUrl would fail until createDialog runs again.
	 */
	public static void clean() {
		setCurrentHelpUrl(null);
		helpMessageDialog = null;
	}
	
}
