/*
 * Runs one text form used for a check-in, a status update or a comment, with the mode taken from a
 * serialized ResponseProcessingVisitor passed in the launching intent. The visitor supplies the
 * request builder and picks the layout through getBuilderType. It also executes the request when
 * the submit view is pressed and handles the response. This activity fills the builder from the
 * comment box, the discount toggle, any attached photo and the social panel, and for check-ins
 * adds the first location fix. Network callbacks are posted back to the UI thread before
 * operationFinished hands the result to the visitor.
 */
package ru.gartador.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import java.io.Serializable;
import java.util.Map;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilderVisitor;
import ru.gartador.request.builder.CheckInRequestBuilder;
import ru.gartador.request.builder.FormActivityRequestBuilder;
import ru.gartador.service.LocationUpdateCallback;
import ru.gartador.social.SocialPanelGUIHelper;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.GeneralWebViewDialog;
import ru.gartador.utils.LocationMethodsSupport;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.EditBox;

public class FormActivity extends BasePhotoActivity implements View.OnClickListener, CollectStatsActivity {
	/**
	 * Result code passed to operationFinished on success; server errors pass their own code
	 * instead.
	 */
	public static final int SPECIAL_OK = 0;

	public static final int DIALOG_ID = 1;
	public static final String EXTRA_REQ_BUILDER_GETTER = "rq_get";
	public static final String EXTRA_DISCOUNT = "want_discount";
	public static final String EXTRA_BROADCAST = "broadcast";
	public static final String EXTRA_STATUS = "status_extra";

	/**
	 * Builder types reported by the visitor; onCreate selects the layout from them and rejects any
	 * other value.
	 */
	public static final int TYPE_CHECKIN = 0;
	public static final int TYPE_STATUS = 1;
	public static final int TYPE_COMMENT = 2;
	/**
	 * Cap on the comment text length, applied only in the comment layout.
	 */
	public static final int MAX_COMMENT_LENGTH = 1000;

	@Override
	protected boolean isUsingLocation() {
		return true;
	}

	private static final String TAG = "FormA";
	public static final boolean DEBUG = Constants.DEBUG_GUI;

	EditBox comments;
	ToggleButton discountButton;
	/**
	 * Submit view chosen by the layout setup: checkin_button for check-ins, status_commit
	 * otherwise. It is assigned only inside the setup methods, so it stays null until onCreate's
	 * switch has run.
	 */
	View button;
	private Button photoButton;

	private RequestBuilderVisitor.ResponseProcessingVisitor<FormActivityRequestBuilder, FormActivity> visitor;

