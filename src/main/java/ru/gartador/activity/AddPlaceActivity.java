/*
 * Runs a three-step wizard for adding a place: a map step where the user drops a point, then two
 * form pages, then a post to the server. The activity switches the tabs and the flipper, handles
 * Next, send and back, and fires the location and type requests. The inner StepsLogic owns the
 * form fields, their dialogs, validation and the new-place request. StateHolder carries the step,
 * the loaded data and the selections across configuration changes. Request results come back
 * through the ApiMethodsSupport callback and reach the form on the UI thread; a successful post
 * opens the new place's profile.
 */
package ru.gartador.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.stanfy.forms.BaseFormLogic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.activity.map.RequestLocationOverlay;
import ru.gartador.data.LocationData;
import ru.gartador.data.MappedParcel;
import ru.gartador.data.PlaceType;
import ru.gartador.data.PlaceTypesList;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.GetLocByAddressRequestBuilder;
import ru.gartador.request.builder.NewPlaceRequestBuilder;
import ru.gartador.request.builder.PlaceTypesLocationRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.GUIUtils;
import ru.gartador.widget.ProgressDialog;

/**
 * The add place activity, which allows to add a new place.
 * 
 */
public class AddPlaceActivity extends BaseMapActivity implements View.OnClickListener, CollectStatsActivity {

  /** Dialog code. */
  final static int DIALOG_RATE = 100;
  /** Dialog code. */
  final static int DIALOG_PROGRESS_LOCATION = 101;
  /** Dialog code. */
  final static int DIALOG_LIST_TYPES = 102;
  /** Dialog code. */
  final static int DIALOG_LIST_SUBTYPES = 103;
  /** Dialog code. */
  final static int DIALOG_PROGRESS_POST = 104;
  /** Number of fields on the second step. */
  static final int STEP_2_NUMBER_OF_FIELDS = 6;
  /** Number of fields on the third step. */
  static final int STEP_3_NUMBER_OF_FIELDS = 7;
  /** Steps flipper. */
  private ViewFlipper stepsFlipper;
  /** Next step button. */
  private View nextButton;
  /** State holder. */
  private StateHolder state;
  /** Request builder for posting a new place. */
  private NewPlaceRequestBuilder newPlaceRB = null;
  /** Request builder for retrieving place types and location. */
  private PlaceTypesLocationRequestBuilder placeTypesLocRB = null;
  /** Request builder for retrieving location using address. */
  private GetLocByAddressRequestBuilder locByAddressRB = null;
  /** Overlay for point request. */
  private RequestLocationOverlay overlay;
  /** Steps logic. */
  private StepsLogic stepsLogic;

  /**
   * State holder.
   */
  private static class StateHolder {
    /** Step number. */
    int step = 0;
    /** Last insert point latitude value. */
    int lastLat;
    /** Last insert point longitude value. */
    int lastLon;
    /** Set zoom. */
    boolean zoomSet;
    /** Place types list. */
    PlaceTypesList placeTypesList;
    /** Type code. */
    int type = Integer.MIN_VALUE;
    /** SubType code. */
    int subtype = Integer.MIN_VALUE;
    /** Last address information. */
    LocationData locationData;
    /** Previous step view. */
    View prevStepView;
    /** Pending post place flag. */
    boolean pendingPost = false;
    /** State of the logic object. */
    Object logicState;
    /** Custom subtype text. */
    CharSequence subtypeText;
    /** the state of the request location overlay. */
    Object overlayState;
    /** Whether the notifications bar was shown. */
    boolean notificationsBarState;

    /**
     * Checks whether we need to ask addressing info.
     * @param current current position
     * @return true if we need to get address
     */
    public boolean isGeocodingRequired(final GeoPoint current) {
      // Geocoding is skipped only when an address is already held and the point is unchanged since
      // the last request. Example: a request sent for 55755800,37617300 stores those values, so
      // asking again with the same point returns false, while moving the pin by one microdegree
      // returns true.
      boolean ask = true;
      if (DEBUG) {
        Log.d("MapA", "Location data: " + locationData);
      }
      if (locationData != null) {
        if (DEBUG) {
          Log.d("MapA", "last: " + lastLat + "," + lastLon + " vs current: " + current);
        }
        // lastLat and lastLon are written by fillLocationToBuilder when a request is sent, not
        // when the response arrives, so the comparison is against the last requested point.
        if (lastLat == current.getLatitudeE6() && lastLon == current.getLongitudeE6()) {
          ask = false;
        }
      }
      return ask;
    }
  }

  /** Saved state key for the pending post flag. */
  private static final String KEY_PENDING = "post_pending";


