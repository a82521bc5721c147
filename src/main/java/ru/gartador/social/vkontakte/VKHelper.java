/*
 * Drives the VK connection flow. startConnect either reports stored credentials at once or
 * requests an auth URL from the service and then shows VKDialog with it. The dialog's result goes
 * to LoginListener, which keeps it in lastInfo and passes it to the current Mode's
 * sendToGartadorAndFinish. The service callbacks then report the outcome to currentListener, or
 * show a yes/no alert for two specific error cases. Credentials persist as a VKInfo in default
 * SharedPreferences, and a stored token alone counts as authorized. currentListener and
 * currentMode are shared state that each entry point sets and later callbacks read.
 */
package ru.gartador.social.vkontakte;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.Util;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.GetVKAuthUrlRequestBuilder;
import ru.gartador.social.Mode;
import ru.gartador.social.SocialConnectHelper;
import ru.gartador.social.SocialConnection;
import ru.gartador.social.SocialFacade;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.RequestPerformer;
import ru.gartador.utils.ServiceRequestPerformer;
import ru.gartador.widget.ProgressDialog;

public class VKHelper extends SocialConnectHelper<VKConnectListener> {
	
	public static final String NO_SUCH_UID = "no_such_uid";

	/**
	 * Compared in onError against LOGIN and SET_VKONTAKTE_CREDS errors; a match shows the
	 * confirmation alert instead of reporting a failure.
	 */
	public static final int VK_SET_ERROR_CODE = 69;
	public static final int VK_LOGIN_ERROR_CODE = 30;

	static final boolean DEBUG = Constants.DEBUG_VKONTAKTE;
	static final String TAG = "VKHelper";

	private static final NullListener NULL_LISTENER = new NullListener();

	private GetVKAuthUrlRequestBuilder requestBuilder;
	private final SharedPreferences preferences;

	private ProgressDialog progress;
	private VKDialog mainDialog;
	private Dialog alertDialog;

	/**
	 * Receives connect and logout outcomes; startConnect, logout and removeConnection replace null
	 * with NULL_LISTENER.
	 */
	VKConnectListener currentListener;
	VKConnectListener logoutListener;
	/**
	 * Credentials from the last successful dialog login, reported when LOGIN or
	 * SET_VKONTAKTE_CREDS succeeds and reused by the alert buttons.
	 */
	VKInfo lastInfo;

	/**
	 * Decides which extra service operations the request callback accepts; while null, only
	 * GET_VK_AUTH_URL results are handled.
	 */
	Mode currentMode;

	/**
	 * Bridges the dialog to the helper. An authorized result triggers partDone and the Mode's send
	 * step. Any other result clears stored credentials and is forwarded as is.
	 */
	private final class LoginListener implements VKConnectListener {

		@Override
		public void connectFinish(VKInfo info) {
			if (info.isAuthorized()) {
				currentListener.partDone();
				lastInfo = info;
				currentMode.sendToGartadorAndFinish(VKHelper.this, info);
			} else {
				currentMode = null;
				setupPreferences(null);
				currentListener.connectFinish(info);
			}
		}

		@Override
		public void logoutComplete() {
		}

		@Override
		public void logoutError(String message) {
		}

		@Override
		public void partDone() {
		}

	}

	private static final class NullListener implements VKConnectListener {

		@Override
		public void connectFinish(VKInfo info) {
		}

		@Override
		public void logoutComplete() {
		}

		@Override
		public void logoutError(String message) {
		}

		@Override
		public void partDone() {
		}
	}