	/**
	 * Coordinates and accuracy of the first location fix received in check-in mode. They stay 0
	 * until a fix arrives and are sent only with check-in requests.
	 */
	private double lat;
	private double lon;
	private float acc;
	GeneralWebViewDialog dialog = null;
	/**
	 * Options menu resource; it is set only for check-ins, so the other modes show no options
	 * menu.
	 */
	private Integer menuId = null;
	StateWindowHelper stateHelper;
	private FormActivityRequestBuilder requestBuilder;
	Runnable callback = null;
	private SocialPanelGUIHelper socialGUIHelper;
	private LocationMethodsSupport locSupport;
	/**
	 * Last handled orientation. Starting as undefined makes the first configuration change always
	 * take the rebuild path.
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	private boolean wantDiscount = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		locSupport = getLocationSupport();

		setContentView(R.layout.checkin_form);
		stateHelper = new StateWindowHelper(findViewById(R.id.checkin_form_state), findViewById(R.id.checkin_main_form));
		// The reload action on the state view resends the request through processRequest.
		stateHelper.registerAction(Constants.STATE_CONNECTION_ERROR, new StateWindowHelper.ReloadActionDefiner(this) {
			@Override
			public void onClick(View v) {
				processRequest();
			}
		});
		Intent intent = getIntent();
		comments = (EditBox)findViewById(R.id.checkin_form_comment);
		visitor = (RequestBuilderVisitor.ResponseProcessingVisitor<FormActivityRequestBuilder, FormActivity>)intent
				.getSerializableExtra(EXTRA_REQ_BUILDER_GETTER);
		// The visitor creates the builder that processRequest later hands back to it.
		requestBuilder = visitor.getRequestBuilder(this, getApiMethodsSupport());

		discountButton = (ToggleButton)findViewById(R.id.checkin_discount);
		photoButton = (Button)findViewById(R.id.checkin_add_photo);
		photoButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.button_add_photo),
				null, null, null);
		wantDiscount = getIntent().getBooleanExtra(EXTRA_DISCOUNT, false);

		switch (visitor.getBuilderType()) {
		case TYPE_CHECKIN:
			setupCheckinLayout();
			break;
		case TYPE_STATUS:
			setupStatusLayout();
			break;
		case TYPE_COMMENT:
			setupCommentLayout();
			break;
		default:
			throw new IllegalArgumentException("Wrong builder type");
		}

		// Placed after the switch because each setup method assigns button; the default branch
		// throws before this line could see a null.
		button.setOnClickListener(this);

		initSocialGUISupport();

		stateHelper.showMain();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Keeps the soft keyboard hidden when the window appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void initSocialGUISupport() {
		socialGUIHelper = new SocialPanelGUIHelper(findViewById(R.id.checkin_social));
		socialGUIHelper.prepare();
		socialGUIHelper.setupCurrentStateView(getIntent().getStringExtra(EXTRA_BROADCAST));
	}

	private void destroyGUISupport() {
		socialGUIHelper.destroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real orientation change is handled. Progress is shown during the rebuild, and the
		// main form is restored afterwards only if progress was not already showing, so a request
		// in flight keeps its progress view.
		if (orientation != newConfig.orientation) {
			boolean progressVisible = stateHelper.progressVisible();
			if (!progressVisible) {
				stateHelper.showProgress();
			}
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is dismissed before the social panel is torn down and the views are
			// rebuilt.
			imm.hideSoftInputFromWindow(comments.getWindowToken(), 0);
			destroyGUISupport();
			// Only the check-in button gets the smaller side padding, and an open web dialog is
			// re-laid out for the new size.
			if (visitor.getBuilderType() == TYPE_CHECKIN) {
				int lrPadding = getResources().getDimensionPixelSize(R.dimen.button_checkin_padding_small);
				button.setPadding(lrPadding, button.getPaddingTop(), lrPadding, button.getPaddingBottom());
				if (dialog != null && dialog.isShowing()) {
					dialog.updateLayoutParams();
				}
			}
			initGuiSupport();
			if (!progressVisible) {
				stateHelper.showMain();
			}
			orientation = newConfig.orientation;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The visitor also receives every result, after the superclass has handled it.
		visitor.onActivityResult(requestCode, resultCode, data);
	}

	private void setupCheckinLayout() {
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(comments.getWindowToken(), 0);
				// With a camera available, the options menu opens so the user can choose camera,
				// album or removal; without one, the album picker opens directly.
				if (isCameraEnable()) {
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
					getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
				} else {
					getFromAlbums();
				}
			}
		});
		// Shows a photo that is already held as the button thumbnail.
		if (getCurrentBitmap() != null) {
			setImage();
		}
		button = findViewById(R.id.checkin_button);
		menuId = R.menu.photo_add_menu;
		// A discount requested by the launcher starts checked, and onClick keeps it that way.
		if (wantDiscount) {
			discountButton.setChecked(true);
		}
		discountButton.setOnClickListener(this);

		if (locSupport != null) {
			// Takes only the first fix: the callback removes itself once lat, lon and acc are
			// stored.
			locSupport.registerCallback(new LocationUpdateCallback.Stub() {
				@Override
				public void updateLocation(Location location) throws RemoteException {
					lat = location.getLatitude();
					lon = location.getLongitude();
					acc = location.getAccuracy();
					if (locSupport != null) {
						locSupport.removeCallback(this);
					}
					if (DEBUG) {
						Log.d(TAG, "Location received in callback: " + location);
					}
				}

				@Override
				public void updateAddress() throws RemoteException {
				}
			});
		}
	}

	private void setupStatusLayout() {
		findViewById(R.id.checkin_button).setVisibility(View.GONE);
		photoButton.setVisibility(View.GONE);
		discountButton.setVisibility(View.GONE);
		button = findViewById(R.id.status_commit);
		button.setVisibility(View.VISIBLE);
		comments.setHint(getText(R.string.update_status));
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)comments.getLayoutParams();
		// Comments takes the photo button's bottom margin, so the text box keeps the same spacing
		// once the photo button is hidden.
		layoutParams.bottomMargin = ((RelativeLayout.LayoutParams)photoButton.getLayoutParams()).bottomMargin;
		comments.setLayoutParams(layoutParams);
	}

	private void setupCommentLayout() {
		findViewById(R.id.checkin_button).setVisibility(View.GONE);
		photoButton.setVisibility(View.GONE);
		discountButton.setVisibility(View.GONE);
		button = findViewById(R.id.status_commit);
		button.setVisibility(View.VISIBLE);
		((Button)button).setText(R.string.add);
		// Only comments are length-limited, to MAX_COMMENT_LENGTH characters.
		comments.setMaxLen(MAX_COMMENT_LENGTH);
		comments.setHint(getText(R.string.leave_comments));
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)comments.getLayoutParams();
		layoutParams.bottomMargin = ((RelativeLayout.LayoutParams)photoButton.getLayoutParams()).bottomMargin;
		comments.setLayoutParams(layoutParams);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A pending action runs once on the next resume and is then cleared so it is not repeated.
		if (callback != null) {
			callback.run();
			callback = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dialog removal is guarded, so a failure there still lets the cleanup below run.
		try {
			dialog = null;
			removeDialog(DIALOG_ID);
		} catch (Throwable e) {
			Log.w(TAG, "Error while destroying", e);
		}

		// The visitor is cleaned up and all references are dropped. operationFinished checks
		// visitor for null because results posted to the UI thread can arrive after this point.
		visitor.cleanup();
		destroyGUISupport();
		discountButton.setOnClickListener(null);
		visitor = null;
		socialGUIHelper = null;
		requestBuilder = null;
		callback = null;
		if (photoButton != null) {
			photoButton.setOnClickListener(null);
			photoButton = null;
		}
	}

	public void showDialog(String url) {
		// An open dialog is reused by loading the URL into it. Otherwise the managed dialog is
		// shown, which is created once in onCreateDialog and prepared in onPrepareDialog each time
		// it is shown.
		if (dialog != null && dialog.isShowing()) {
			dialog.loadUrl(url);
			return;
		}
		showDialog(DIALOG_ID);
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(comments.getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.checkin_discount:
			// When a discount was requested, the toggle cannot be switched off: it is set checked
			// again and a toast explains why. Without a request, the toggle changes freely.
			if (wantDiscount) { // keep the discount checked when it was requested
				discountButton.setChecked(true);
				GUIUtils.showToast(this, R.string.discount_requested);
			}
			break;
		// Any other clicked view is the submit view, which sends the request.
		default:
			processRequest();
		}
	}

	private void processRequest() {
		visitor.executeRequest(this, requestBuilder);
	}

	public void fillRequestBuilder(FormActivityRequestBuilder rb) {
		// Clears the stored builder before filling rb. The check-in coordinates are added only
		// when rb is a CheckInRequestBuilder.
		requestBuilder.clear();
		rb.setText(comments.getTextString());
		rb.setDiscount(discountButton.isChecked());
		Bitmap bm = getCurrentBitmap();
		// A photo is attached only when one is held.
		if (bm != null) {
			rb.setPhoto(bm);
		}
		socialGUIHelper.fillRequestBuilder(rb);
		if (rb instanceof CheckInRequestBuilder) {
			((CheckInRequestBuilder)rb).setLat(lat);
			((CheckInRequestBuilder)rb).setLon(lon);
			((CheckInRequestBuilder)rb).setAccuracy(acc);
		}
	}

	@Override
	protected void setImage() {
		Bitmap bitmap = getCurrentBitmap();
		if (bitmap != null) {
			// Draws the photo scaled into the size of the button's left drawable, keeping its
			// aspect ratio and centering it. For example, an 800x600 photo in a 100x100 drawable
			// scales by 0.125 to 100x75 and sits 12.5 pixels from the top, leaving transparent
			// bands above and below.
			Matrix matrix = new Matrix();

			RectF srcRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			int w = photoButton.getCompoundDrawables()[0].getIntrinsicWidth();
			int h = photoButton.getCompoundDrawables()[0].getIntrinsicHeight();
			RectF dstRect = new RectF(0, 0, w, h);
			matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);

			Bitmap scaledBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(scaledBitmap);

			canvas.drawBitmap(bitmap, matrix, null);

			photoButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), scaledBitmap), null,
					null, null);
			photoButton.setText(R.string.change_photo);
		}
	}

	@Override
	void clearImage() {
		super.clearImage();
		// Restores the default add-photo icon and label.
		photoButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.button_add_photo),
				null, null, null);
		photoButton.setText(R.string.add_photo_newline);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean show = false;
		// Returning false when no menu resource is set keeps the options menu from showing.
		if (menuId != null) {
			getMenuInflater().inflate(menuId, menu);
			show = true;
		}
		return show;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_photo_camera);
		item.setEnabled(isCameraEnable());
		MenuItem removeItem = menu.findItem(R.id.menu_photo_remove);
		// Removal is offered only while a photo is held; the camera item is disabled when no
		// camera is available.
		removeItem.setVisible(getCurrentBitmap() != null);
		removeItem.setEnabled(getCurrentBitmap() != null);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_photo_file:
			getFromAlbums();
			break;
		case R.id.menu_photo_camera:
			getFromCamera();
			break;
		case R.id.menu_photo_remove:
			clearImage();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ID:
			dialog = new GeneralWebViewDialog(this);
			return dialog;
		default:
			return null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ID:
			// The web dialog gets its cookie before the visitor prepares its content.
			this.dialog.generateCookie(this);
			visitor.prepareDialog(dialog, this);
			break;
		default:
		}
	}

	@Override
	protected ApiMethodsSupport<?> createApiMethodsSupport() {
		// Every response is treated as a Serializable model, and each handler reposts to the UI
		// thread before touching views.
		return new ApiMethodsSupport<Serializable>(this, new ApiMethodsSupport.RequestCallback<Serializable>() {
			@Override
			protected boolean filterOperation(int token, Operation operation) {
				// The visitor decides which operations are handled here.
				return visitor.processOperation(operation);
			}

			@Override
			public Class<Serializable> getModelClass() {
				return Serializable.class;
			}

			@Override
			protected void processSuccess(int token, final Operation operation, final String message, Uri data,
					final Serializable model) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						operationFinished(operation, model, message, SPECIAL_OK);
					}
				});
			}

			@Override
			protected void processConnectionError(Operation operation, final String internalMessage) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A connection failure only restores the form for another try and never
						// reaches the visitor.
						button.setEnabled(true);
						stateHelper.showMain();
						GUIUtils.showToast(FormActivity.this, R.string.error_connection);
					}
				});
			}

			@Override
			protected void processServerError(final Operation operation, final int code, final String internalMessage) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Server errors go to the visitor with the server's code and message and
						// no model.
						operationFinished(operation, null, internalMessage, code);
					}
				});
			}
		});
	}

	protected void operationFinished(Operation op, Serializable model, String message, int resultCode) {
		if (visitor != null) {
			visitor.processData(this, model, resultCode, message);
			// Social sharing flags are committed only after a successful request.
			if (resultCode == SPECIAL_OK && socialGUIHelper != null) {
				socialGUIHelper.commitCurrentFlags();
			}
		}
	}

	@Override
	public Map<String, String> getEventParameters() {
		// No extra statistics parameters are reported.
		return null;
	}

	public int getSpecialParams() {
		// Reports the builder type as the special parameter.
		return visitor.getBuilderType();
	}
}