  @Override
  protected void initialize(final Bundle icicle) {
    // The API service lock taken here is released in keyDown when back is pressed on the map step,
    // or in finishPost after a successful post.
    getGartador().lockApiService();
    super.initialize(icicle);

    // state must already exist at this point, and in this class only handleIntent and restore
    // assign it; a saved bundle can only override the pending-post flag.
    if (icicle != null) {
      state.pendingPost = icicle.getBoolean(KEY_PENDING, state.pendingPost);
    }

    // create request builders
    newPlaceRB = new NewPlaceRequestBuilder(this, getApiMethodsSupport());
    placeTypesLocRB = new PlaceTypesLocationRequestBuilder(this, getApiMethodsSupport());
    locByAddressRB = new GetLocByAddressRequestBuilder(this, getApiMethodsSupport());


    // init UI
    stepsFlipper = (ViewFlipper) findViewById(R.id.add_palce_flipper);
    // Steps 0 to 2 map directly to flipper children through setDisplayedChild, so any other child
    // count would break the step switching.
    if (stepsFlipper.getChildCount() != 3) {
      throw new IllegalStateException("Flipper MUST contain 3 elements");
    }

    // All three tabs start unselected and clickable; onStep then selects the current one. This
    // matters after rotation, when prevStepView has been cleared and the old tab could not
    // otherwise be deselected.
    initStepButton(findViewById(R.id.step1));
    initStepButton(findViewById(R.id.step2));
    initStepButton(findViewById(R.id.step3));

    nextButton = findViewById(R.id.next_step);
    nextButton.setOnClickListener(this);

    // StepsLogic reads state in its constructor, so it can only be built after state has been set.
    // A retained logic state is applied before the first onStep so the restored field values are
    // visible.
    stepsLogic = new StepsLogic();
    if (state.logicState != null) {
      stepsLogic.setState(state.logicState);
    }
    // Re-enters the saved step. Because prevStep equals the step here, a restored form page does
    // not re-trigger geocoding, but it still loads the place types if they are missing.
    onStep(state.step, findViewById(getStepViewId(state.step)));

    // prepare action bar
    getActionBarSupport().addSendButton(this, true);
  }

  /**
   * Init step button.
   * @param v view
   */
  private void initStepButton(final View v) {
    // The step tab views act as buttons; setSelected below also disables and unfocuses the active
    // tab, so clicking it again does nothing.
    v.setOnClickListener(this);
    v.setEnabled(true);
    v.setSelected(false);
    v.setFocusable(true);
  }

  /**
   * Set view selection.
   * @param v view
   * @param selection selection
   */
  private static void setSelected(final View v, final boolean selection) {
    // A selected tab is disabled, and an unselected one is enabled, so only the other tabs respond
    // to clicks.
    v.setSelected(selection);
    v.setEnabled(!selection);
    v.setFocusable(!selection);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Snapshots everything that must outlive the activity instance. prevStepView is cleared
    // because it belongs to the old view hierarchy.
    state.overlayState = overlay.retrieveState();
    state.notificationsBarState = getNotificationBarSupport().isNotificationsShown();
    state.prevStepView = null;
    state.logicState = stepsLogic.getState();
    // The superclass returns its zoom flag as a Boolean; it is kept in the holder so
    // resolveZoomSet can read it back after restore.
    state.zoomSet = (Boolean) super.onRetainNonConfigurationInstance();
    return state;
  }

  @Override
  protected void handleIntent() {
    super.handleIntent();
    // A fresh start gets a new state holder and an overlay with no saved state. The toast asks the
    // user to wait for a location fix.
    state = new StateHolder();
    // prepare overlay
    configureOverlay(null);

    GUIUtils.showToast(this, R.string.wait_location);
  }

  @Override
  protected void restore(final Object data) {
    // Reuses the holder retained by onRetainNonConfigurationInstance, so the loaded types, address
    // data and selections survive rotation without new requests.
    state = (StateHolder) data;
    // configure overlay
    configureOverlay(state.overlayState);

    // The notification bar is forced back if it was showing when the previous instance retained
    // its state.
    if (state.notificationsBarState) {
      getNotificationBarSupport().force();
    }
  }

  /**
   * Prepares the overlay.
   * @param st state from data
   */
  private void configureOverlay(final Object st) {
    // The overlay is both kept in a field, for reading the last set point, and installed on the
    // map.
    overlay = getHelper().createRequestLocationOverlay(st);
    setOverlay(overlay);
  }

  @Override
  protected void destroyHelpers() {
    // The form logic is destroyed before the superclass helpers.
    stepsLogic.destroy();
    super.destroyHelpers();
  }

  @Override
  protected int getLayout() {
    return R.layout.add_place;
  }

  @Override
  protected boolean resolveZoomSet(final Object data) {
    // Without retained data, such as on a fresh start, the zoom is treated as not set.
    return data != null && ((StateHolder) data).zoomSet;
  }

  /**
   * Validation rule.
   */
  private static class ValidationRule {
    /** Step number. */
    final int step;
    /** Field to validate. */
    final TextView textView;
    /** Field name. */
    final String fieldName;
    /** Max length. */
    final int maxLength;
    /**
     * Constructor.
     * @param step step number
     * @param tv text view
     * @param name field name
     * @param len max length
     */
    public ValidationRule(final int step, final TextView tv, final String name, final int len) {
      super();
      this.step = step;
      this.textView = tv;
      this.fieldName = name;
      this.maxLength = len;
    }
  }

