/*
 * Holds one VK authorization result: token, expiry, user id, name, an authorized flag, an error
 * message and a connect-account flag. Instances are built only through the static factories: from
 * a redirect Bundle, from SharedPreferences, from an error, or as a forced placeholder. commit
 * writes the token, expiry, user id and name under keys prefixed with PREF_PREFIX. fromPreference
 * and isAuthorized(SharedPreferences) read the same keys back. The authorized flag, error message
 * and connectAcc are not persisted.
 */
package ru.gartador.social.vkontakte;

import android.content.SharedPreferences;
import android.os.Bundle;

import ru.gartador.social.SocialInfo;

public final class VKInfo implements SocialInfo {
	
	public static final String KEY_NAME = "name";
	public static final String KEY_EXPIRES = "expires_in";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_TOKEN = "access_token";

	/**
	 * Shared unauthorized instance with empty fields; committing it clears the stored credentials.
	 */
	public static final VKInfo NULL = new VKInfo(false);
	public static final String PREF_PREFIX = "_vk_";
	
	public static VKInfo negativeResult() {
		return new VKInfo(false);
	}

	private static VKInfo positiveResult() {
		return new VKInfo(true);
	}
	
	/**
	 * The stored message is whatever getMessage returns, which may be null.
	 */
	public static VKInfo fromError(Throwable e) {
		VKInfo result = negativeResult();
		result.errorMessage = e.getMessage();
		return result;
	}
	
	public static VKInfo fromError(String message) {
		VKInfo result = negativeResult();
		result.errorMessage = message;
		return result;
	}
	
	public static VKInfo fromBundle(Bundle values) {
		VKInfo result = positiveResult();
		result.accessToken = values.getString(KEY_TOKEN);
		// A missing expiry reads as 0; the catch also falls back to 0 if reading the value throws.
		try {
		result.expires = values.getLong(KEY_EXPIRES, 0L);
		} catch (Exception e) {
			result.expires = 0L;
		}
		result.userId = values.getString(KEY_USER_ID);
		// VKDialog never puts KEY_NAME, so name is null for dialog results.
		result.name = values.getString(KEY_NAME);
		return result;
	}

	public static VKInfo fromPreference(SharedPreferences sp) {
		VKInfo result = positiveResult();
		result.accessToken = sp.getString(PREF_PREFIX+KEY_TOKEN, null);
		// A missing token downgrades the result to unauthorized, matching
		// isAuthorized(SharedPreferences); the other fields are still read.
		if (result.accessToken == null) {
			result.authorized = false;
		}
		result.expires = sp.getLong(PREF_PREFIX+KEY_EXPIRES, 0L);
		result.name = sp.getString(PREF_PREFIX+KEY_NAME, null);
		result.userId = sp.getString(PREF_PREFIX+KEY_USER_ID, null);
		return result;
	}
	
	/**
	 * Placeholder credentials that force the connected state; its non-null token is what makes
	 * isAuthorized(SharedPreferences) true after commit.
	 */
	public static VKInfo forcedConnectionInfo() {
		VKInfo result = positiveResult();
		result.expires = 0L;
		result.accessToken = "_vk_force_access_token_";
		result.name = null;
		result.userId = "-1";
		return result;
	}

	private boolean authorized;
	private String errorMessage;

	private String accessToken;
	private long expires;
	private String userId;
	private String name;
	private boolean connectAcc;

	private VKInfo(boolean authorized) {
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

	public boolean isConnectAcc() {
		return connectAcc;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setConnectAcc(boolean connectAcc) {
		this.connectAcc = connectAcc;
	}

	@Override
	public void commit(SharedPreferences sp) {
		// A null string removes its key, so committing an instance without a token makes the
		// stored state unauthorized; expiry is always overwritten.
		sp.edit()
			.putString(PREF_PREFIX+KEY_TOKEN, accessToken)
			.putLong(PREF_PREFIX+KEY_EXPIRES, expires)
			.putString(PREF_PREFIX+KEY_USER_ID, userId)
			.putString(PREF_PREFIX+KEY_NAME, name)
		.commit();
	}
	
	/**
	 * Only a stored token counts here; expiry is not checked.
	 */
	public static boolean isAuthorized(SharedPreferences sp) {
		return sp.getString(PREF_PREFIX+KEY_TOKEN, null) != null;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("VKInfo: ");
		builder.append("authorized = ");
		builder.append(authorized);
		builder.append("; access_token = ");
		builder.append(accessToken);
		builder.append("; user_id = ");
		builder.append(userId);
		builder.append("; expires_in = ");
		builder.append(expires);
		
		return builder.toString();
	}

}
