/*
 * A settings preference that shows the Facebook connection state and toggles it on click. When
 * authorized it logs out, otherwise it starts a connect through its FBConnectHelper. It acts as
 * the helper's listener and posts UI updates to a Handler. The progress dialog opened in
 * fbPartDone is dismissed when the connect finishes or when dismissDialogs is called.
 */
package ru.gartador.social.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;

import ru.gartador.Gartador;
import ru.gartador.social.SocialConnection;
import ru.gartador.social.SocialPreference;
import ru.gartador.utils.GUIUtils;

/**
 * Custom class preference for Facebook Connection.
 */
public class FBConnectPreference extends SocialPreference implements FBConnectListener {

	private final FBConnectHelper helper;
	/**
	 * Bound to the looper of the thread that constructs the preference; callbacks post their UI
	 * work here.
	 */
	private final Handler handler = new Handler();
	Dialog progressDialog;

	/**
	 * Standard constructor for Preference in view.
	 */
	public FBConnectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setMode(SocialConnection.FACEBOOK);
		helper = new FBConnectHelper(context);
		analyzePreference();
	}
	
	@Override
	protected boolean isAuthorized(SharedPreferences preferences) {
		return helper.isAuthorized();
	}

	@Override
	protected void doLogout() {
		// removeConnection both signs out of the SDK and sends the unset to the service; this
		// preference receives the final callbacks.
		helper.removeConnection(this);
	}
	
	@Override
	protected void onClick() {
		if (helper.isAuthorized()) {
			logout();
		} else {
			helper.startConnect(this);
		}
	}

	@Override
	public void fbConnectFinish(final FacebookInfo info) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				final Dialog d = progressDialog;
				// The dialog may be absent, for example when the connect finished from stored info
				// without fbPartDone.
				if (d != null && d.isShowing()) d.dismiss();

				if (info.isAuthorized()) {
					analyzePreference();
				} else {
					// A failed or cancelled connect shows the info's error message instead of
					// refreshing.
					GUIUtils.showToast(getContext(), info.getErrorMessage());
				}
			}
		});
	}

	@Override
	public void fbLogoutComplete() {
		final Context context = getContext();

		// A logout service intent is started only when the context is an Activity whose
		// application's auth manager reports a Facebook login.
		if (context instanceof Activity
				&& ((Gartador) ((Activity) context).getApplication()).getAuthManager().isFacebookLogin()) {
			context.startService(Gartador.logoutIntent(context));
		}

		handler.post(new Runnable() {

			@Override
			public void run() {
				setupLogin();
			}
		});
		cleanBroadcastFlags();
	}

	@Override
	public void fbLogoutError(final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				GUIUtils.showToast(getContext(), message);
				analyzePreference();
			}
		});
	}

	@Override
	public void fbPartDone() {
		progressDialog = GUIUtils.showProgressDialog(getContext());
	}

	@Override
	public void dismissDialogs() {
		final Dialog d = progressDialog;
		if (d != null && d.isShowing()) {
			d.dismiss();
		}
		// Also dismisses the helper's login dialog if it is showing.
		this.helper.destroy();
	}
	
}
