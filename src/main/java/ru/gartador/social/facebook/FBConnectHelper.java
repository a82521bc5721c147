/*
 * Drives the Facebook sign-in and sign-out flow and reports each outcome to one FBConnectListener.
 * startConnect either answers at once from the token stored in shared preferences or clears the
 * session and opens the SDK login dialog. On dialog success, LoginListener fetches the "me"
 * profile, builds a FacebookInfo and hands it to the current Mode to send through the request
 * performer; the performer's callback then stores the info and finishes the listener. currentMode,
 * currentListener and lastInfo are shared across these asynchronous callbacks, so startConnect or
 * removeConnection must set them before any callback fires.
 */
package ru.gartador.social.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;

import org.json.JSONObject;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.social.Mode;
import ru.gartador.social.SocialConnectHelper;
import ru.gartador.social.SocialConnection;
import ru.gartador.social.SocialFacade;
import ru.gartador.utils.RequestPerformer;
import ru.gartador.utils.ServiceRequestPerformer;

/**
 * Utility class for Facebook connect. Results are delivered to {@link FBConnectListener}
 * as instances of {@link FacebookInfo}.
 */
public class FBConnectHelper extends SocialConnectHelper<FBConnectListener>
		implements DialogInterface.OnCancelListener {

	private static final String TAG = "FBHelper";
	private static final boolean DEBUG = Constants.DEBUG_FACEBOOK;

	private static final String APP_ID = Constants.FACEBOOK_APPLICATION_ID;
	private static final String[] PERMISSIONS = Constants.FACEBOOK_PERMISSIONS;

	/**
	 * No-op listener that replaces a null caller listener, so callbacks can call currentListener
	 * without null checks.
	 */
	private static final NullListener NULL_LISTENER = new NullListener();

	private final SharedPreferences preferences;
	final Facebook facebook;
	private final AsyncFacebookRunner fbRunner;

	/**
	 * Dialog returned by facebook.authorize; destroy dismisses it if it is still showing.
	 */
	Dialog currentDialog;
	FBConnectListener currentListener;
	/**
	 * Set by startConnect or removeConnection and reset to null when a flow finishes, fails or is
	 * cancelled; while it is null, filterOperation rejects every operation.
	 */
	Mode currentMode;
	/**
	 * Info built from the "me" response, kept so that onSuccess can finish with it once the
	 * service replies.
	 */
	FacebookInfo lastInfo;

	public FBConnectHelper(Context ctx) {
		super(ctx);

		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		facebook = new Facebook(APP_ID);

		// some initialization for facebook instance
		final FacebookInfo initInfo = FacebookInfo.fromPreference(preferences);
		// Restores the stored token and expiry into the SDK instance; when nothing is stored,
		// fromPreference yields a null token and an expiry of 0.
		facebook.setAccessExpires(initInfo.getExpires());
		facebook.setAccessToken(initInfo.getAccessToken());

		if (DEBUG) Log.d(TAG, "Facebook client inited, expires: " + initInfo.getExpires());

		fbRunner = new AsyncFacebookRunner(facebook);
	}

	@Override
	protected RequestPerformer<?> createRequestPerformer(Context context) {
		return new ServiceRequestPerformer(context, new ServiceRequestPerformer.RequestCallback() {

			@Override
			protected boolean filterOperation(Operation o) {
				// Service results are accepted only while a mode is active and that mode's own
				// filter agrees.
				return currentMode != null && currentMode.filterOperation(o);
			}

			@Override
			protected void onError(Operation operation, int errorCode,
					String internalMessage) {
				FBConnectHelper.onGartadorError(FBConnectHelper.this, internalMessage, currentListener);
			}

			@Override
			protected void onSuccess(Operation operation, String resp, Uri uri) {
				// DEL_FACEBOOK_CREDS is the unset sent from removeConnection, so its listener gets
				// fbLogoutComplete; any other accepted operation ends the connect flow with
				// lastInfo.
				if (operation == Operation.DEL_FACEBOOK_CREDS) {
					currentListener.fbLogoutComplete();
				} else {
					FBConnectHelper.onGartadorSuccess(FBConnectHelper.this, lastInfo, currentListener);
				}
			}
		});
	}

	private void clearSession() {
		// Resets only the SDK instance; stored preferences are left untouched.
		facebook.setAccessExpires(0);
		facebook.setAccessToken(null);
	}

	/**
	 * Returns true if user is authorized on Facebook.
	 */
	@Override
	public boolean isAuthorized() {
		// Authorization is judged only by a stored non-null token; the SDK session and the expiry
		// are not consulted.
		return FacebookInfo.isAuthorized(preferences);
	}

	@Override
	public void startConnect(FBConnectListener listener) {
		startConnect(listener, Mode.FB_CONNECT_ACCOUNT);
	}

	@Override
	public void destroy() {
		final Dialog d = currentDialog;

		if (d != null && d.isShowing()) d.dismiss();
	}

	/**
	 * Starts connect to Facebook social network. If the user is already authorized and mode is
	 * not {@link Mode#FB_LOGIN}, finishes at once with the stored information; otherwise the
	 * Facebook session is cleared and the login dialog is shown.
	 * @param listener	callback operation result listener.
	 * @param mode operation mode
	 */
	public void startConnect(FBConnectListener listener, Mode mode) {
		currentMode = mode;
		currentListener = listener != null ? listener : NULL_LISTENER;
		
		FBConnectListener tmp;
		if (listener != null)
			tmp = listener;
		else
			tmp = NULL_LISTENER;

		// FB_LOGIN always opens a new dialog; for any other mode a stored token short-circuits,
		// e.g. FB_CONNECT_ACCOUNT with a saved token calls fbConnectFinish with the stored info
		// and makes no network call.
		if (this.isAuthorized() && mode != Mode.FB_LOGIN) {
			final FacebookInfo info = FacebookInfo.fromPreference(preferences);
			tmp.fbConnectFinish(info);
			currentMode = null;
			currentDialog = null;
		} else {
			// clear facebook social data and start
			Util.clearCookies(getContext());
			// Cookies and the SDK token are cleared first, so the dialog starts without the
			// earlier session.
			clearSession();
			
			if (DEBUG) {
				Log.d(TAG, "Start login");
			}
			// The context must be an Activity, or this cast throws ClassCastException.
			currentDialog = facebook.authorize((Activity) getContext(), PERMISSIONS, -1, new LoginListener());
			// Cancelling the dialog routes to onCancel, which reports a negative result to
			// currentListener.
			currentDialog.setOnCancelListener(this);
		}
	}

	/**
	 * Force connection facebook force or not.
	 * @param force use facebook or not.
	 */
	@Override
	public void forceConnection(boolean force) {
		if (DEBUG) Log.d(TAG, "Force Facebook connection " + force);

		// true stores info with a fixed non-null token, so isAuthorized becomes true without a
		// login; false stores NULL, whose null token makes it false.
		setupPreferences(force ? FacebookInfo.forcedConnectionInfo() : null);
	}

	/**
	 * Logouts from Facebook social network.
	 * @param listener	callback operation result listener.
	 */
	public void logout(FBConnectListener listener) {
		logout(listener, false);
	}

	/**
	 * Logouts from Facebook social network.
	 * @param listener	callback operation result listener.
	 * @param sendDeleteRequest not used.
	 */
	@Override
	public void logout(FBConnectListener listener, boolean sendDeleteRequest) {
		// The listener is captured in a local because the SDK reports on its own callback later.
		final FBConnectListener l = listener != null ? listener : NULL_LISTENER;

		fbRunner.logout(getContext(), new BaseFBReqListener() {
			@Override
			protected void onError(Throwable e) {
				// A null exception message becomes an empty string before it is formatted into the
				// error text.
				l.fbLogoutError(getContext().getString(R.string.facebook_error,
						e.getMessage() == null ? "" : e.getMessage()));
			}

			@Override
			public void onComplete(String response) {
				// Stores NULL, which makes isAuthorized false and also clears currentMode.
				setupPreferences(null);

				SocialFacade.removeSocialData(getContext(), SocialConnection.FACEBOOK);

				l.fbLogoutComplete();
			}
		});
	}

	@Override
	public void removeConnection(final FBConnectListener l) {
		// Saved because the later DEL_FACEBOOK_CREDS success is reported to currentListener, not
		// to the wrapper below.
		currentListener = l; // save reference

		// The wrapper ignores connect callbacks and forwards logout errors to l; on completion it
		// sets the mode again (the logout cleared it) before asking the mode to send the unset,
		// since a null mode would make filterOperation reject the reply.
		this.logout(new FBConnectListener() {

			@Override
			public void fbPartDone() {
			}

			@Override
			public void fbConnectFinish(FacebookInfo info) {
			}

			@Override
			public void fbLogoutError(String message) {
				l.fbLogoutError(message);
			}

			@Override
			public void fbLogoutComplete() {
				currentMode = Mode.FB_CONNECT_ACCOUNT;
				currentMode.sendUnsetToGartador(FBConnectHelper.this);
			}
		});
	}

	/**
	 * A null argument means signed out: FacebookInfo.NULL is written with a null token. Every call
	 * also ends the current flow by clearing currentMode.
	 */
	void setupPreferences(FacebookInfo info) {
		if (info == null) {
			info = FacebookInfo.NULL;
		}
		info.commit(preferences);
		currentMode = null;
	}

	void onCancel() {
		if (DEBUG) Log.d(TAG, "Cancel in FB");
		currentMode = null;
		// currentListener is not checked for null; startConnect(null, ...) stores a no-op
		// listener instead.
		currentListener.fbConnectFinish(FacebookInfo.negativeResult());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		onCancel();
	}

	/**
	 * Used by the request callback: the info is stored first and only then passed to the listener.
	 */
	static void onGartadorSuccess(FBConnectHelper instance, FacebookInfo info, FBConnectListener listener) {
		if (DEBUG) Log.d(TAG, "FB login finished");

		instance.setupPreferences(info);
		listener.fbConnectFinish(info);
	}

	static void onGartadorError(FBConnectHelper instance, String message, FBConnectListener listener) {
		if (DEBUG) Log.e(TAG, "Error while send to Gartador");

		// Clears the cookies and the SDK token but leaves stored preferences, then reports a
		// negative info that carries the message.
		Util.clearCookies(instance.getContext());
		instance.facebook.setAccessToken(null);
		instance.currentMode = null;
		listener.fbConnectFinish(FacebookInfo.fromError(message));
	}

	/**
	 * Listener whose callbacks all do nothing.
	 */
	private static class NullListener implements FBConnectListener {

		@Override
		public void fbConnectFinish(FacebookInfo info) {}

		@Override
		public void fbLogoutComplete() {}

		@Override
		public void fbLogoutError(String message) {}

		@Override
		public void fbPartDone() {}

	}

	private class LoginListener implements Facebook.DialogListener {

		/**
		 * Shared failure path: clears the stored data and the mode, and maps the "user_denied"
		 * message to a localized string; any other error carries its own exception message.
		 */
		private void onError(final Throwable e) {
			currentMode = null;
			setupPreferences(null);

			if ("user_denied".equals(e.getMessage())) {
				currentListener.fbConnectFinish(FacebookInfo.fromError(getContext().getString(
						R.string.settings_facebook_error)));
			} else {
				currentListener.fbConnectFinish(FacebookInfo.fromError(e));
			}
		}

		@Override
		public void onFacebookError(FacebookError e) {
			onError(e);
		}

		@Override
		public void onError(DialogError e) {
			onError((Throwable) e);
		}

		@Override
		public void onComplete(final Bundle values) {
			// Signalled before the profile request, so the UI can show progress while it runs.
			currentListener.fbPartDone();

			if (DEBUG) Log.d(TAG, "Send 'me' request");
			// values come from the dialog with access_token and expires_in; name and id from the
			// "me" response are added so fromBundle builds one complete info.
			fbRunner.request("me", new BaseFBReqListener() {
				
				@Override
				protected void onError(Throwable e) {
					LoginListener.this.onError(e);
				}
				
				@Override
				public void onComplete(String response) {
					if (DEBUG) Log.d(TAG, "FB response: " + response);

					try {
						final JSONObject json = Util.parseJson(response);
						for (String key : Arrays.asList("name", "id")) {
							// A missing key makes getString throw JSONException, which the catch
							// below reports through onError.
							values.putString(key, json.getString(key));
						}

						final FacebookInfo info = FacebookInfo.fromBundle(values);
						if (DEBUG) Log.d(TAG, "Sending request to Gartador.");

						lastInfo = info;
						// The mode takes over from here; if currentMode was cleared meanwhile, the
						// resulting NullPointerException is caught below and reported as an error.
						currentMode.sendToGartadorAndFinish(FBConnectHelper.this, info);
					} catch (Throwable e) {
						onError(e);
					}
				}
			});
		}

		@Override
		public void onCancel() {
			FBConnectHelper.this.onCancel();
		}
		
	}

	/**
	 * Funnels every SDK failure callback into one onError; they are final, so subclasses implement
	 * only onError and onComplete.
	 */
	private static abstract class BaseFBReqListener implements AsyncFacebookRunner.RequestListener {

		@Override
		public final void onMalformedURLException(MalformedURLException e) {
			onIOException(e);
		}

		@Override
		public final void onFileNotFoundException(FileNotFoundException e) {
			onIOException(e);
		}

		@Override
		public final void onIOException(IOException e) {
			onError(e);
		}

		@Override
		public final void onFacebookError(FacebookError e) {
			onError(e);
		}
		
		protected abstract void onError(Throwable e);
	}
}
