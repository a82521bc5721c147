/*
 * Receives C2DM push events. A new registration id is stored in AuthManager, and the session is
 * renewed when the user is authenticated; an unregistration immediately asks for registration
 * again. A message is dropped unless the user is authenticated and the extras carry text.
 * Otherwise it may store a UserNotification row through the content provider, resolves an intent
 * from the optional target extras and posts a single status-bar notification that launches that
 * intent.
 */
package ru.gartador;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.NotificationCounters;
import ru.gartador.data.TargetType;
import ru.gartador.data.TargetableData;
import ru.gartador.data.UserNotification;
import ru.gartador.response.parser.analyze.ActivityAnalyzer;
import ru.gartador.service.auth.AuthManager;
import ru.gartador.utils.TargetLinksHelper;

public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		super(Constants.C2DM_SENDER_ID);
	}

	@Override
	public void onRegistered(Context context, String registrationId)
			throws IOException {
		AuthManager am = ((Gartador) getApplication()).getAuthManager();
		am.setC2dmRegistrationId(registrationId);
		// Only an authenticated session is renewed; before login the id is just set on
		// AuthManager.
		if (am.isAuthenticated()) {
			am.renewSession(); // Save registration id
		}
	}

	@Override
	public void onUnregistered(Context context) {
		super.onUnregistered(context);
		// Unregistering triggers a fresh registration request right away, after the base class has
		// done its own handling.
		Gartador.ensureC2DMRegistration(context);
	}

	private static final String KEY_SOUND = "sound";
	private static final String KEY_CREATE_USER_NOTIFICATION = "createun";
	/**
	 * Fixed id: every push replaces the previous status-bar notification instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 100;
	private static final String KEY_OBJECT_TYPE = "object";
	private static final String KEY_OBJECT_URL = "ourl";
	private static final String KEY_OBJECT_ID = "oid";
	private static final String KEY_TEXT = "text";
	private static final String KEY_TITLE = "title";
	private static final String KEY_TICKET = "ticket";

	private final static String TAG = "C2DM";
	private final static boolean DEBUG = Constants.DEBUG_UTILS;

	/**
	 * Returns null when the object extra is absent, when TargetType.parse gives 0, or when the
	 * object id is negative and ourl is empty. For example, object set, oid "-5" and no ourl yield
	 * null. A missing or non-numeric oid makes Long.parseLong throw NumberFormatException, which
	 * the catch absorbs.
	 */
	private static TargetableData buildTarget(Bundle extras) {
		TargetableData target = null;
		String objectType = extras.getString(KEY_OBJECT_TYPE);
		if (objectType != null) {
			target = new TargetableData();
			target.setObjectType(TargetType.parse(objectType));
			if (target.getObjectType() != 0) {
				try {
					target.setObjectId(Long.parseLong(extras
							.getString(KEY_OBJECT_ID)));
				} catch (NumberFormatException e) {
					target.setId(0L);
				}
				target.setObjectUrl(extras.getString(KEY_OBJECT_URL));
				if (target.getObjectId() < 0
						&& TextUtils.isEmpty(target.getObjectUrl())) {
					target = null; // Cannot work with the Target
				}
			} else {
				target = null; // Unknown object type
			}
		}
		return target;

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if (DEBUG)
			Log.d(TAG, "New message " + intent);
		Gartador gApp = ((Gartador) getApplication());
		AuthManager am = gApp.getAuthManager();
		// Pushes arriving while logged out are dropped entirely: no row and no status-bar entry.
		if (!am.isAuthenticated()) {
			// We haven't authenticated
			if (DEBUG)
				Log.d(TAG, "Ignore push - we are not authenticated");
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.w(TAG, "Empty message " + intent);
			return;
		}

		// Text is both the notification body and the ticker fallback, so a push without it is
		// discarded.
		String text = intent.getStringExtra(KEY_TEXT);
		if (text == null) {
			Log.w(TAG, "Text not found " + intent);
			return;
		}

		UserNotification userNotification = null;
		// Only the exact string "1" stores a row; "true" or an absent key does not.
		if ("1".equals(extras.getString(KEY_CREATE_USER_NOTIFICATION))) {
			userNotification = new UserNotification();
			userNotification.setType(2);
			userNotification.setText(text);
			userNotification.setCreateTime(new Date());
			userNotification.setUnread(true);
			userNotification.setUserId(am.getUserId());
		}

		TargetableData target = buildTarget(extras);
		Intent tIntent = TargetLinksHelper.getTargetIntent(context, target);
		// Whenever the helper yields no intent, the notification opens the dashboard instead.
		if (tIntent == null) {
			tIntent = Gartador.dashboardIntent(context); // Unknown target -
			// opening dashboard
		}

		if (userNotification != null) {
			if (target != null) {
				ArrayList<TargetableData> links = new ArrayList<TargetableData>(
						1);
				links.add(target);
				userNotification.setLinks(links);
			}

			ContentResolver resolver = context.getContentResolver();
			ContentValues cv = UserNotification.Contract
					.toContentValues(
							userNotification,
							new ContentValues(
									UserNotification.Contract.COLUMNS.length));
			Uri uri = resolver.insert(
					GartadorContentProvider.Helper.URI_NOTIFICATION, cv);
			// A null uri means the insert produced no row, so the counter, the source extra and
			// the GUI broadcast are skipped; the status-bar notification is still posted.
			if (uri != null) {
				NotificationCounters counters = new NotificationCounters();
				counters.setNotificationsCount(1);
				ActivityAnalyzer.incrementNotificationsCount(resolver, counters);

				// The inserted row id is taken from the uri's last path segment; a non-numeric
				// segment throws NumberFormatException.
				long nId = Long.parseLong(uri.getLastPathSegment());
				// Must happen before PendingIntent.getActivity below, which captures the intent
				// with its extras.
				tIntent.putExtra("_notification_src_", nId);

				context.sendBroadcast(Gartador.updateNotificationsGUIBroadcast());
			}
		}

		String ticket = extras.getString(KEY_TICKET);
		if (ticket == null) {
			ticket = text;
		}

		String title = extras.getString(KEY_TITLE);
		if (title == null) {
			title = context.getString(R.string.app_name);
		}

		// Only the key's presence counts; any value, even "0", turns sound on.
		boolean sound = extras.containsKey(KEY_SOUND);

		NotificationManager notificationsManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, ticket,
				System.currentTimeMillis());
		// FLAG_CANCEL_CURRENT with request code 0 cancels the earlier PendingIntent, so the new
		// target intent and extras are used rather than the previous push's.
		PendingIntent pentent = PendingIntent.getActivity(context, 0, tIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(context, title, text, pentent);
		if (sound) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationsManager.notify(NOTIFICATION_ID, notification);

	}

	@Override
	public void onError(Context context, String errorId) {
		// Errors are only logged; nothing here retries.
		Log.d(TAG, "errorId = " + errorId);
	}
}
