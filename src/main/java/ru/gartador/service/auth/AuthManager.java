/*
 * Keeps the current login session cached in fields, mirrored from the session row of the content
 * provider, and runs its lifecycle. A login or register reply reaching onSuccess clears the cache
 * and asks for self info. onLogin(SessionInfo, boolean[]) stores a new row and arms a repeating
 * alarm that sends a renew action to the intent service, while considerSessionRenew and
 * renewSession replay the login through the stored LoginType. Getters reload from the provider
 * when a field holds its reset marker, and logout empties the row, deletes user data and cancels
 * the alarm.
 */
package ru.gartador.service.auth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import java.util.Date;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.SelfInfoRequestBuilder;
import ru.gartador.service.GartadorIntentService;
import ru.gartador.social.SocialFacade;
import ru.gartador.utils.AccountAuthenticatorSupport;
import ru.gartador.utils.ServiceRequestPerformer;

public class AuthManager extends ServiceRequestPerformer.RequestCallback {

	static final String TAG = "AuthManager";
	static final boolean DEBUG = Constants.DEBUG_SERVICES;

	//@formatter:off
	private static final ContentValues NULL_SESSION = SessionInfo.Contract. //
			toContentValues(SessionInfo.NULL_SESSION, new ContentValues(SessionInfo.Contract.COLUMNS.length));
	//@formatter:on

	String sessionKey;

	/**
	 * Set from outside and sent with each renewal login request; renewal sends null until it has
	 * been set.
	 */
	String c2dmRegistrationId;

	/**
	 * The value -1, like friendsCount's -1 and the nulls set by reset, marks the cached value as
	 * unknown so its getter reloads it.
	 */
	long userId;

	Boolean feemale;

	int friendsCount;

	private final AlarmManager alarmManager;
	private final Gartador gartador;

	private final ServiceRequestPerformer requestPerformer;

	public AuthManager(Gartador gartador) {
		this.alarmManager = (AlarmManager) gartador.getSystemService(Context.ALARM_SERVICE);
		this.gartador = gartador;
		this.requestPerformer = new ServiceRequestPerformer(gartador, this);
		reset();
	}

	private static boolean isLoginOperation(Operation op) {
		return op == Operation.LOGIN || op == Operation.REGISTER;
	}

	@Override
	protected boolean filterOperation(Operation op) {
		return isLoginOperation(op) || op == Operation.GET_SELF_INFO;
	}

	private void reset() {
		sessionKey = null;
		userId = -1;
		feemale = null;
		friendsCount = -1;
	}

	@Override
	protected void onSuccess(Operation operation, String message, Uri dataUri) {
		if (isLoginOperation(operation)) {
			onLogin();
		}
	}

	public void onLogin() {
		if (DEBUG) Log.d(TAG, "Session key was reset");
		reset();
		// The reset comes first so the getters reload from the provider instead of returning
		// values of the previous session.
		new SelfInfoRequestBuilder(gartador, requestPerformer).execute();
	}

	public void destroy() {
		if (DEBUG) Log.d(TAG, "Destroy auth manager");
	}

	private Intent renewIntent() {
		return new Intent(gartador, GartadorIntentService.class).setAction("ru.altrgeo.SESSION_RENEW");
	}

