/*
 * Preference entry that toggles the VK connection. A click on an unauthorized entry starts
 * VKHelper.startConnect with this entry as listener; a click on an authorized one calls logout(),
 * and doLogout asks the helper to remove the connection. The helper's callbacks may arrive off the
 * UI thread, so UI updates are posted through a Handler. On success it stores credentials and
 * refreshes the entry, it shows errors as toasts, and after logout it resets to the login state.
 */
package ru.gartador.social.vkontakte;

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

public class VkontaktePreference extends SocialPreference implements VKConnectListener {

	private final Handler handler = new Handler();

	private final VKHelper helper;

	/**
	 * Set by partDone; dismissed when a result arrives or when dialogs are dismissed.
	 */
	Dialog progressDialog;

	public VkontaktePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMode(SocialConnection.VKONTAKTE);
		helper = new VKHelper(context);
		analyzePreference();
	}
	
	@Override
	protected boolean isAuthorized(SharedPreferences sp) {
		return helper.isAuthorized();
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
	protected void doLogout() {
		helper.removeConnection(this);
	}

	@Override
	public void connectFinish(final VKInfo info) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Dialog dialog = progressDialog;
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Success persists the credentials through the helper before the state is re-read;
				// a user_denied error shows nothing, and any other failure is shown as a toast.
				if (info.isAuthorized()) {
					helper.setupPreferences(info);
					analyzePreference();
				} else if (!"user_denied".equals(info.getErrorMessage())) {
					GUIUtils.showToast(getContext(), info.getErrorMessage());
				}
			}
		});
	}
	
	@Override
	public void logoutComplete() {
		// Завершаем сеанс приложения, если вход был выполнен через VK
		Context context = getContext();
		if (context instanceof Activity && (((Gartador)((Activity) context).getApplication()).getAuthManager().isVkontakteLogin())) {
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
	public void logoutError(final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				GUIUtils.showToast(getContext(), message);
				analyzePreference();
			}
		});
	}

	@Override
	public void partDone() {
		progressDialog = GUIUtils.showProgressDialog(getContext());
	}

	@Override
	public void dismissDialogs() {
		Dialog dialog = progressDialog;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		// Also dismisses the helper's own dialogs and drops their references.
		helper.destroy();
	}
	
}
