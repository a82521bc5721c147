package ru.gartador.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.stanfy.views.LoadableImageView;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.CheckinData;
import ru.gartador.data.PersonData;
import ru.gartador.data.PhotoData;
import ru.gartador.data.PlaceData;
import ru.gartador.data.PlaceRatingData;
import ru.gartador.data.WishOfferData;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.RequestBuilderVisitor;
import ru.gartador.request.builder.AddOfferWishesRequestBuilder;
import ru.gartador.request.builder.CheckInRequestBuilder;
import ru.gartador.request.builder.MarkPlaceVisitedRequestBuilder;
import ru.gartador.request.builder.PlacePhotosCountRequestBuilder;
import ru.gartador.request.builder.PlacePhotosRequestBuilder;
import ru.gartador.request.builder.PlaceRatingRequestBuilder;
import ru.gartador.request.builder.SearchPlacesRequestBuilder;
import ru.gartador.request.builder.UnMarkPlaceVisitedRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.Format;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.GeneralWebViewDialog;
import ru.gartador.utils.WebViewController;

/**
 * Profile screen for a place: it adds tabs, reacts to clicks and keeps counters, rating and offer
 * views in step with the profile data returned by requests.
 */
public class PlaceProfileTabActivity extends BaseProfileActivity<PlaceData> implements View.OnClickListener, CollectStatsActivity {
	/**
	 * Runs a checkin from inside FormActivity. executeRequest validates the comment field, locks
	 * the form and sends the request. On status 0, processData opens the result page in a web
	 * view; otherwise it unlocks the form and shows the error. Finishing, whether from that page,
	 * its dialog or its cancel, returns the discount toggle state and the returned place to the
	 * caller. The held activity is refreshed on every entry point and dropped in cleanup.
	 */
	public static class CheckinRequestBuilderVisitor extends RequestBuilderVisitor.ResponseProcessingVisitor<CheckInRequestBuilder, FormActivity> implements View.OnClickListener, DialogInterface.OnCancelListener {
		private static final long serialVersionUID = 6664726387478925505L;

		public static final String CHECKIN_VISITOR_EXTRA = "checkinVisitorExtra";
		protected static final String EXTRA_DISCOUNT = "extra_discount";
		protected static final String EXTRA_PLACE = "extra_place";

		/**
		 * id is the place id; PlaceProfileTabActivity passes getProfileId().
		 */
		public CheckinRequestBuilderVisitor(long id) {
			this.id = id;
		}

		private final long id;
		/**
		 * Result page URL from the last successful checkin; cleared before each request and loaded
		 * by prepareDialog.
		 */
		private String url = null;

		/**
		 * Place returned by the checkin; cleared at the start of every processData, so a failed
		 * reply sends back a null place.
		 */
		private PlaceData place = null;

		@Override
		public long getId() {
			return id;
		}

		@Override
		public CheckInRequestBuilder getRequestBuilder(Context context, ApiMethodsSupport<?> methodsSupport) {
			return new CheckInRequestBuilder(context, methodsSupport);
		}

		/**
		 * Current form; finishActivity only logs and returns while this is null, for example after
		 * cleanup.
		 */
		private FormActivity activity = null;

		/**
		 * Every callback passes its FormActivity through here, so the reference always points at
		 * the instance that made the latest call; a null context throws at once.
		 */
		private void setupContext(FormActivity context) {
			if (context == null) throw new NullPointerException("Context is null!!!");
			if (activity != context) activity = context;
		}

		@Override
		public void executeRequest(FormActivity context, CheckInRequestBuilder builder) {
			setupContext(context);
			// If validation fails nothing is sent and the button stays enabled.
			if (activity.comments.validate()) {
				url = null;

				// The button stays disabled until the default branch of processData re-enables it;
				// on success the form is finished instead.
				activity.button.setEnabled(false);
				activity.stateHelper.showProgress();
				activity.fillRequestBuilder(builder);
				builder.setId(id);
				builder.execute();
			}
		}