  /**
   * Logic for tabbed form.
   */
  private class StepsLogic extends BaseFormLogic implements GUIUtils.RatingBarListener {
    /** Name container. */
    private TextView name = (TextView) addContainer(R.id.place_name, R.id.place_name_text, true, true);
    /** Type container. */
    private TextView type = (TextView) addContainer(R.id.place_type, R.id.place_type_text, true, true);
    /** Subtype container. */
    private TextView subtype = (TextView) addContainer(R.id.place_subtype, R.id.place_subtype_text);
    /** Country container. */
    private TextView country;
    /** City container. */
    private TextView city;
    /** Address container. */
    private TextView address;
    /** Phone container. */
    private TextView phone;
    /** Average bill container. */
    private TextView bill;
    /** Web-site container. */
    private TextView site;
    /** Rate control. */
    private RatingBar rate;
    /** Wifi control. */
    private CompoundButton wifi;
    /** Parking control. */
    private CompoundButton parking;
    /** Description. */
    private TextView description;
    /** Validators. */
    private ValidationRule[] validationRules;

    /**
     * Constructor allocates validators.
     */
    public StepsLogic() {
      // The capacity is 6 + 7 = 13, which equals the containers added: name, type and subtype in
      // the field initializers, which run before this body, plus the ten below.
      super(STEP_2_NUMBER_OF_FIELDS + STEP_3_NUMBER_OF_FIELDS, AddPlaceActivity.this);
      // Subtype stays disabled until a type has been chosen; Integer.MIN_VALUE marks "no type
      // yet".
      subtype.setEnabled(state.type != Integer.MIN_VALUE);

      // These containers are registered in the body and after the three field initializers, so
      // their registration order follows name, type and subtype.
      country = (TextView) addContainer(R.id.place_country, R.id.place_country_text);
      city = (TextView) addContainer(R.id.place_city, R.id.place_city_text);
      address = (TextView) addContainer(R.id.place_address, R.id.place_address_text);
      phone = (TextView) addContainer(R.id.place_phone, R.id.place_phone_text);
      bill = (TextView) addContainer(R.id.place_bill, R.id.place_bill_text);
      site = (TextView) addContainer(R.id.place_site, R.id.place_site_text);
      rate = (RatingBar) addContainer(R.id.place_rate, R.id.place_rate_indicator);
      wifi = (CompoundButton) addContainer(R.id.place_wifi, R.id.place_wifi_check);
      parking = (CompoundButton) addContainer(R.id.place_parking, R.id.place_parking_check);
      description = (TextView) addContainer(R.id.place_description, R.id.place_description_text);

      // build validation rules
      validationRules = new ValidationRule[] {
          new ValidationRule(1, name, getString(R.string.place_name), 255),
          new ValidationRule(1, subtype, getString(R.string.place_subtype), 100),
          new ValidationRule(1, country, getString(R.string.place_country), 255),
          new ValidationRule(1, city, getString(R.string.place_city), 255),
          new ValidationRule(1, address, getString(R.string.place_address), 255),

          new ValidationRule(2, phone, getString(R.string.place_phone), 255),
          new ValidationRule(2, description, getString(R.string.place_description), 1000),
          new ValidationRule(2, site, getString(R.string.place_site), 255),
          new ValidationRule(2, bill, getString(R.string.place_bill), 255),
      };
    }

    /**
     * Wizard events.
     */
    public void wizard() {
      View w = null;
      // Opens the editor for the first empty required field in the order name, type, subtype. It
      // is called after each name or type result, so the user is led from one field to the next.
      // The call resolves to StepsLogic's own onClick, not the activity's.
      if (TextUtils.isEmpty(name.getText())) {
        w = findViewById(R.id.place_name);
      } else if (TextUtils.isEmpty(type.getText())) {
        w = findViewById(R.id.place_type);
      } else if (TextUtils.isEmpty(subtype.getText())) {
        w = findViewById(R.id.place_subtype);
      }
      if (w != null) {
        onClick(w);
      }
    }

    /**
     * Prepares progress dialog.
     * @param message message text resource id
     * @return dialog instance
     */
    private ProgressDialog progress(final int message) {
      ProgressDialog pd = new ProgressDialog(AddPlaceActivity.this);
      // Not cancelable, so it stays up until a request callback or finishPost removes it.
      pd.setCancelable(false);
      pd.setMessage(getText(message));
      return pd;
    }

    /**
     * List dialog.
     * @param adapter list adapter
     * @return dialog
     */
    private Dialog listDialog(final ListAdapter adapter) {
      final ListView listView = new ListView(AddPlaceActivity.this);
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      listView.setAdapter(adapter);
      final int white = getResources().getColor(R.color.white);
      listView.setBackgroundColor(white);
      listView.setCacheColorHint(white);
      // The fixed android.R.id.list id lets onPrepareDialog and onDialogOk find this list inside
      // the dialog.
      listView.setId(android.R.id.list);
      // Both buttons report to this logic object; OK is then handled in onDialogOk, which reads
      // the checked row.
      final Dialog typesDialog = initAlertBuilder()
          .setView(listView)
          .setNegativeButton(R.string.cancel, this)
          .setPositiveButton(R.string.ok, this)
          .create();
      return typesDialog;
    }