	private PendingIntent renewPendingIntent() {
		// The same context, request code 0 and intent give back the same PendingIntent on each
		// call, which is why cancel here removes the alarm set earlier.
		return PendingIntent.getService(gartador, 0, renewIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void considerSessionRenew() {
		if (DEBUG) Log.d(TAG, "Consider session renew");
		final SessionInfo info = readSessionInfo();
		if (info.shouldRenew()) renewSession();
	}

	private void scheduleSessionRefresh() {
		PendingIntent pi = renewPendingIntent();
		alarmManager.cancel(pi);

		long time = System.currentTimeMillis() + Constants.SKEY_DURATION;
		// First firing one SKEY_DURATION from now, then about every SKEY_DURATION; RTC does not
		// wake the device, so a firing may wait until it is awake.
		alarmManager.setInexactRepeating(AlarmManager.RTC, time, Constants.SKEY_DURATION, pi);
		if (DEBUG) Log.d(TAG, "Next rennovation " + new Date(time));
	}

	private void cancelSessionRefreshSchedule() {
		alarmManager.cancel(renewPendingIntent());
	}

	private SessionInfo readSessionInfo() {
		final SessionInfo info = SessionInfo.query(gartador);
		this.sessionKey = info.getKey();
		this.userId = info.getUserId();
		this.feemale = info.isFemale();
		this.friendsCount = info.getFriendsCount();
		return info;
	}

	public void renewSession() {
		final SessionInfo session = readSessionInfo();
		if (DEBUG) Log.d(TAG, "Start session renew " + session);

		if (session == null || session.key == null) {
			if (DEBUG) Log.d(TAG, "We are logged out");
		} else {
			LoginType type = LoginType.byName(session.resolverType);
			if (DEBUG) Log.d(TAG, "Login via " + type + " thread " + Thread.currentThread());

			type.createLoginRequestBuilder(gartador, requestPerformer) //
					.setSessionInfo(session) //
					.setC2DMRegistrationId(c2dmRegistrationId) //
					.execute();
		}
	}

	public String getSessionKey() {
		if (sessionKey == null) readSessionInfo();
		return sessionKey;
	}

	public long getUserId() {
		// Zero also counts as unknown, so a stored user id of 0 causes a provider query on every
		// call.
		if (userId <= 0) readSessionInfo();
		return userId;
	}

	public boolean isFeemale() {
		if (feemale == null) readSessionInfo();
		return feemale;
	}

	public int getFriendsCount() {
		if (friendsCount < 0) readSessionInfo();
		return friendsCount;
	}

	public boolean isAuthenticated() {
		return getSessionKey() != null;
	}

	public void setC2dmRegistrationId(String c2dmRegistrationId) {
		this.c2dmRegistrationId = c2dmRegistrationId;
	}

	public void logout() {
		Context ctx = gartador;

		if (DEBUG) Log.d(TAG, "Logout");
		SessionInfo lastSession = readSessionInfo();
		ContentResolver resolver = ctx.getContentResolver();
		// The empty row is written before reset, so getters called afterwards reload nulls rather
		// than the old session.
		resolver.update(GartadorContentProvider.Helper.URI_SESSION_INFO, NULL_SESSION, null, null);
		reset();

		// return to the dashboard
		ctx.startActivity(Gartador.dashboardIntent(ctx));

		if (DEBUG) Log.d(TAG, "Delete user data");
		resolver.delete(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS, null, null);
		resolver.delete(GartadorContentProvider.Helper.URI_SYSTEM_TIP, null, null);
		cancelSessionRefreshSchedule();

		SocialFacade.logoutAll(ctx);

		// The account name comes from the session read before the row was emptied.
		AccountAuthenticatorSupport.createInstance(gartador).removeAccount(lastSession.name);
	}

	public boolean isFacebookLogin() {
		return LoginType.FACEBOOK.toString().equalsIgnoreCase(readSessionInfo().resolverType);
	}

	public boolean isVkontakteLogin() {
		return LoginType.VKONTAKTE.toString().equalsIgnoreCase(readSessionInfo().resolverType);
	}

	/**
	 * Writes the row but leaves the cached fields untouched; they refresh only on a getter miss or
	 * a later read.
	 */
	public void onLogin(final SessionInfo info, final boolean[] connections) {
		ContentValues cv = new ContentValues(SessionInfo.Contract.COLUMNS.length);
		gartador.getContentResolver().update(GartadorContentProvider.Helper.URI_SESSION_INFO, SessionInfo.Contract.toContentValues(info, cv), null, null);
		SocialFacade.configureSocialConnections(gartador, connections);

		scheduleSessionRefresh();

	}

	public void generateCookie() {
		final CookieManager cManager = CookieManager.getInstance();
		final String key = getSessionKey();
		if (key != null) {
			cManager.setAcceptCookie(true);
			// Expiry is one day ahead: 24 * 3600 * 1000 = 86,400,000 ms. No cookie is set when no
			// key is stored.
			Date d = new Date(System.currentTimeMillis() + 24 * 3600 * 1000); // 1 day
			cManager.setCookie(Constants.SERVER_BASE_URL, "skey=" + key + "; domain=.geoservice.example; path=/; expires=" + d.toGMTString());
		}
	}
}
