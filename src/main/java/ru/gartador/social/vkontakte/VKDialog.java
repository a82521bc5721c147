/*
 * Shows the VK authorization page in a scaled web-view dialog and watches each page load for the
 * redirect that carries the result. A token redirect's token, user id and expiry are packed into a
 * Bundle and turned into a VKInfo. An error redirect becomes an error VKInfo. In both cases the
 * listener gets connectFinish and the dialog closes. Cancelling the dialog reports a negative
 * result instead. The parent receives only a no-op connection callback, so results reach the
 * caller solely through the VKConnectListener.
 */
package ru.gartador.social.vkontakte;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import ru.gartador.social.AbstractSocialDialog;
import ru.gartador.social.SocialFacade;
import ru.gartador.utils.AppUtils;
import ru.gartador.widget.AbstractScaledWebViewDialog;

public class VKDialog extends AbstractSocialDialog {
	
	/**
	 * Shared no-op callback for the parent constructor, because this dialog reports through its
	 * own listener.
	 */
	private static final NullCallback NULL_CALLBACK = new NullCallback();

	private class VKWebClient extends AbstractScaledWebViewDialog.AbstractWebViewClient {
		private VKWebClient() {
			
		}

		@Override
		public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
			// VK returns the result in the fragment; turn it into a query to parse it
			String url = urlString;
			// Example: ...#access_token=abc&expires_in=86400 becomes
			// ...?access_token=abc&expires_in=86400, which Uri can read as query parameters; only
			// the first '#' is replaced.
			if (url.contains("#")) {
				url = url.replaceFirst("#", "?");
			}
			Uri uri = Uri.parse(url);
			final String access_token = uri.getQueryParameter("access_token");
			final String error = uri.getQueryParameter("error");
			// A token takes priority over an error; pages with neither are loaded normally by the
			// parent client.
			if (access_token != null) {
				String uid = uri.getQueryParameter("user_id");
				long expires_in = AppUtils.parseLong(uri.getQueryParameter("expires_in"));
				Bundle b = new Bundle();
				b.putString(VKInfo.KEY_TOKEN, access_token);
				b.putString(VKInfo.KEY_USER_ID, uid);
				b.putLong(VKInfo.KEY_EXPIRES, expires_in);
				currentListener.connectFinish(VKInfo.fromBundle(b));
				dismiss();
			} else if (error != null){
				String errorReason = uri.getQueryParameter("error_reason");
				String errorDescription = uri.getQueryParameter("error_description");
				Log.w(VKHelper.TAG, "Error in VK response: " + errorReason + ", " + errorDescription);
				currentListener.connectFinish(VKInfo.fromError(errorReason));
				dismiss();
			} else {
				super.onPageStarted(view, urlString, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Errors that arrive after the dialog was dismissed are ignored entirely.
			if (!isDissmissed()) {
				Log.w(VKHelper.TAG, "Error in response: " + errorCode + ", " + description + ", " + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
	}

	private final VKConnectListener currentListener;
	
	public VKDialog(Context context, String url, VKConnectListener listener) {
		super(context, url, NULL_CALLBACK);
		currentListener = listener;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling, for example with the back button, reports an unauthorized VKInfo with no
		// error message.
		currentListener.connectFinish(VKInfo.negativeResult());
	}
	
	@Override
	protected AbstractScaledWebViewDialog.AbstractWebViewClient createWebClient() {
		return new VKWebClient();
	}
	
	private static final class NullCallback implements SocialFacade.SocialConnectionCallback {

		@Override
		public void onResult(boolean successful) {
		}

		@Override
		public void onError(String message) {
		}

	}
	
}