    @Override
    public Dialog onCreateDialog(final int id) {
      Dialog d = null;
      switch (id) {
        case DIALOG_RATE:
          // The rating dialog is created with 0 and gets the current rating each time in
          // onPrepareDialog.
          d = GUIUtils.createRattingBarDialog(AddPlaceActivity.this, this, 0);
          break;
        case DIALOG_PROGRESS_LOCATION:
          d = progress(R.string.add_place_wait_address);
          break;
        case DIALOG_PROGRESS_POST:
          d = progress(R.string.please_wait);
          break;
        case DIALOG_LIST_TYPES:
          // Returns null while the types are not loaded; onClick only shows this dialog when the
          // list exists.
          if (state.placeTypesList != null) {
            d = listDialog(new ArrayAdapter<PlaceType>(AddPlaceActivity.this, R.layout.list_item_single_choice,
                0, state.placeTypesList));
          }
          break;
        case DIALOG_LIST_SUBTYPES:
          // Created without an adapter, because the subtype rows depend on the chosen type;
          // onPrepareDialog sets a new adapter each time the dialog is shown.
          d = listDialog(null);
          break;
        default:
          d = super.onCreateDialog(id);
      }
      return d;
    }

    @Override
    public void onPrepareDialog(final int id, final Dialog d) {
      ListView list;
      switch (id) {
        case DIALOG_RATE:
          final RatingBar rate = (RatingBar) d.findViewById(R.id.progress_rate);
          rate.setRating(this.rate.getRating());
          break;
        case DIALOG_LIST_TYPES:
          list = (ListView) d.findViewById(android.R.id.list);
          // state.type is a position in placeTypesList, not a type id, so it can check and scroll
          // to the row directly.
          list.setItemChecked(state.type, true);
          list.setSelection(state.type);
          break;
        case DIALOG_LIST_SUBTYPES:
          list = (ListView) d.findViewById(android.R.id.list);
          // The child list is rebuilt from the currently selected type on every showing, so
          // changing the type also changes the rows offered here.
          final PlaceTypesList subs = state.placeTypesList.get(state.type).getChildrenTypes();
          list.setAdapter(new ArrayAdapter<PlaceType>(AddPlaceActivity.this, R.layout.list_item_single_choice,
              0, subs));
          list.setItemChecked(state.subtype, true);
          list.setSelection(state.subtype);
          break;
        default:
          // nothing to do
          break;
      }
      super.onPrepareDialog(id, d);
    }

    /**
     * Handler for location retrieval by address action.
     * @param location location instance
     */
    public void setAddress(final LocationData location) {
      // Fills the three address fields from the geocoding result; it overwrites anything the user
      // typed there.
      country.setText(location.getCountry());
      city.setText(location.getCity());
      address.setText(location.getFullStreet());
    }

    /**
     * Handles types load action.
     */
    public void onIncomingTypes() {
      // disable subtypes
      subtype.setEnabled(false);
    }

    @Override
    public void onClick(final View v) {

      // Each form row either opens an edit dialog tagged with its own view id, so onDialogResult
      // can route the value, or toggles a check box in place. The phone and bill rows restrict the
      // keyboard to the phone and number input classes.
      switch (v.getId()) {
      case R.id.place_name:
        showEditTextDialog(getText(R.string.place_name), name.getText(), R.id.place_name);
        break;
      case R.id.place_type:
        if (state.placeTypesList != null) {
          showDialog(DIALOG_LIST_TYPES, getText(R.string.place_type), null, R.id.place_type);
        }
        break;
      case R.id.place_subtype:
        // The subtype row does nothing until a valid type position is chosen from a loaded list.
        if (state.placeTypesList != null && state.type >= 0 && state.type < state.placeTypesList.size()) {
          final PlaceType stype = state.placeTypesList.get(state.type);
          final CharSequence title = getText(R.string.place_subtype);
          // type 14 is a user type with a free-text subtype
          if (stype.getId() == 14L) {
            showEditTextDialog(title, state.subtypeText, R.id.place_subtype);
          } else {
            showDialog(DIALOG_LIST_SUBTYPES, title, null, R.id.place_subtype);
          }
        }
        break;
      case R.id.place_country:
        showEditTextDialog(getText(R.string.place_country), country.getText(), R.id.place_country);
        break;
      case R.id.place_city:
        showEditTextDialog(getText(R.string.place_city), city.getText(), R.id.place_city);
        break;
      case R.id.place_address:
        showEditTextDialog(getText(R.string.place_address), address.getText(), R.id.place_address);
        break;
      case R.id.place_phone:
        showEditTextDialog(getText(R.string.place_phone), phone.getText(), R.id.place_phone,
            InputType.TYPE_CLASS_PHONE);
        break;
      case R.id.place_bill:
        showEditTextDialog(getText(R.string.place_bill), bill.getText(), R.id.place_bill,
            InputType.TYPE_CLASS_NUMBER);
        break;
      case R.id.place_site:
        showEditTextDialog(getText(R.string.place_site), site.getText(), R.id.place_site);
        break;
      case R.id.place_rate:
        showDialog(DIALOG_RATE, getText(R.string.place_rate), null, R.id.place_rate);
        break;
      case R.id.place_wifi:
        wifi.toggle();
        break;
      case R.id.place_parking:
        parking.toggle();
        break;
      case R.id.place_description:
        showEditTextDialogLarge(getText(R.string.place_description), description.getText(), R.id.place_description);
        break;
      default:
        // nothing to do
      }
    }

