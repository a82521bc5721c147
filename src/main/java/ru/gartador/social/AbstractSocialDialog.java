/*
 * Base dialog that shows a social sign-in web page under a title. On creation it builds a vertical
 * container and the title view, calls setUpTitle, then lets the parent set up the web view and
 * appends it to the container before attaching the container as content. It records when it has
 * been dismissed. A cancel is reported to the stored callback as a failed result before the usual
 * cancel handling. Cleanup calls the parent's cleanup with true.
 */
package ru.gartador.social;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.gartador.widget.AbstractScaledWebViewDialog;

public abstract class AbstractSocialDialog extends AbstractScaledWebViewDialog {

	/**
	 * One static instance that stretches the web view to fill its container in both directions;
	 * every dialog's web view reuses it.
	 */
	public static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

	public static final int MARGIN = 4;

	public static final int PADDING = 2;

	private LinearLayout mainContainer;
	private TextView title;
	/**
	 * Set in dismiss and exposed through isDissmissed, so code can tell a dismissed dialog from a
	 * live one.
	 */
	private boolean dissmissed = false;
	private String url;
	private SocialFacade.SocialConnectionCallback callback;

	public AbstractSocialDialog(Context context, String url,
			SocialFacade.SocialConnectionCallback callback) {
		super(context);
		this.url = url;
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainContainer = new LinearLayout(getContext());
		mainContainer.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(getContext());

		// mainContainer and title must exist before these calls, since setUpWebView appends the
		// web view to mainContainer.
		setUpTitle();
		setUpWebView(url);

		addContentView(mainContainer, getLayoutParams());
		setLayouted(true);
	}

	@Override
	protected View getMainViewPart() {
		return mainContainer;
	}

	protected LinearLayout getMainContainer() {
		return mainContainer;
	}

	protected TextView getTitle() {
		return title;
	}

	@Override
	protected void setUpWebView(String url) {
		super.setUpWebView(url);

		// The parent creates the web view first, which is why getWebView is only read after
		// super.setUpWebView.
		getWebView().setLayoutParams(FILL);
		mainContainer.addView(getWebView());
	}

	@Override
	public void dismiss() {
		dissmissed = true;
		super.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The callback hears of the cancel as an unsuccessful connection before the parent handles
		// the cancel.
		callback.onResult(false);
		super.onCancel(dialog);
	}

	@Override
	protected void cleanup() {
		cleanup(true);
	}

	protected boolean isDissmissed() {
		return dissmissed;
	}

	@Override
	protected WebView createWebView() {
		return new WebView(getContext());
	}

	protected SocialFacade.SocialConnectionCallback getCallback() {
		return callback;
	}
}
