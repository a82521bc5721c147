/*
 * Runs background housekeeping requested through intents: session renewal, logout, cache cleanup
 * and notification cleanup, each chosen by the intent action in onHandleIntent. Session work is
 * delegated to the application's auth manager. The cleanup tasks use the content provider or the
 * file system. The cache and notification cleanups start their own threads and return at once,
 * whereas logout and counter cleanup finish inside onHandleIntent. Actions not listed here fall
 * back to the base service.
 */
package ru.gartador.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.stanfy.app.service.ToolsApplicationService;

import java.io.File;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.NotificationCounters;
import ru.gartador.utils.ImagesManagerContext;

/**
 * Background tasks service.
 */
public class GartadorIntentService extends ToolsApplicationService {

	/** Logging tag. */
	static final String TAG = "GartadorIntService";

	/** {@link Intent} action to renew session. */
	public static final String ACTION_RENEW_SESSION = "ru.altrgeo.SESSION_RENEW";

	/** {@link Intent} action to consider session renewal. */
	public static final String ACTION_CONSIDER_RENEW_SESSION = "ru.altrgeo.CONSIDER_SESSION_RENEW";

	/** {@link Intent} action to logout from Gartador. */
	public static final String ACTION_LOGOUT = "ru.altrgeo.LOGOUT";

	/** {@link Intent} action to cleanup old caches. */
	public static final String ACTION_CLEANUP_CONTENT = "ru.altrgeo.CLEANUP_CONTENT";

	/** {@link Intent} action to cleanup old notifications from local database. */
	public static final String ACTION_CLEANUP_NOTIFICATIONS = "ru.altrgeo.CLEANUP_NOTIFICATION";

	/** {@link Intent} action to cleanup notification counters. */
	public static final String ACTION_CLEANUP_NOTIFICATION_COUNTERS = "ru.altrgeo.CLEANUP_NOTIFICATION_COUNTERS";

	/** Logging flag. */
	static final boolean DEBUG = Constants.DEBUG_SERVICES;

	Gartador getGartador() {
		return (Gartador) getApplication();
	}

	@Override
	protected ImagesManagerContext getImagesContext() {
		return new ImagesManagerContext(this);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String action = intent.getAction();
		// Intents without an action are ignored rather than passed to the base class.
		if (action == null) return;
		if (ACTION_RENEW_SESSION.equals(action)) {
			getGartador().getAuthManager().renewSession();
		} else if (ACTION_CONSIDER_RENEW_SESSION.equals(action)) {
			getGartador().getAuthManager().considerSessionRenew();
		} else if (ACTION_LOGOUT.equals(action)) {
			logout();
		} else if (ACTION_CLEANUP_CONTENT.equals(action)) {
			cleanupOldContent();
		} else if (ACTION_CLEANUP_NOTIFICATIONS.equals(action)) {
			cleanupNotifications();
		} else if (ACTION_CLEANUP_NOTIFICATION_COUNTERS.equals(action)) {
			// A missing index extra defaults to 0, the first counter.
			cleanupNotificationCounters(intent.getIntExtra("index", 0));
		} else {
			super.onHandleIntent(intent);
		}
	}

	/** Logout from Gartador. */
	private void logout() {
		// Counters are saved and the live counters table is emptied before the auth manager's
		// logout runs.
		storeCounters();
		getGartador().getAuthManager().logout();
		// Resets the position update interval preference to its default string; commit writes
		// synchronously.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pos_update_interval", getString(R.string.updateposition_default_value)).commit();
	}

	/**
	 * Delete recursively file or directory.
	 * @param d file or directory
	 * @return <code>true</code> if deletion was successful
	 */
	private static boolean deleteRecursivly(final File d) {
		// Children are deleted depth-first. The first child that cannot be deleted stops the walk
		// and returns false, leaving the directory and later siblings in place. A null listing is
		// treated as an empty directory.
		final boolean delete;
		if (d.isDirectory()) {
			final File[] list = d.listFiles();
			if (list != null) {
				for (final File f : list) {
					final boolean ok = deleteRecursivly(f);
					if (!ok) return false;
				}
			}
			delete = d.delete();
		} else {
			delete = d.delete();
		}
		return delete;
	}

	/** Clean the cache directory and the old images cache database. */
	private void cleanupOldContent() {
		// The file handles are taken on the calling thread. If the cache directory cannot be
		// listed, the method returns early and the old image database is left untouched as well.
		final File[] list = getCacheDir().listFiles();
		final File dbFile = getDatabasePath("AKImageLoaderCacheDriverCard");
		if (list == null) return;
		new Thread("gartador-cleaner") {
			@Override
			public void run() {
				// Failures on single entries are ignored, so one stuck file does not stop the
				// rest.
				for (final File f: list) {
					if (DEBUG) Log.d(TAG, "clean cache dir " + f.getName());
					deleteRecursivly(f);
				}
				if (dbFile.exists()) {
					final boolean result = dbFile.delete();
					if (DEBUG) Log.d(TAG, "Delete old images cache: "+result);
				}
			}
		}.start();
	}

	/** Remove old notifications records from the local database. */
	private void cleanupNotifications() {
		final ContentResolver resolver = getContentResolver();
		new Thread("gartador-notifications-clean") {
			@Override
			public void run() {
				// The user id is read on the worker thread when it runs, not when the intent
				// arrived. The selection is null and the id is passed only as an argument, so how
				// it is matched is up to the provider.
				final String uid = String.valueOf(getGartador().getAuthManager().getUserId());
				resolver.delete(GartadorContentProvider.Helper.URI_NOTIFICATION, null, new String[] { uid });
				if (DEBUG) Log.d(TAG, "Cleanup done");
			}
		}.start();
	}

	/**
	 * Store notification counters. This function is used on logout. 
	 */
	private void storeCounters() {
		final ContentResolver resolver = getContentResolver();
		// Only the first row is copied, and its column 0 is taken as the user id.
		Cursor c = resolver.query(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS, null, null, null, null);
		if (c.moveToFirst()) {
			final long uid = c.getLong(0);
			final NotificationCounters counters = NotificationCounters.Contract.fromCursor(c, new NotificationCounters());
			final ContentValues cv = NotificationCounters.Contract.toContentValues(counters, new ContentValues());
			// Update-or-insert: if no persistent row with this id exists (0 rows updated), a new
			// row is inserted with the id set explicitly.
			final int result = resolver.update(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTER_PERSIST, cv, "_id=?", new String[]{String.valueOf(uid)});
			if (result <= 0) {
				cv.put("_id", uid);
				resolver.insert(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTER_PERSIST, cv);
			}
		}
		c.close();
		// The live counters are deleted whether or not a row was found.
		resolver.delete(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS, null, null);
	}

	/**
	 * Remove notification counter.
	 * @param index counter index
	 */
	private void cleanupNotificationCounters(final int index) {
		final ContentResolver resolver = getContentResolver();
		final ContentValues values = new ContentValues(NotificationCounters.Contract.COLUMNS.length);
		final NotificationCounters c = new NotificationCounters();
		// An out-of-range index, for example -1, is logged, and the update still runs with the
		// unchanged fresh object.
		try {
			c.getCounters()[index] = 0;
		} catch (final Exception e) {
			Log.w(TAG, "Possibly array index OOB, index = "+index, e);
		}
		// There is no selection, so every row in the counters table receives all columns of the
		// fresh object.
		final int rows = resolver.update(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS, NotificationCounters.Contract.toContentValues(c, values), null, null);
		if (Constants.DEBUG_SERVICES) Log.d(TAG, "cleanupNotificationCounter; button index = "+index+"; rows = "+rows);
	}
}