		/**
		 * Request code for the checkin result web view, handled by onActivityResult below.
		 */
		private static final int CHECKIN_AFTER_WEB = 999;

		@Override
		public void processData(FormActivity context, Object data, int statusCode, String statusMessage) {
			setupContext(context);

			place = null;
			switch (statusCode) {
				case 0:
					CheckinData c = (CheckinData) data;
					// A status 0 without CheckinData is reported with the generic server error
					// toast.
					if (c == null) {
						GUIUtils.showToast(activity, R.string.error_server_default);
						activity.button.setEnabled(true);
						activity.stateHelper.showMain();
						return;
					} else {
						// show the checkin result page
						place = c.getPlace();
						url = c.getUrl();
						// The extra uses the same string as both key and value, so it only marks
						// the web view as opened by a checkin.
						activity.startActivityForResult(Gartador.webViewIntent(activity, Uri.parse(url)).putExtra(CHECKIN_VISITOR_EXTRA, CHECKIN_VISITOR_EXTRA), CHECKIN_AFTER_WEB);
						return;
					}
				default: {
					activity.button.setEnabled(true);
					// A missing server message falls back to the generic error text.
					statusMessage = statusMessage == null? activity.getString(R.string.error_server_default): statusMessage;
					activity.stateHelper.resolveState(Constants.STATE_CHECKIN_ERROR, statusMessage);
					return;
				}
			}
		}

		@Override
		public boolean processOperation(Operation operation) {
			// Only CHECKIN operations are routed to this visitor.
			return operation == Operation.CHECKIN;
		}

		@Override
		public int getBuilderType() {
			return 0;
		}

		/**
		 * The dialog must be a GeneralWebViewDialog, or the cast throws. A click inside it and a
		 * cancel both end in finishActivity.
		 */
		@Override
		public void prepareDialog(Dialog dialog, FormActivity context) {
			setupContext(context);
			GeneralWebViewDialog webViewDialog = (GeneralWebViewDialog)dialog;
			webViewDialog.setOnClickListener(this);
			webViewDialog.setOnCancelListener(this);
			webViewDialog.loadUrl(url);
		}

		@Override
		public void onClick(View v) {
			finishActivity();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			finishActivity();
		}
		
		@Override
		public void cleanup() {
			activity = null;
		}

