/*
 * Runs the Twitter connect and disconnect flow against the app's server. If preferences already
 * mark Twitter as valid, startConnect reports success at once. Otherwise it clears cookies, shows
 * a progress dialog and requests an auth URL. The request performer built here handles only the
 * auth-URL and delete-credentials operations. When an auth URL arrives, it opens a TwitterDialog
 * on the handler's thread; the dialog's result is written to preferences and forwarded to
 * currentCallback. currentCallback is replaced by each startConnect or removeConnection, so only
 * the latest caller hears the outcome. destroy closes whichever progress or auth dialog is still
 * showing.
 */
package ru.gartador.social.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.Util;

import ru.gartador.Constants;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.DeleteTwitterConnectionRequestBuilder;
import ru.gartador.request.builder.GetTwitterAuthUrlRequestBuilder;
import ru.gartador.social.SocialConnectHelper;
import ru.gartador.social.SocialConnection;
import ru.gartador.social.SocialFacade;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.RequestPerformer;
import ru.gartador.utils.ServiceRequestPerformer;
import ru.gartador.widget.ProgressDialog;

/**
 * Helper for manage twitter connection.
 */
public class TwitterHelper extends SocialConnectHelper<SocialFacade.SocialConnectionCallback> {
	final static String TAG = "TwitterHelper";
	final static boolean DEBUG = Constants.DEBUG_TWITTER;
		
	private final SharedPreferences settings;
	private final GetTwitterAuthUrlRequestBuilder requestBuilder;
	private TwitterDialog mainDialog;
	/**
	 * Null until the first connect or remove, so every use checks for null.
	 */
	SocialFacade.SocialConnectionCallback currentCallback;
	private ProgressDialog progress;

	public TwitterHelper(Context context) {
		super(context);
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		requestBuilder = new GetTwitterAuthUrlRequestBuilder(context, getRequestPerformer());
	}

	@Override
	protected RequestPerformer<?> createRequestPerformer(final Context context) {
		// Bound to the looper of the thread that creates the performer. Dialog and progress work
		// is posted here, so it runs on that thread whatever thread reports the result.
		final Handler handler = new Handler();
		return new ServiceRequestPerformer(context, new ServiceRequestPerformer.RequestCallback() {
			@Override
			protected boolean filterOperation(Operation op) {
				// Results of any other operation are ignored by this performer.
				return op == Operation.GET_TWITTER_AUTH_URL || op == Operation.DEL_TWITTER_CREDS;
			}
			@Override
			protected void onSuccess(Operation operation, String message, Uri data) {
				if (operation == Operation.GET_TWITTER_AUTH_URL) {
					// The returned data URI is the authorization page address loaded by the
					// dialog.
					final String url = data.toString();
					if (DEBUG) Log.d(TAG, "Connect url: " + url);
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideProgress();
							mainDialog = new TwitterDialog(context, url, new SocialFacade.SocialConnectionCallback() {
								@Override
								public void onResult(boolean result) {
									// Validity is saved before the caller is notified, so
									// isAuthorized already reflects the outcome when the caller
									// reacts.
									TwitterHelper.this.forceConnection(result);
									if(currentCallback != null){
										currentCallback.onResult(result);
									}
								}
								
								@Override
								public void onError(String error) {
									if(currentCallback != null){
										currentCallback.onError(error);
									}
								}
							});
							mainDialog.show();
						}
					});
				} else {
					// The only other accepted operation is credential deletion, whose success is
					// reported as true directly on the reporting thread rather than through the
					// handler.
					if(currentCallback != null){
						currentCallback.onResult(true);
					}
				}
			}
			@Override
			protected void onError(Operation operation, int errorCode, String errorMessage) {
				// Only hiding the progress is posted; the error message and the false result go to
				// the caller directly from the reporting thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						hideProgress();
					}
				});			
				if(currentCallback != null){
					currentCallback.onError(resolveUserMessage(TwitterHelper.this.getContext(), errorCode, errorMessage));
					currentCallback.onResult(false);
				}
			}
		});
	}

	private void hideProgress(){
		// progress stays null until the first server request, and destroy may call this before any
		// connect.
		if(progress != null && progress.isShowing()){
			progress.dismiss();
		}
	}
	@Override
	public boolean isAuthorized() {
		return SocialFacade.isLoginPwdValid(settings, SocialConnection.TWITTER);
	}

	@Override
	public void startConnect(SocialFacade.SocialConnectionCallback callback) {
		// Already valid: no server request and no progress dialog, and the preferences are not
		// rewritten here.
		if (isAuthorized()) {
			callback.onResult(true);
		} else {
			// forcing logout
			Util.clearCookies(getContext());			
			currentCallback = callback;
			progress = GUIUtils.showProgressDialog(getContext());		
			// The outcome arrives later through onSuccess or onError of the performer built above.
			requestBuilder.execute();
		}
	}
	
	@Override
	public void forceConnection(boolean connected) {
		SharedPreferences.Editor edit = settings.edit();
		SocialFacade.saveLoginPwdValid(edit, SocialConnection.TWITTER, connected);
		edit.commit();
	}
	
	@Override
	public void logout(SocialFacade.SocialConnectionCallback callback, boolean silent) {
		// The callback and the silent flag are unused; logout only clears the locally stored
		// validity.
		SharedPreferences.Editor edit = settings.edit();
		SocialFacade.saveLoginPwdValid(edit, SocialConnection.TWITTER, false);
		edit.commit();
	}
	
	@Override
	public void removeConnection(SocialFacade.SocialConnectionCallback callback) {
		// The local flag is cleared first, so isAuthorized turns false even if the server delete
		// later fails.
		logout(null, false);
		currentCallback = callback;
		new DeleteTwitterConnectionRequestBuilder(getContext(), getRequestPerformer()).execute();
	}

	@Override
	public void destroy() {
		hideProgress();
		if (mainDialog != null && mainDialog.isShowing()) {
			mainDialog.dismiss();
		}
	}
}