    @Override
    public void onRatingSet(final float rating) {
      // Called back from the rating dialog; copies the chosen rating to the form's rating bar.
      rate.setRating(rating);
    }

    @Override
    protected void onDialogOk(final int dialogId, final int senderId, final DialogInterface dialog) {
      switch (dialogId) {
      case DIALOG_LIST_TYPES:
      case DIALOG_LIST_SUBTYPES:
        final Dialog ad = (Dialog) dialog;
        final ListView lv = (ListView) ad.findViewById(android.R.id.list);
        // getCheckedItemPosition gives -1 when no row is checked; onDialogResult ignores such
        // values.
        final int selectedPos = lv.getCheckedItemPosition();
        // The list position is passed as an Integer. This is how onDialogResult tells a list pick
        // from a free-text subtype, which arrives as a String.
        onDialogResult(senderId, selectedPos);
        break;
      default:
        super.onDialogOk(dialogId, senderId, dialog);
        break;
      }
    }

    @Override
    protected void onDialogResult(final int sender, final Object value) {
      switch (sender) {
      case R.id.place_name:
        name.setText((String) value);
        name.requestLayout();
        wizard();
        break;
      case R.id.place_type:
        final int typePos = (Integer) value;
        // Subtype codes: -1 means a free-text subtype is required, Integer.MIN_VALUE means none
        // chosen, and 0 or more is a child position.
        if (typePos > -1) {
          final PlaceType selected = state.placeTypesList.get(typePos);
          type.setText(selected.getGroupTitle());
          final boolean userType = selected.getId() == 14L;
          // The subtype resets only when the type actually changes. Example: moving from position
          // 1 to a non-user type at position 3 sets it to Integer.MIN_VALUE; picking the same type
          // again keeps the earlier choice.
          if (state.type != typePos) {
            state.subtype = userType ? -1 : Integer.MIN_VALUE;
          }
          state.type = typePos;
          subtype.setEnabled(true);
          // A user type shows the previously typed free subtype again, while other types clear the
          // field until a child is picked.
          subtype.setText(userType ? state.subtypeText : null);
          final TextView subtypeLabel = (TextView) findViewById(R.id.place_subtype_label);
          final String subtypeLabelText = getText(R.string.place_subtype).toString().concat(":");
          if (userType) {
            // For the free-text type the label is passed through addStar and the hint switches to
            // the non-optional text, matching the check in validate.
            subtypeLabel.setText(addStar(subtypeLabelText));
            subtype.setHint(R.string.no_value);
          } else {
            subtypeLabel.setText(subtypeLabelText);
            subtype.setHint(R.string.no_value_optional);
            // if there is only one subtype, auto-select it
            if (selected.getChildrenTypes().size() == 1) {
              state.subtype = 0;
            }
          }
          wizard();
        }
        break;
      case R.id.place_subtype:
        // A String comes from the free-text dialog and stores the text with code -1; an Integer
        // comes from the list dialog and stores the child position.
        if (value instanceof String) {
          state.subtype = -1;
          state.subtypeText = (String) value;
          subtype.setText(state.subtypeText);
        } else {
          final int subTypePos = (Integer) value;
          if (subTypePos > -1) {
            state.subtype = subTypePos;
            final PlaceType placeType = state.placeTypesList.get(state.type);
            subtype.setText(placeType.getChildrenTypes().get(subTypePos).getGroupTitle());
          }
        }
        break;
      case R.id.place_country:
        country.setText((String) value);
        break;
      case R.id.place_city:
        city.setText((String) value);
        break;
      case R.id.place_address:
        address.setText((String) value);
        break;
      case R.id.place_phone:
        phone.setText((String) value);
        break;
      case R.id.place_bill:
        bill.setText((String) value);
        break;
      case R.id.place_site:
        site.setText((String) value);
        break;
      case R.id.place_description:
        description.setText((String) value);
        break;
      default:
        // nothing to do
      }
    }

    /**
     * Switches to the given step.
     * @param step step number
     */
    private void moveToStep(final int step) {
      onStep(step, findViewById(getStepViewId(step)));
    }