		/**
		 * Dismisses the form's dialog and finishes with RESULT_OK, carrying the discount toggle
		 * state and the place. It runs on both click and cancel, so cancelling the dialog also
		 * reports success.
		 */
		private void finishActivity() {
			if (activity == null) {
				Log.e(getClass().getSimpleName(), "Activity is null!");
				return;
			}
			activity.dialog.dismiss();
			activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_DISCOUNT, activity.discountButton.isChecked()).putExtra(EXTRA_PLACE, place));
			activity.finish();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only this visitor's own request code is handled. A non-OK result finishes the form
			// without setting a result here.
			if (requestCode == CHECKIN_AFTER_WEB) {
				if (resultCode == Activity.RESULT_OK) activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_DISCOUNT, activity.discountButton.isChecked()).putExtra(EXTRA_PLACE, place));
				activity.finish();
			}
		}
	}

	/**
	 * Describes a photo list request for one place, starting at offset, which is 0 with the
	 * one-argument constructor.
	 */
	public static class PhotosVisitor extends RequestBuilderVisitor<PlacePhotosRequestBuilder> {
		private static final long serialVersionUID = -6845057913481144073L;

		public PhotosVisitor(long id) {
			this.placeId = id;
			offset = 0;
		}

		public PhotosVisitor(long id, int offset) {
			this.placeId = id;
			this.offset = offset;
		}
		private final long placeId;

		private final int offset;

		@Override
		public long getId() {
			return placeId;
		}

		@Override
		public PlacePhotosRequestBuilder getRequestBuilder(Context context, ApiMethodsSupport<?> methodsSupport) {
			PlacePhotosRequestBuilder rb = new PlacePhotosRequestBuilder(context, methodsSupport).setId(placeId);
			rb.setOffset(offset);
			return rb;
		}

		@Override
		public int getBuilderType() {
			return 200;
		}
	}
	/**
	 * Inner class so it can reach this activity's rate builder and profile data.
	 */
	public class RatingListener implements GUIUtils.RatingBarListener {

		@Override
		public void onRatingSet(float rating) {
			// The rating is truncated, so 3.5 sends 3. Any value below 1 becomes 0 and is ignored.
			int iRating = (int)rating;
			if (iRating != 0) {
				getProfileData().setUserRating(iRating);
				// The same builder is reused for every rating, so earlier parameters are cleared
				// before the new ones are set.
				placeRateRequestBuilder.clear();
				placeRateRequestBuilder.setPlaceId(getProfileId()).setMark(iRating).execute();
				// Stays disabled until setRatingPlace runs after success, or onError re-enables
				// it.
				placeRatingContainer.setEnabled(false);
			}
		}

	}

	/**
	 * The first 16 characters of the simple name give "PlaceProfileTabA"; substring would throw
	 * for a class name shorter than 16 characters.
	 */
	private static final String TAG = PlaceProfileTabActivity.class.getSimpleName().substring(0, 16);

	private static final boolean DEBUG = Constants.DEBUG_GUI;

	private static final int DIALOG_ID = 1;
	/**
	 * Text sizes for the offer button, chosen in setDiscount.
	 */
	private static final float OFFER_TEXT_SIZE_SINGLE = 12.f;

	private static final float OFFER_TEXT_SIZE = 10.1f;
	private static final float OFFER_TEXT_SIE_UNWANT = 10.1f;
	private static final float OFFER_TEXT_SIZE_URL = 14.f;

	/**
	 * Distinct codes let onActivityResult route each child screen's result; any other code goes to
	 * super.
	 */
	private static final int REQUEST_CHECKIN = 123;
	private static final int REQUEST_COMMENT = 124;
	private static final int REQUEST_PHOTOS = 125;
	private static final int REQUEST_PLAN = 126;

	/**
	 * Created in onCreateDialog and kept, so showDialog can load a new URL into it while it is
	 * showing.
	 */
	private GeneralWebViewDialog dialog = null;

	private Button wishOffer;

	private RatingBar placeRating;
	private TextView totalRating;

	private TextView photosCount;
	private TextView commentsCount;
	private TextView plansCount;
	private ToggleButton iWereHere;

	private View placeRatingContainer;

	private TextView chekinsCountText;

	private TextView visitorsCountText;

	private MarkPlaceVisitedRequestBuilder markPlaceVisitedRequestBuilder;
	private UnMarkPlaceVisitedRequestBuilder unMarkPlaceVisitedRequestBuilder;
	private PlaceRatingRequestBuilder placeRateRequestBuilder;

	private AddOfferWishesRequestBuilder addOfferWishesRequestBuilder;

	/**
	 * Run again whenever the photos screen returns, so the photo counter catches up.
	 */
	private PlacePhotosCountRequestBuilder placePhotosCountRB = null;

	private TextView weRecommend;

	@Override
	public int getTabIndexByToken(int requestToken) {
		// Token 4 selects tab index 1; every other token selects index 0.
		if (requestToken == 4) return 1;
		return 0;
	}

	/**
	 * Builds the auxiliary request builders bound to this place id. The rate builder is left
	 * unbound because RatingListener sets the place id on every request. Then it looks up the
	 * views and points all their clicks at onClick.
	 */
	@Override
	protected void initialize(Bundle savedInstanceState) {
		setMainPartView(R.layout.tabs_place_profile);

		getActionBarSupport().onNewChild();

		long placeId = getProfileId();
		
		placeRateRequestBuilder = new PlaceRatingRequestBuilder(this, getApiMethodsSupport());
		markPlaceVisitedRequestBuilder = new MarkPlaceVisitedRequestBuilder(this, getApiMethodsSupport()).setPlaceId(placeId);
		unMarkPlaceVisitedRequestBuilder = new UnMarkPlaceVisitedRequestBuilder(this, getApiMethodsSupport()).setPlaceId(placeId);

		addOfferWishesRequestBuilder = new AddOfferWishesRequestBuilder(this, getApiMethodsSupport()).setPlaceId(placeId);

		placePhotosCountRB = new PlacePhotosCountRequestBuilder(this, getApiMethodsSupport()).setPlaceId(placeId);

		findViewById(R.id.image_main).setOnClickListener(this);

		placeRating = (RatingBar)findViewById(R.id.progress_rate);
		totalRating = (TextView)findViewById(R.id.rate_counter);
		photosCount = (TextView)findViewById(R.id.bubble_photo);
		commentsCount = (TextView)findViewById(R.id.bubble_comments);
		plansCount = (TextView)findViewById(R.id.bubble_calendar);
		iWereHere = (ToggleButton)findViewById(R.id.place_were_here_button);
		iWereHere.setOnClickListener(this);
		wishOffer = (Button)findViewById(R.id.button_discount);
		wishOffer.setOnClickListener(this);
		placeRatingContainer = findViewById(R.id.place_mark);
		placeRatingContainer.setOnClickListener(this);

		weRecommend = (TextView)findViewById(R.id.recommend_button);
		weRecommend.append(" ");
		weRecommend.setOnClickListener(this);

		findViewById(R.id.button_checkin).setOnClickListener(this);
		findViewById(R.id.profile_stats).setOnClickListener(this);

		findViewById(R.id.place_comments_button).setOnClickListener(this);
		findViewById(R.id.photo_button).setOnClickListener(this);

		findViewById(R.id.bubble_comments).setOnClickListener(this);
		findViewById(R.id.bubble_photo).setOnClickListener(this);
		findViewById(R.id.bubble_calendar).setOnClickListener(this);

		findViewById(R.id.place_calendar_button).setOnClickListener(this);
	}

	/**
	 * Runs with the loaded place. The details tab is added only when a description URL exists.
	 * Then counters, rating, legend, toggle, offer button and the recommend link are drawn from
	 * the data.
	 */
	@Override
	protected void setupProfile(PlaceData data) {
		String descrUrl = data.getDescriptionUrl();

		addTab(R.string.tab_activity, "activity", new Intent(this, EventsActivity.class).putExtra("place_events", data.getId()));

		if (!TextUtils.isEmpty(descrUrl)) {
			addTab(R.string.tab_place_details, "details", Gartador.webViewIntent(this, Uri.parse(descrUrl), WebViewController.GeneralActivityWebViewController.INSTANCE));
		}

		setCounts();

		setRatingPlace();

		updateLegend();
		
		// On and off texts are identical, so the toggle's label never changes with its state; only
		// the gender picks the wording.
		if (getGartador().getAuthManager().isFeemale()) {
			iWereHere.setTextOn(getText(R.string.i_were_here_female));
			iWereHere.setTextOff(getText(R.string.i_were_here_female));
		} else {
			iWereHere.setTextOn(getText(R.string.i_were_here));
			iWereHere.setTextOff(getText(R.string.i_were_here));
		}

		// Shown as checked if the place was either marked visited or checked in.
		iWereHere.setChecked(data.isVisited()||data.isCheckined());

		WishOfferData offerData = new WishOfferData();
		offerData.setOfferText(data.getOfferText());
		offerData.setOfferWishesCounter(data.getOfferWishesCount());
		offerData.setOfferUri(data.getOfferUri());
		setDiscount(offerData, data.isOfferWishes());

		// The recommend link is shown only when the place is recommended and has a recommended
		// URL.
		if (data.isRecommended() && !TextUtils.isEmpty(data.getRecommendedUrl())) {
			weRecommend.setVisibility(View.VISIBLE);
		} else {
			weRecommend.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the managed dialog is wrapped so that any failure during teardown is only
		// logged.
		try {
			dialog = null;
			removeDialog(DIALOG_ID);
		} catch (Throwable t) {
			Log.w(getClass().getSimpleName(), "Error while destroying", t);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ID:
				// The new dialog is also kept in the field for showDialog and dismissDialog.
				dialog = this.dialog = new GeneralWebViewDialog(this);
				break;

			default:
				dialog = null;
		}

		return dialog;
	}

	/**
	 * Runs each time the managed dialog is shown. It reloads the recommended URL and sends clicks
	 * to onClick, where button_close_help dismisses the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_ID:
				this.dialog.generateCookie(this);
				this.dialog.setOnClickListener(this);
				this.dialog.loadUrl(getProfileData().getRecommendedUrl());

			default:
		}
	}

	/**
	 * An open dialog is reused by loading the URL into it; otherwise the managed dialog path runs
	 * onCreateDialog once and onPrepareDialog on every show.
	 */
	private void showDialog(String url) {
		if (dialog != null && dialog.isShowing()) {
			dialog.loadUrl(url);
		} else {
			showDialog(DIALOG_ID);
		}
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected RequestBuilder createMainRequestBuilder(long args) {
		return new SearchPlacesRequestBuilder(this, getApiMethodsSupport()).setPlaceId(args);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_checkin:
				PlaceData place = getProfileData();
				// A discount is requested only when the place has no offer URI and the user
				// already wished for an offer; with an offer URI this is always false. hasDiscount
				// is only logged.
				boolean isDiscountRequested = place.getOfferUri() == null? place.isOfferWishes() : false;
				boolean hasDiscount = place.getOfferUri() != null;
				if (DEBUG) {
					Log.d(TAG, String.format("Making checkin; want discount: %s; has discount %s", isDiscountRequested, hasDiscount));
				}
				startActivityForResult(Gartador.checkinFormIntent(this, new CheckinRequestBuilderVisitor(getProfileId()), isDiscountRequested), REQUEST_CHECKIN);
				break;

			case R.id.image_main:
				// Opens the gallery on a one-item list made from the place itself, starting at
				// index 0.
				PhotoData pd = new PhotoData(getProfileData());
				ArrayList<PhotoData> data = new ArrayList<PhotoData>();
				data.add(pd);
				startActivity(Gartador.galleryIntent(this, data, 0));
				break;

			case R.id.button_close_help:
				dismissDialog();
				break;

			case R.id.photo_button:
			case R.id.bubble_photo:
				startActivityForResult(Gartador.photosIntent(this, new PhotosVisitor(getProfileId()), true, false), REQUEST_PHOTOS);
				break;

			case R.id.recommend_button:
				showDialog(getProfileData().getSpecialNearbyUrl());
				break;

			case R.id.profile_stats:
				// A place with a legend opens its visitors list; without one, the legend URL opens
				// in a web view. The event is logged in both cases.
				if (getProfileData().hasLegend())
					startActivity(Gartador.visitorsIntent(this, getProfileId()));
				else
					startActivity(Gartador.webViewIntent(this, Uri.parse(getProfileData().getLegendUrl()), WebViewController.ProfileWebViewController.INSTANCE));
				FlurryHelper.onEvent("A:Legend");
				break;
			case R.id.button_discount:
				// it's discount button. 
				PlaceData pData = getProfileData();
				// With no offer URI, the toast is always shown. The wish request is sent only the
				// first time, with the button swapped for a progress view until setDiscount or
				// onError restores it. With an offer URI the coupon screen opens.
				if (pData.getOfferUri() == null) {
					GUIUtils.showToast(this, R.string.offer_thanks);
					if (!pData.isOfferWishes()) {
						wishOffer.setVisibility(View.GONE);
						findViewById(R.id.discount_progress).setVisibility(View.VISIBLE);
						wishOffer.setEnabled(false);
						addOfferWishesRequestBuilder.execute();
					}
				} else startActivity(Gartador.couponIntent(this, pData.getOfferUri()));
				break;
		case R.id.place_mark:
			// The dialog starts at the user's current rating and reports the choice to
			// RatingListener.
			GUIUtils.createRattingBarDialog(this, new RatingListener(), getProfileData().getUserRating().intValue()).show();
			break;
		case R.id.place_comments_button:
		case R.id.bubble_comments: 
			startActivityForResult(Gartador.placeCommentsIntent(this, getProfileId()), REQUEST_COMMENT);
			break;
		case R.id.place_calendar_button:
		case R.id.bubble_calendar:
			startActivityForResult(Gartador.planVisitIntent(this, getProfileId()), REQUEST_PLAN);
			break;
		case R.id.place_were_here_button:
			// The click has already flipped the toggle, so isChecked gives the new state. A
			// checked-in place is forced back to checked, since a checkin cannot be unmarked here.
			if (getProfileData().isCheckined()) {
				iWereHere.setChecked(true);
				GUIUtils.showToast(this, R.string.allready_checkined);
			} else if (iWereHere.isChecked()){
				markPlaceVisitedRequestBuilder.execute();
			} else {
				unMarkPlaceVisitedRequestBuilder.execute();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CHECKIN:
				// Clicks the offer button for the user if they asked for a discount in the form
				// and the button is enabled. That happens when no wish was sent before and no
				// offer URI came back, which sends the wish, or when the returned place has an
				// offer URI, which opens the coupon. Example: no earlier wish, null place,
				// discount checked → click → wish request.
				if (resultCode == Activity.RESULT_OK && getProfileData() != null) {
					boolean previousRequestedDiscount = getProfileData().isOfferWishes();
					boolean isDiscountRequested = data.getBooleanExtra(CheckinRequestBuilderVisitor.EXTRA_DISCOUNT, false);
					PlaceData place = (PlaceData)data.getSerializableExtra(CheckinRequestBuilderVisitor.EXTRA_PLACE);
					boolean shouldClick = false;
					if (
							isDiscountRequested // only if we're wishing it
							&& wishOffer.isEnabled() && (
									(
											!previousRequestedDiscount && (place == null || place.getOfferUri() == null)
									)
									||
									(place != null && place.getOfferUri() != null)
							)
					) {
						shouldClick = true;
					}
					if (shouldClick) wishOffer.performClick();
					// Reloads the profile with the place returned by the checkin, which may be
					// null.
					reload(place);
				}
				break;
			case REQUEST_COMMENT:
				if (resultCode == Activity.RESULT_OK && getProfileData() != null) {
					// A missing count becomes 0, which hides the comments bubble.
					getProfileData().setCommentCount(data.getIntExtra("comments_count", 0));
					setCounts();
				}
				break;
			case REQUEST_PHOTOS:
				// Runs whatever the result code, since photos may have been added.
				placePhotosCountRB.execute();
				break;
			case REQUEST_PLAN:
				if (resultCode == RESULT_OK && getProfileData() != null) {
					// A missing count becomes -1, which setCountOrHide hides.
					getProfileData().setMeetingsCount(data.getIntExtra("extra_meetings", -1));
					setCounts();
				}
				break; 
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected ApiMethodsSupport<?> createApiMethodsSupport() {
		return new ApiMethodsSupport<>(this, new RequestCallback() {

			@Override
			protected boolean filterOperation(int token, Operation operation) {
				// Reports true for the base class's operations and for the five auxiliary builders
				// created in initialize, so their replies reach this callback.
				boolean filter = super.filterOperation(token, operation)
								|| operation == placeRateRequestBuilder.getOperation()
								|| operation == markPlaceVisitedRequestBuilder.getOperation()
								|| operation == unMarkPlaceVisitedRequestBuilder.getOperation()
								|| operation == addOfferWishesRequestBuilder.getOperation()
							    || operation == placePhotosCountRB.getOperation();
				return filter;
			}

			@Override
			protected void onError(Operation op) {
				// Any failed operation restores both the offer button and the rating control,
				// whichever request failed.
				super.onError(op);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						wishOffer.setVisibility(View.VISIBLE);
						findViewById(R.id.discount_progress).setVisibility(View.GONE);
						wishOffer.setEnabled(true);
						placeRatingContainer.setEnabled(true);
					}
				});
			}

			@Override
			protected void processSuccess(int token, Operation op, String message,
					Uri uri, Serializable model) {
				// The profile data is updated right here, while view updates are posted to the UI
				// thread. A NullPointerException thrown inside those posted runnables happens
				// later and is not caught by this try.
				try {
					if (op == placeRateRequestBuilder.getOperation()) {
						PlaceRatingData data = (PlaceRatingData)model;
						PlaceData place = getProfileData();
						place.setRating(data.getRating());
						place.setUserRatingTotalCount(data.getTotalVotesCount());

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setRatingPlace();
							}
						});
					} else if (op == addOfferWishesRequestBuilder.getOperation()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								if (getProfileData() != null) {
									getProfileData().setOfferWishes(true);
								}
								setDiscount((WishOfferData)model, true);
							}
						});
					} else if (op == placePhotosCountRB.getOperation()) {
						Integer photosCount = (Integer)model;
						// A null count is stored as 0, which hides the photo bubble.
						if (getProfileData() != null) getProfileData().setPhotosCount(photosCount == null ? 0 : photosCount);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setCounts();
							}
						});
					} else {
						super.processSuccess(token, op, message, uri, model);
					}
				} catch (NullPointerException e) {
					StringBuilder b = new StringBuilder(200);
					b.append("getProfileData() = ").append(getProfileData()).append("\n");
					StringWriter w = new StringWriter();
					PrintWriter writer = new PrintWriter(w);
					e.printStackTrace(writer);
					b.append(w.toString());
					// A NullPointerException is reported as an error event, together with the
					// profile data and the stack trace, instead of crashing.
					FlurryHelper.onError("NPE in PlaceProfileTabActivity", b.toString(), e.getClass().getName());
				}
			}
		});
	}

	/**
	 * Shows and enables the button with the offer HTML text and hides the progress view. Size: a
	 * wish with no URI gives 12 if the wish counter is ≤ 1, otherwise 10.1; a URI gives 14;
	 * otherwise 10.1. Example: wished, counter 3, no URI → 10.1.
	 */
	private void setDiscount(WishOfferData model, boolean wantsDiscount) {
		Button wishOffer = this.wishOffer;
		wishOffer.setText(Html.fromHtml(model.getOfferText()));
		wishOffer.setVisibility(View.VISIBLE);
		findViewById(R.id.discount_progress).setVisibility(View.GONE);
		wishOffer.setEnabled(true);
		if (wantsDiscount && model.getOfferUri() == null) {
			if (model.getOfferWishesCounter() <= 1)
				wishOffer.setTextSize(OFFER_TEXT_SIZE_SINGLE);
			else
				wishOffer.setTextSize(OFFER_TEXT_SIZE);
		} else {
			if (model.getOfferUri() != null)
				wishOffer.setTextSize(OFFER_TEXT_SIZE_URL);
			else
				wishOffer.setTextSize(OFFER_TEXT_SIZE);
		}
	}

	/**
	 * Without a legend person, it shows the legend message and icon; otherwise it shows the
	 * counts, name, avatar and rank icon.
	 */
	private void updateLegend() {
		PersonData legend = getProfileData().getLegend();
		if (legend == null) {
			hasNoLegend(getProfileData().getLegendMessage(), getProfileData().getLegendIcon());
		} else {
			setLegendData(getProfileData().getUsersCount(), getProfileData().getCheckinCount(),
					legend.getFullName(), legend.getImagelink44(), legend.getRankIcon());
		}
	}

	/**
	 * Three plural forms; Format.getPlural picks one from the count.
	 */
	private static final int[] CHEKINS_PLURALS = new int[] {
		R.string.checkins, R.string.checkins1, R.string.checkins2
	};

	private static final int[] VISITORS_PLURALS = new int[] {
		R.string.persons, R.string.persons1, R.string.persons2
	};

	private void setLegendData(String participantCountText, int checkinCount, String legendText,
			String avatarUrl, String legendImageUrl) {
		if (DEBUG) Log.d(TAG, "setLegendData start");

		chekinsCountText = (TextView) findViewById(R.id.chekin_count_text);
		String format;
		// A zero or negative count skips plural selection and uses the first form.
		if (checkinCount > 0)
			format = getString(Format.getPlural(checkinCount, CHEKINS_PLURALS));
		else 
			format = getString(R.string.checkins);
		chekinsCountText.setText(
				Html.fromHtml(String.format(format, checkinCount)));

		visitorsCountText = (TextView) findViewById(R.id.visitors_count_text);
		// Null participant text shows as empty.
		visitorsCountText.setText(participantCountText != null ? Html.fromHtml(participantCountText) : "");

		TextView t = (TextView) findViewById(R.id.legend_of_place);
		t.setText(getString(R.string.legend)+" "+legendText+" ");

		LoadableImageView avatar = (LoadableImageView) findViewById(R.id.avatar_image);
		avatar.setImagesManagerContext(getImagesContext());
		avatar.setImageURI(Uri.parse(avatarUrl));

		LoadableImageView legend = (LoadableImageView) findViewById(R.id.legend_avatar);
		legend.setImagesManagerContext(getImagesContext());
		legend.setImageURI(Uri.parse(legendImageUrl));

	
		// Reverses what hasNoLegend hides and shows.
		findViewById(R.id.no_legend_text).setVisibility(View.GONE);
		findViewById(R.id.legend_of_place).setVisibility(View.VISIBLE);
		chekinsCountText.setVisibility(View.VISIBLE);
		visitorsCountText.setVisibility(View.VISIBLE);
		
		if (DEBUG) Log.d(TAG, "setLegendData end");
	}

	/**
	 * Uses a fixed no-legend avatar. The legend image is loaded only when its URL is non-empty,
	 * drawn in a software layer on API 11 and newer.
	 */
	private void hasNoLegend(String legendMessage, String legendImageUrl) {
		TextView t = (TextView) findViewById(R.id.no_legend_text);
		t.setText(legendMessage);

		LoadableImageView avatar = (LoadableImageView) findViewById(R.id.avatar_image);
		avatar.setImageDrawable(getResources().getDrawable(R.drawable.icon_no_legend));

		if (!TextUtils.isEmpty(legendImageUrl)) {
			LoadableImageView legend = (LoadableImageView) findViewById(R.id.legend_avatar);
			if (Build.VERSION.SDK_INT >= 11) {
		        legend.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    }
			legend.setImagesManagerContext(getImagesContext());
			legend.setImageURI(Uri.parse(legendImageUrl));
		}

		findViewById(R.id.chekin_count_text).setVisibility(View.GONE);
		findViewById(R.id.visitors_count_text).setVisibility(View.GONE);
		findViewById(R.id.legend_of_place).setVisibility(View.GONE);
		t.setVisibility(View.VISIBLE);
	}

	private void setRatingPlace() {
		PlaceData placeData = getProfileData();
		// The rating bar gets the rating truncated to an int.
		placeRating.setRating(placeData.getRating().intValue());
		int votesCount = placeData.getUserRatingTotalCount();
		// A count of zero leaves the previous text in place.
		if (votesCount != 0)
			totalRating.setText(String.valueOf(votesCount) + " ");
		// Same view as placeRatingContainer, which RatingListener disabled while the rating was
		// sent.
		findViewById(R.id.place_mark).setEnabled(true);
	}

	private void setCounts() {
		// Does nothing until profile data exists.
		if (getProfileData() != null) {
			PlaceData placeData = getProfileData();
			setCountOrHide(placeData.getPhotosCount(), photosCount);
			setCountOrHide(placeData.getCommentCount(), commentsCount);
			setCountOrHide(placeData.getMeetingsCount(), plansCount);
		}
	}

	private void setCountOrHide(int count, TextView textView) {
		// Zero or negative counts hide the bubble instead of showing 0.
		if (count <= 0)
			textView.setVisibility(View.GONE);
		else {
			textView.setText(String.valueOf(count));
			textView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Map<String, String> getEventParameters() {
		// Statistics parameters for this screen: type is always "info".
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("type", "info");
		return parameters;
	}
}
