/*
 * Holds one Facebook session result: an authorized flag, an error message, a token, an expiry, a
 * user id and a name. Each source has its own factory: error, login bundle, stored preferences or
 * forced connection. commit writes the four data fields under "_fbc_"-prefixed keys, and the
 * static isAuthorized checks only whether a stored token exists.
 */
package ru.gartador.social.facebook;

import android.content.SharedPreferences;
import android.os.Bundle;

import ru.gartador.social.SocialInfo;

public final class FacebookInfo implements SocialInfo {

	public static final String PREF_PREFIX = "_fbc_";

	public static final String KEY_TOKEN = "access_token";
	public static final String KEY_EXPIRES = "expires_in";
	public static final String KEY_USER_ID = "id";
	public static final String KEY_NAME = "name";

	/**
	 * Shared unauthorized instance whose fields are all null or 0; committing it writes a null
	 * token, which reads back as signed out.
	 */
	public static final FacebookInfo NULL = new FacebookInfo(false);

	private boolean authorized;
	private String errorMessage;

	private String accessToken;
	private long expires;
	private String userId;
	private String name;

	public static FacebookInfo negativeResult() {
		return new FacebookInfo(false);
	}

	public static FacebookInfo fromError(Throwable e) {
		final FacebookInfo info = negativeResult();
		info.errorMessage = e.getMessage();
		return info;
	}

	public static FacebookInfo fromError(String string) {
		final FacebookInfo info = negativeResult();
		info.errorMessage = string;
		return info;
	}

	public static FacebookInfo fromBundle(Bundle values) {
		final FacebookInfo info = new FacebookInfo(true);
		info.accessToken = values.getString(KEY_TOKEN);
		try {
			// expires_in is parsed as a long, e.g. "3600" gives 3600; a missing or non-numeric
			// value gives 0.
			info.expires = Long.parseLong(values.getString(KEY_EXPIRES));
		} catch (Exception e) {
			info.expires = 0;
		}
		info.userId = values.getString(KEY_USER_ID);
		info.name = values.getString(KEY_NAME);

		return info;
	}

	public static FacebookInfo fromPreference(SharedPreferences preference) {
		final FacebookInfo info = new FacebookInfo(true);
		info.accessToken = preference.getString(PREF_PREFIX + KEY_TOKEN, null);
		// The authorized flag follows the presence of the token, the same rule as the static
		// isAuthorized.
		if (info.accessToken == null) {
			info.authorized = false;
		}

		info.expires = preference.getLong(PREF_PREFIX + KEY_EXPIRES, 0L);
		info.name = preference.getString(PREF_PREFIX + KEY_NAME, null);
		info.userId = preference.getString(PREF_PREFIX + KEY_USER_ID, null);

		return info;
	}

	public static FacebookInfo forcedConnectionInfo() {
		final FacebookInfo info = new FacebookInfo(true);
		info.expires = 0;
		// A non-null token, so isAuthorized is true after commit; the expiry is 0 and the user id
		// is "-1".
		info.accessToken = "_fb_force_access_token_";
		info.name = null;
		info.userId = "-1";

		return info;
	}

	private FacebookInfo(boolean authorized) {
		this.authorized = authorized;
	}

	@Override
	public boolean isAuthorized() {
		return authorized;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public long getExpires() {
		return expires;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void commit(SharedPreferences preferences) {
		// Only the four data fields are persisted; authorized and errorMessage are derived again
		// by fromPreference.
		preferences
				.edit()
				.putString(PREF_PREFIX + KEY_TOKEN, accessToken)
				.putLong(PREF_PREFIX + KEY_EXPIRES, expires)
				.putString(PREF_PREFIX + KEY_USER_ID, userId)
				.putString(PREF_PREFIX + KEY_NAME, name)
				.commit();
	}

	public static boolean isAuthorized(SharedPreferences p) {
		return p.getString(FacebookInfo.PREF_PREFIX + FacebookInfo.KEY_TOKEN, null) != null;
	}
}