    /**
     * Validates fields.
     * @return true if everything is ok
     */
    public boolean validate() {
      // Checks run in this order: point set, non-blank name, type chosen, free-text subtype
      // filled, then the length limits. The first failure shows a toast, jumps to the step holding
      // the field and returns false.
      boolean valid = false;
      // check if the point is set
      final GeoPoint geo = overlay.getLastSetPoint();
      if (checkPositionSet(geo)) {
        final Context context = AddPlaceActivity.this;
        // Whitespace-only names count as empty, because the text is trimmed first.
        final String value = name.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
          GUIUtils.showToast(context, R.string.place_name_required);
          moveToStep(1);
        } else if (state.type < 0) {
          GUIUtils.showToast(context, R.string.place_type_required);
          moveToStep(1);
        } else if (state.subtype == -1 && TextUtils.isEmpty(subtype.getText())) {
          GUIUtils.showToast(context, R.string.place_subtype_required);
          moveToStep(1);
        } else {
          valid = true;
          // iterate over all validation entries
          for (final ValidationRule rule : validationRules) {
            if (rule.textView.getText().toString().trim().length() > rule.maxLength) {
              // show a message and move to that step
              GUIUtils.showLongValueError(context, rule.fieldName, rule.maxLength);
              moveToStep(rule.step);
              valid = false;
              break;
            }
          }
        }
      }
      return valid;
    }

