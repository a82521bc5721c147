/*
 * Combines a dashboard and a constants set into the init pack and loads it from the content
 * provider. prepareInitPack starts from built-in defaults, then replaces the dashboard with the
 * rows stored for the device language and the constants with the stored constants row. Wherever a
 * query yields no rows, the defaults are kept. Any exception is logged, and whatever had been
 * built by then is returned.
 */
package ru.gartador.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;
import java.util.Locale;

import ru.gartador.Constants;
import ru.gartador.content.GartadorContentProvider;

public class InitPackData implements Serializable {

	public static final String TAG = "InitPackData";
	/**
	 * This flag also gates logging in InitDashboardData.
	 */
	public static final boolean DEBUG = Constants.DEBUG_API;

	private static final long serialVersionUID = -9143075639286365421L;

	private InitDashboardData dashboard;
	private InitConstantsData constants;

	/**
	 * Leaves both parts null; the Context constructor fills them with defaults instead.
	 */
	public InitPackData() {
	}

	public InitPackData(final Context context) {
		this.dashboard = new InitDashboardData(context);
		this.constants = new InitConstantsData();
	}

	public InitDashboardData getDashboard() {
		return this.dashboard;
	}

	public InitConstantsData getConstants() {
		return this.constants;
	}

	public void setDashboard(final InitDashboardData dashboard) {
		this.dashboard = dashboard;
	}

	public void setConstants(final InitConstantsData constants) {
		this.constants = constants;
	}

	/**
	 * Lower-cased language code of the default locale, for example "ru" under a Russian locale. It
	 * serves as the lang filter of the dashboard query.
	 */
	public final static String getLocale() {
		return Locale.getDefault().getLanguage().toLowerCase();
	}

	public final static InitPackData prepareInitPack(final Context context) {
		if (DEBUG) {
			Log.i(TAG, "Prepearing dashboard.");
		}
		InitPackData result = new InitPackData(context);
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(
					GartadorContentProvider.Helper.URI_INIT_DASHBOARD, null,
					"lang=?", new String[] { getLocale() }, null);
			// Rows with head 0 become dashboard buttons, a row with head 1 replaces the head
			// button, and any other value is skipped. If several rows have head 1, the last one
			// read wins.
			if (cursor != null && cursor.moveToFirst()) {
				InitButtonData temp;
				InitDashboardData dashboard = new InitDashboardData();
				while (!cursor.isAfterLast()) {
					temp = InitButtonData.Contract.fromCursor(cursor,
							new InitButtonData());
					if (temp.getHead() == 0) {
						dashboard.addDashboardButton(temp);
					} else if (1 == temp.getHead()) {
						dashboard.setHeadButton(temp);
					}
					cursor.moveToNext();
				}
				result.setDashboard(dashboard);
			} else {
				// No stored rows for this language, so a fresh built-in dashboard is used.
				result.setDashboard(new InitDashboardData(context));
			}
			// The first cursor is closed here because the variable is reassigned to the constants
			// query next.
			if (cursor != null) {
				cursor.close();
			}
			cursor = resolver.query(
					GartadorContentProvider.Helper.URI_INIT_CONSTANTS, null,
					null, null, null);
			// Without a constants row, the defaults from the constructor stay in place.
			if (cursor != null && cursor.moveToFirst()) {
				InitConstantsData constants = InitConstantsData.Contract
						.fromCursor(cursor, new InitConstantsData());
				result.setConstants(constants);
			}
		} catch (Exception e) {
			// The exception is logged and not rethrown, so the caller gets defaults or a partly
			// loaded pack, never an exception.
			Log.e(TAG,
					"Error occurred while retrieving InitPack from file system. Using default init pack.",
					e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

}