	public VKHelper(Context context) {
		super(context);
		requestBuilder = new GetVKAuthUrlRequestBuilder(context, getRequestPerformer());
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void destroy() {
		hideProgress();
		hideMain();
		hideAlert();
		progress = null;
		mainDialog = null;
		alertDialog = null;
		super.destroy();
	}

	@Override
	public boolean isAuthorized() {
		return VKInfo.isAuthorized(preferences);
	}

	public VKInfo getLastInfo() {
		return lastInfo;
	}

	/**
	 * Null becomes VKInfo.NULL, whose commit removes the token key and so clears the authorized
	 * state; every call also ends the current mode.
	 */
	public void setupPreferences(VKInfo info) {
		if (info == null) {
			info = VKInfo.NULL;
		}
		info.commit(preferences);
		currentMode = null;
	}

	@Override
	public void startConnect(VKConnectListener l) {
		startConnect(l, Mode.VK_CONNECT_ACCOUNT);
	}

	public void startConnect(VKConnectListener l, Mode mode) {
		currentMode = mode;
		currentListener = (l != null ? l : NULL_LISTENER);
		// A null listener falls back to the no-op listener, both here and for later callbacks.
		VKConnectListener listener = currentListener;
		// Stored credentials are reported immediately unless the mode is VK_LOGIN, which always
		// goes through the dialog.
		if (isAuthorized() && mode != Mode.VK_LOGIN) {
			VKInfo vkInfo = VKInfo.fromPreference(preferences);
			listener.connectFinish(vkInfo);
			currentMode = null;
			mainDialog = null;
		} else {
			Util.clearCookies(getContext());

			if (DEBUG) {
				Log.d(TAG, "Start login");
			}

			progress = GUIUtils.showProgressDialog(getContext());
			// The auth URL arrives asynchronously in onSuccess for GET_VK_AUTH_URL, which hides
			// this progress dialog and opens VKDialog.
			requestBuilder.execute();
		}

	}

	@Override
	public void forceConnection(boolean value) {
		if (DEBUG) {
			Log.d(TAG, "Force VKontakte connection " + value);
		}
		// true stores a placeholder token, so isAuthorized becomes true without a real login;
		// false clears the stored credentials.
		setupPreferences(value ? VKInfo.forcedConnectionInfo() : null);
	}

	public void logout(VKConnectListener l) {
		logout(l, false);
	}

	@Override
	public void logout(VKConnectListener l, boolean silent) {
		currentListener = (l != null ? l : NULL_LISTENER);
		setupPreferences(null);
		SocialFacade.removeSocialData(getContext(), SocialConnection.VKONTAKTE);
		currentListener.logoutComplete();
	}

	@Override
	public void removeConnection(VKConnectListener l) {
		currentListener = (l != null ? l : NULL_LISTENER);
		// Setting VK_CONNECT_ACCOUNT first lets the request filter accept that mode's operations
		// while the unset is in progress.
		currentMode = Mode.VK_CONNECT_ACCOUNT;
		currentMode.sendUnsetToGartador(this);
	}

	private void hideProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	private void showMain() {
		if (!isActivityFinishing() && mainDialog != null && !mainDialog.isShowing()) {
			mainDialog.show();
		}
	}

	private void hideMain() {
		if (mainDialog != null && mainDialog.isShowing()) {
			mainDialog.dismiss();
		}
	}

	private void showAlert() {
		if (!isActivityFinishing() && alertDialog != null && !alertDialog.isShowing()) {
			alertDialog.show();
		}

	}

	private void hideAlert() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	@Override
	protected RequestPerformer<?> createRequestPerformer(Context context) {
		// Bound to the thread that builds the performer. UI work from service callbacks is posted
		// through it, while listener calls are made directly on the callback thread.
		final Handler handler = new Handler();
		return new ServiceRequestPerformer(context, new ServiceRequestPerformer.RequestCallback() {

			@Override
			protected boolean filterOperation(Operation operation) {
				// Auth URL results are always accepted; other operations only while a mode is
				// active and that mode accepts them.
				return operation == Operation.GET_VK_AUTH_URL || (currentMode != null && currentMode.filterOperation(operation));
			}

			@Override
			protected void onSuccess(Operation operation, String message, Uri dataUri) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						hideProgress();
					}
				});
				switch (operation) {
				case GET_VK_AUTH_URL: {
					// Without a URL, the connect attempt ends with a negative result and no
					// dialog.
					if (dataUri == null) {
						currentListener.connectFinish(VKInfo.negativeResult());
						Log.w(TAG, "dataUri NULL!");
					} else {
						final String url = dataUri.toString();
						if (DEBUG) {
							Log.d(TAG, "Connect url: " + url);
						}
						handler.post(new Runnable() {

							@Override
							public void run() {
								// The dialog reports to LoginListener rather than currentListener,
								// so the Mode send step runs before the caller hears of success.
								mainDialog = new VKDialog(VKHelper.this.getContext(), url, new LoginListener());
								showMain();
							}
						});
					}
					break;
				}
				case SET_VKONTAKTE_CREDS:
				case LOGIN: {
					// Reports the credentials that LoginListener stored in lastInfo.
					currentListener.connectFinish(lastInfo);
					break;
				}
				case DEL_VKONTAKTE_CREDS: {
					setupPreferences(null);
					SocialFacade.removeSocialData(VKHelper.this.getContext(), SocialConnection.VKONTAKTE);
					currentListener.logoutComplete();
				}
				default:
					break;
				}
			}

			@Override
			protected void onError(final Operation operation, int errorCode, final String internalMessage) {
				Log.w(TAG, "onError: errorCode = " + errorCode + "; message = " + internalMessage);
				// Every error first closes the progress, main and alert dialogs.
				handler.post(new Runnable() {

					@Override
					public void run() {
						hideProgress();
						hideMain();
						hideAlert();
					}
				});
				// DEL_VKONTAKTE_CREDS reports logoutError. The two listed operation/code pairs ask
				// the user through an alert. Anything else reports an error VKInfo carrying the
				// message.
				if (operation == Operation.DEL_VKONTAKTE_CREDS) {
					if (currentListener != null)
						currentListener.logoutError(internalMessage);
				} else if ((operation == Operation.LOGIN && errorCode == VK_LOGIN_ERROR_CODE) || (operation == Operation.SET_VKONTAKTE_CREDS && errorCode == VK_SET_ERROR_CODE)) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							alertDialog = buildAlertDialog(internalMessage);
							showAlert();
						}
					});
				} else {
					currentListener.connectFinish(VKInfo.fromError(internalMessage));
				}
				// Ending the mode makes the filter stop accepting mode operations, until an alert
				// button sets a mode again.
				currentMode = null;
			}
		});
	}

	/**
	 * Yes marks lastInfo to connect the account and reports it as the result; No switches to
	 * VK_LOGIN_REG and sends lastInfo through that mode instead.
	 */
	private AlertDialog buildAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				lastInfo.setConnectAcc(true);
				currentListener.connectFinish(lastInfo);
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				currentMode = Mode.VK_LOGIN_REG;
				currentMode.sendToGartadorAndFinish(VKHelper.this, lastInfo);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