      /**
       * Start the post to the site.
       */
      public void post() {
        // make the request
        newPlaceRB.clear();

        // validate has already ensured a point is set and state.type is a valid position before
        // post is called from the send button.
        final GeoPoint point = overlay.getLastSetPoint();
        final PlaceType selectedType = state.placeTypesList.get(state.type);

        // Coordinates are converted from microdegrees to degrees, for example 55755800 / 1E6 =
        // 55.7558. The rating is truncated, so 3.5 is sent as 3. The builder was cleared above so
        // values from an earlier attempt are not sent again.
        newPlaceRB.setAbout(description.getText().toString())
        .setAvgBill(bill.getText().toString())
        .setCity(city.getText().toString())
        .setCountry(country.getText().toString())
        .setLat((float) (point.getLatitudeE6() / 1E6))
        .setLng((float) (point.getLongitudeE6() / 1E6))
        .setMark((int) rate.getRating())
        .setPhone(phone.getText().toString())
        .setSiteUrl(site.getText().toString())
        .setStreet(address.getText().toString())
        .setTitle(name.getText().toString())
        .setTypeId(selectedType.getId())
        .setWifi(wifi.isChecked())
        .setParking(parking.isChecked())
        ;

        // The free-text type sends the typed text, if any; other types send the chosen child's id
        // only for a real position, so Integer.MIN_VALUE sends no subtype.
        if (selectedType.getId() == 14L) {
          // this is a user type
          final CharSequence text = state.subtypeText;
          if (text != null) {
            newPlaceRB.setSubtypeText(text.toString());
          }
        } else if (state.subtype >= 0) {
          newPlaceRB.setSubtypeId(selectedType.getChildrenTypes().get(state.subtype).getId());
        }

        final Map<String, String> params = new HashMap<String, String>();
        // The reported step is one-based: a post from the last page (state.step 2) logs "3".
        params.put("step", String.valueOf(state.step + 1));
        FlurryHelper.onEvent("A:AddPlaceDone", params);
        // The progress dialog is shown before execute and removed by finishPost or by the error
        // callbacks.
        AddPlaceActivity.this.showDialog(DIALOG_PROGRESS_POST);
        newPlaceRB.execute();
      }
  }

  /**
   * Checks that the point is set.
   * @param newPoint point to check
   * @return true if the point is set
   */
  private boolean checkPositionSet(final GeoPoint newPoint) {
    // Shows the "location required" toast as a side effect whenever the point is missing.
    boolean valid = true;
    if (newPoint == null) {
      GUIUtils.showToast(this, R.string.add_place_location_required);
      valid = false;
    }
    return valid;
  }

  /**
   * Handles steps switching.
   * @param newStep new step number
   * @param v new selected step view
   */
  private void onStep(final int newStep, final View v) {
    // The previous view and step are read before the state is updated, because the geocoding
    // decision below depends on leaving step 0.
    final View prev = state.prevStepView;
    final int prevStep = state.step;

    final GeoPoint newPoint = overlay.getLastSetPoint();

    // The map step is always reachable; the form steps need a point placed on the map first,
    // otherwise the toast shows and nothing changes.
    if (newStep == 0 || checkPositionSet(newPoint)) {

      // process previous
      if (prev != null) {
        // prevStepView is null on the first call and after rotation, so deselecting is skipped
        // then.
        setSelected(prev, false);
      }

      // process current
      setSelected(v, true);
      // The flipper child index equals the step number, which initialize guarantees by requiring
      // exactly three children.
      stepsFlipper.setDisplayedChild(newStep);

      // These fields are updated before the requests below, so callbacks and later calls see the
      // new step.
      state.prevStepView = v;
      state.step = newStep;

      // if we're on the last page - hide the next button
      nextButton.setVisibility(newStep == 2 ? View.GONE : View.VISIBLE);

      // The map step needs no data, so it returns before any requests.
      if (newStep == 0) {
        return;
      }

      boolean asked = false;
      // Leaving the map triggers address lookup for a new point. With no type list yet, one
      // combined request with a wait dialog fetches both; otherwise only the address is requested.
      // The wizard then prompts for the first empty field.
      if (prevStep == 0) {
        // we're coming from the map tab
        if (state.isGeocodingRequired(newPoint)) {
          if (DEBUG) {
            Log.d("MapA", "Ask address");
          }
          // we need to ask address
          if (state.placeTypesList == null) {
            // ask both address and types
            askTypesAndAddress(newPoint, true);
          } else {
            askAddress(newPoint);
          }
          asked = true;
        }
        stepsLogic.wizard();
      }
      // Types are still needed if no request was sent above, for example when the point is
      // unchanged or a form step is re-entered after rotation. This request runs without a wait
      // dialog.
      if (!asked && state.placeTypesList == null) {
        // we have address but we don't have types
        askTypesAndAddress(newPoint, false);
      }
    }
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
    case R.id.next_step:
      // Next never goes past step 2; it is also hidden on that step.
      if (state.step < 2) {
        final int s = state.step + 1;
        onStep(s, findViewById(getStepViewId(s)));
      }
      break;
    case R.id.button_send:
      // Posting happens only after every check in validate passes.
      if (stepsLogic.validate()) {
        stepsLogic.post();
      }
      break;
    default:
      // handle tabs
      final int step = getStep(v);
      // Any other click that is not a step tab is ignored.
      if (step == -1) {
        return;
      }
      onStep(step, v);
      break;
    }
  }

  @Override
  protected boolean keyDown(final int keyCode, final KeyEvent event) {
    // Back moves one step toward the map and consumes the key.
    if (keyCode == KeyEvent.KEYCODE_BACK && state.step != 0) {
      final int ns = (state.step - 1);
      onStep(ns, findViewById(getStepViewId(ns)));
      return true;
    }
    // Back on the map step releases the API lock and returns false so the key gets its default
    // handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      getGartador().unlockApiService();
    }
    return false;
  }

  /**
   * Computes step.
   * @param tabView view
   * @return tab index
   */
  private static int getStep(final View tabView) {
    // Inverse of getStepViewId; -1 marks views that are not step tabs.
    switch (tabView.getId()) {
    case R.id.step1:
      return 0;
    case R.id.step2:
      return 1;
    case R.id.step3:
      return 2;
    default:
      return -1;
    }
  }

  /**
   * Computes a tab identifier using a step number.
   * @param step step number
   * @return resource identifier of a view
   */
  private static int getStepViewId(final int step) {
    // Unknown steps give -1, which findViewById would not resolve to a tab.
    switch (step) {
    case 0:
      return R.id.step1;
    case 1:
      return R.id.step2;
    case 2:
      return R.id.step3;
    default:
      return -1;
    }
  }

  /**
   * Ask location types and address information.
   * @param newPoint point
   * @param showWait show "please wait" dialog
   */
  private void askTypesAndAddress(final GeoPoint newPoint, final boolean showWait) {
    // The wait dialog is shown only when the user is actively leaving the map for a new point; the
    // background type fetch passes false.
    if (showWait) {
      showDialog(DIALOG_PROGRESS_LOCATION);
    }
    final PlaceTypesLocationRequestBuilder builder = placeTypesLocRB;
    fillLocationToBuilder(newPoint, builder);
    // Subtype data is requested only while no type list is held.
    builder.setSubtypes(state.placeTypesList == null).execute();
  }

  /**
   * Only asks address information.
   * @param newPoint point of which address to get
   */
  private void askAddress(final GeoPoint newPoint) {
    // Address-only lookup: the result is applied to the form in processSuccess for this builder's
    // operation.
    fillLocationToBuilder(newPoint, locByAddressRB).execute();
  }

  /**
   * Set point coordinates to builder.
   * @param newPoint point
   * @param builder request builder
   * @return builder instance
   */
  private GetLocByAddressRequestBuilder fillLocationToBuilder(final GeoPoint newPoint,
      final GetLocByAddressRequestBuilder builder) {
    // The point is recorded when the request is sent; isGeocodingRequired compares against it
    // later. The combined builder is passed in through this parameter type too, so it shares the
    // same latitude and longitude setters.
    state.lastLat = newPoint.getLatitudeE6();
    state.lastLon = newPoint.getLongitudeE6();
    // Clearing first keeps parameters from an earlier request out of this one.
    builder.clear();
    return builder
        .setLat(state.lastLat)
        .setLng(state.lastLon);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // Dialog creation is delegated to the form logic, which falls back to the superclass for
    // unknown ids.
    return stepsLogic.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog d) {
    // The superclass prepares the dialog first, then the form logic fills in the current values.
    super.onPrepareDialog(id, d);
    stepsLogic.onPrepareDialog(id, d);
  }

  @Override
  protected ApiMethodsSupport<?> createApiMethodsSupport() {
    // The callback reads the builder fields at callback time, so it works even though the builders
    // are created after super.initialize.
    return new ApiMethodsSupport<Serializable>(this, new ApiMethodsSupport.RequestCallback<Serializable>() {
      @Override
      public Class<Serializable> getModelClass() {
        return Serializable.class;
      }

      @Override
      protected boolean filterOperation(final int token, final Operation operation) {
        // Only the three operations started by this screen are handled; results of other
        // operations are filtered out.
        return operation == newPlaceRB.getOperation()
            || operation == placeTypesLocRB.getOperation()
            || operation == locByAddressRB.getOperation();
      }

      /**
       * Dismiss progress dialogs.
       * @param o operation
       */
      private void dismissDialogs(final Operation o) {
        // dismiss the dialog
        if (o == placeTypesLocRB.getOperation()) {
          // Each request type has its own progress dialog; the address-only lookup shows none, so
          // nothing is removed for it.
          removeDialog(DIALOG_PROGRESS_LOCATION);
        } else if (o == newPlaceRB.getOperation()) {
          removeDialog(DIALOG_PROGRESS_POST);
        }
      }

      @Override
      protected void onError(final Operation operation) {
        // After the superclass handles the error, the matching progress dialog is removed so the
        // screen does not stay blocked.
        super.onError(operation);
        dismissDialogs(operation);
      }

      @Override
      protected void onLastOperationError(final int token, final Operation operation, final String message,
          final int errorCode) {
        super.onLastOperationError(token, operation, message, errorCode);
        dismissDialogs(operation);
      }

      @Override
      protected void onLastOperationSuccess(final int token, final Operation o,
          final Uri data, final String message) {
        // A successful post ends the screen; other operations need no action here.
        if (o == newPlaceRB.getOperation()) {
          finishPost(data);
        }
      }

      @Override
      protected void processSuccess(final int token, final Operation op, final String message, final Uri data,
          final Serializable model) {
        // The combined result is a MappedParcel holding the address under "location" and the type
        // list under "types".
        if (op == placeTypesLocRB.getOperation()) {
          // location and types were retrieved
          removeDialog(DIALOG_PROGRESS_LOCATION);

          final MappedParcel mp = (MappedParcel)model;
          if (mp == null) {
            Log.e(getClass().getSimpleName(), "Model is NULL!");
          } else {
            state.locationData = (LocationData) mp.get("location");
            // A type list that is already loaded is kept, so positions stored in state stay valid.
            if (state.placeTypesList == null) {
              state.placeTypesList = (PlaceTypesList) mp.get("types");
            }
            // The form update is posted to the UI thread because it changes views.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                onIncomingAddressAndTypes();
              }
            });
          }
        } else if (op == newPlaceRB.getOperation()) {
          finishPost(data);
        } else if (op == locByAddressRB.getOperation()) {
          // location only information
          if (model == null) {
            Log.e(getClass().getSimpleName(), "Model is NULL!");
          } else {
            // The address-only lookup returns the LocationData itself rather than a map.
            state.locationData = (LocationData) model;
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                stepsLogic.setAddress(state.locationData);
              }
            });
          }
        }
      }
    });
  }

  /**
   * Finish add place request.
   * @param data data
   */
  private void finishPost(final Uri data) {
    // Clears the pending flag, removes the post dialog and returns RESULT_OK to the caller before
    // closing.
    state.pendingPost = false;
    removeDialog(DIALOG_PROGRESS_POST);
    setResult(RESULT_OK);
    finish();

    // Releases the lock taken in initialize.
    getGartador().unlockApiService();

    // get the link
    long placeId = Long.parseLong(data.getLastPathSegment());
    // The new place id is the last segment of the returned Uri; for example, a Uri ending in 42
    // opens the profile of place 42. A segment that is not a number makes Long.parseLong throw.
    startActivity(Gartador.placeProfileTabIntent(this, placeId));
  }

  /**
   * Handles incoming address and place types.
   */
  private void onIncomingAddressAndTypes() {
    // same actions as if we get address first, and then load place types
    stepsLogic.setAddress(state.locationData);
    // Subtype is disabled until a type is chosen, as in the constructor.
    stepsLogic.onIncomingTypes();
  }

  @Override
  protected int getMenuId() {
    return R.menu.map_menu;
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    final MenuItem viewSwitch = menu.findItem(R.id.menu_satellite);
    if (viewSwitch != null) {
      // The title names the mode the item switches to: "map" while satellite is on, "satellite"
      // otherwise.
      viewSwitch.setTitle(getMap().isSatellite() ? R.string.map_mode : R.string.satellite_mode);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_satellite:
        // Toggling happens in the map helper; the title is refreshed the next time the menu is
        // prepared.
        getHelper().toggleView();
        return true;
      default:
        return super.onMenuItemSelected(featureId, item);
    }
  }

  @Override
  public Map<String, String> getEventParameters() {
    // No extra statistics parameters are supplied for this screen.
    return null;
  }

}
