/*
 * Settings entry that toggles the Twitter connection. A click starts a connection through
 * TwitterHelper when not authorized, and logs out otherwise. As the connection callback, it stores
 * each result and refreshes its state. All view work is posted to a handler bound to the
 * constructing thread, because helper callbacks may come from the request thread.
 */
package ru.gartador.social.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;

import ru.gartador.social.SocialConnection;
import ru.gartador.social.SocialFacade;
import ru.gartador.social.SocialPreference;
import ru.gartador.utils.GUIUtils;

/**
 * Twitter connection preferences
 */
public class TwitterPreference extends SocialPreference implements SocialFacade.SocialConnectionCallback {

	private final TwitterHelper helper;
	private final Handler handler = new Handler();
	
	public TwitterPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		helper = new TwitterHelper(context);
		setMode(SocialConnection.TWITTER);
		analyzePreference();
	}
	
	@Override
	protected boolean isAuthorized(SharedPreferences settings) {
		return helper.isAuthorized();
	}

	@Override
	protected void doLogout() {
		// result is true only when the server delete succeeds; then broadcast flags are cleared
		// and the login state is shown, while errors are toasted via onError.
		helper.removeConnection(new SocialFacade.SocialConnectionCallback() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					cleanBroadcastFlags();
					handler.post(new Runnable() {
						@Override
						public void run() {
							setupLogin();
						}
					});
				}
			}
			@Override
			public void onError(String error) {
				TwitterPreference.this.onError(error);
			}
		});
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
	public void onResult(boolean result) {
		// Saves the result here too, because the helper's already-authorized path calls back true
		// without writing preferences.
		helper.forceConnection(result);
		handler.post(new Runnable() {
			@Override
			public void run() {
				analyzePreference();				
			}
		});
	}
	
	@Override
	public void onError(final String error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				GUIUtils.showToast(getContext(), error);
				analyzePreference();
			}
		});
	}
	
	@Override
	public void dismissDialogs() {
		// Closes any progress or auth dialog the helper still has open.
		helper.destroy();
	}
}
