/*
 * An Android screen that loads the current user's profile, lets the user edit each field through
 * dialogs, and sends the changes to the server, including pending email and phone confirmations.
 * On a fresh start it fires a self-info request and queries the content provider for the current
 * user row. onQueryComplete copies that row into a PersonData, and FormLogic.onDataQuery writes it
 * into the form. Save runs validate and then post, which sends an edit request behind a progress
 * dialog. One ApiMethodsSupport callback receives every server reply; it dismisses the progress
 * dialog, updates the provider row and the shared PersonData, and switches the email and phone
 * fields between their value and a wait hint.
 */
package ru.gartador.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.stanfy.content.NotifyingAsyncQueryHandler;
import com.stanfy.forms.BaseFormLogic;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import ru.gartador.R;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.AuthInfoResultData;
import ru.gartador.data.EditProfileResultData;
import ru.gartador.data.PersonData;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.ChangeMailRequestBuilder;
import ru.gartador.request.builder.ChangePhoneRequestBuilder;
import ru.gartador.request.builder.ConfirmPhoneRequestBuilder;
import ru.gartador.request.builder.EditProfileRequestBuilder;
import ru.gartador.request.builder.RevokeAuthChangeRequestBuilder;
import ru.gartador.request.builder.SelfInfoRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.GUIUtils;
import ru.gartador.widget.DateSlider;
import ru.gartador.widget.ProgressDialog;

public class EditProfileActivity extends BaseActivity implements View.OnClickListener,
    NotifyingAsyncQueryHandler.AsyncQueryListener, CollectStatsActivity {

  /** Column indexes in {@link #PROJECTION}. */
  private static final int
    FIRST_NAME = 0,
    LAST_NAME = 1,
    BIRTH_DATE = 2,
    GENDER = 3,
    EMAIL = 4,
    PHONE = 5,
    SITE = 6,
    BLOG = 7,
    SKYPE = 8,
    ICQ = 9,
    CONFIRM_PHONE = 10,
    NEW_PHONE = 11,
    CONFIRM_EMAIL = 12,
    NEW_EMAIL = 13;

  /**
   * Tokens passed to the revoke request's execute call. processSuccess switches on the token it
   * gets back to decide whether the pending phone change or the pending email change is cleared.
   */
  private static final int TOKEN_EMAIL = 10,
                           TOKEN_PHONE = 11;

  /** {@link Bundle} key. */
  public static final String EXTRA_PROFILE = "profile_data";

  /** Class tag. */
  public static final String TAG = "EditProfileA";

  /** Dialog id. */
  static final int DIALOG_PROGRESS_POST = 100;

  /** Dialog id. */
  static final int DIALOG_LIST_GENDER = 101;

  /**
   * Dialog showing a pending email change, with buttons to cancel it or resend the confirmation.
   */
  static final int DIALOG_CONFIRM_MAIL = 102;

  /**
   * Dialog showing a pending phone change, with buttons to cancel it, resend the SMS, or enter a
   * code.
   */
  static final int DIALOG_CONFIRM_PHONE = 103;

  /** Dialog id. */
  static final int DIALOG_DATE_PICKER = 105;

  /**
   * Passed to BaseFormLogic; it equals the ten fields that FormLogic registers with addContainer.
   */
  static final int NUMBER_OF_FIELDS = 10;
  /**
   * normalizeCalendar replaces the calendar with the current time when its year falls outside
   * MIN_YEAR..MAX_YEAR, inclusive.
   */
  private static final int MIN_YEAR = 1900;

  private static final int MAX_YEAR = 2010;
  /** Date format for birth date presentation. */
  public static final SimpleDateFormat BDATE_FORMAT = new SimpleDateFormat("dd MMMM yyyy");
  /**
   * One builder per server operation. filterOperation and processSuccess compare incoming
   * operations against each builder's getOperation() to route replies.
   */
  private EditProfileRequestBuilder editRb;
  private ChangePhoneRequestBuilder changePhoneRb;
  private ChangeMailRequestBuilder changeMailRb;
  private ConfirmPhoneRequestBuilder confirmPhoneRb;
  private RevokeAuthChangeRequestBuilder revokeRb;
  /** {@link ProgressDialog} to post request on server. */
  private Dialog progressDialog;
  /** Logic for form implementation. */
  private FormLogic formLogic;
  /** Save button. */
  private Button saveButton;
  /** Обработчик запросов к базе. */
  private NotifyingAsyncQueryHandler queryHandler;
  /** Request builders. */
  private SelfInfoRequestBuilder selfInfoRb;
  /**
   * An anonymous builder whose only customisation is returning GET_AUTH_INFO. It is run each time
   * the email field is tapped.
   */
  private RequestBuilder authInfoRb;
  /** Profile model. */
  private PersonData data;

  /** If user changed smth. */
  private boolean dataChanged;
  /** Current genderType; */
  private int genderCode;
  /** Request format for setProfile data. */
  private static final SimpleDateFormat BDATE_REQUEST_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  /** Gender choice list.*/
  static String[] genderList;
  /** Calendar representation of birthDate. */
  private Calendar calendar;
  /** Query projection. */
  private static final String[] PROJECTION = new String[] {
    "first_name",
    "last_name",
    "birth_date",
    "gender",
    "email",
    "phone",
    "site",
    "blog",
    "skype",
    "icq",
    "confirm_phone",
    "new_phone",
    "confirm_email",
    "new_email",
  };



  /**
   * Adds the action-bar save button and registers this activity as its click listener; clicks on
   * the save button reach onClick below.
   */
  @Override
  protected void initGuiSupport() {
    super.initGuiSupport();
    getActionBarSupport().addSaveButton(this, false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before FormLogic is built, because FormLogic's field initialisers pass view ids
    // from this layout to addContainer.
    initialize(savedInstanceState);

    data = new PersonData();
    formLogic = new FormLogic();
    // Static, yet refilled on each create so the labels follow the current locale. Index 0 is the
    // male label, which lines up with genderCode 0 being posted as "m".
    genderList = new String[] { getString(R.string.male_title), getString(R.string.female_title) };

    editRb = new EditProfileRequestBuilder(this, getApiMethodsSupport());
    changePhoneRb = new ChangePhoneRequestBuilder(this, getApiMethodsSupport());
    changeMailRb = new ChangeMailRequestBuilder(this, getApiMethodsSupport());
    confirmPhoneRb = new ConfirmPhoneRequestBuilder(this, getApiMethodsSupport());
    selfInfoRb = new SelfInfoRequestBuilder(this, getApiMethodsSupport());
    authInfoRb = new RequestBuilder(this, getApiMethodsSupport()) {
      public Operation getOperation() {
        return Operation.GET_AUTH_INFO;
      }
    };
    revokeRb = new RevokeAuthChangeRequestBuilder(this, getApiMethodsSupport());

    queryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);

    calendar = Calendar.getInstance();

    // After a configuration change the retained StateHolder brings back the form state, the save
    // button state, PersonData and genderCode. Neither the server request nor the provider query
    // is repeated then.
    StateHolder lastData = (StateHolder) getLastNonConfigurationInstance();
    if (lastData != null) {
      formLogic.setState(lastData.logicState);
      saveButton.setEnabled(lastData.isEnabled);
      data = lastData.data;
      // A confirmation that is still pending blanks the field and shows the wait hint, the same
      // way onDataQuery treats a fresh load.
      if (data.isConfirmMail()) {
        formLogic.email.setText("");
        formLogic.email.setHint(R.string.confirm_wait_hint);
      }
      if (data.isConfirmPhone()) {
        formLogic.phone.setText("");
        formLogic.phone.setHint(R.string.confirm_wait_hint);
      }
      // Keeps the date picker's starting date in step with the restored birth date.
      if (data.getBirthDate() != null) {
        calendar.setTime(data.getBirthDate());
      }
      genderCode = lastData.genderCode;
    } else {
      // The request refreshes data on the server side. When it succeeds, processSuccess runs the
      // provider query again, so this first query may fill the form twice.
      selfInfoRb.execute();
      // Query for values.
      queryHandler.startQuery(-1, null,
          GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, PROJECTION, null, null, null);
    }
  }

  /**
   * Initialize form fields.
   * @param icicle {@link Bundle} from onCreate() call
   */
  protected void initialize(Bundle icicle) {
    setContentView(getLayout());
    saveButton = (Button) findViewById(R.id.button_save);
  }

  protected int getLayout() {
    return R.layout.edit_profile;
  }

  /**
   * Captures what onCreate needs to rebuild the screen without a network round trip. The same
   * PersonData instance is handed over, not a copy.
   */
  public Object onRetainNonConfigurationInstance() {
    StateHolder state = new StateHolder();
    state.logicState = formLogic.getState();
    state.isEnabled = saveButton.isEnabled();
    state.data = data;
    state.genderCode = genderCode;
    return state;
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    // All dialog ids are built by FormLogic. Ids it does not know fall through to BaseFormLogic.
    return formLogic.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    formLogic.onPrepareDialog(id, dialog);
  }

  @Override
  protected ApiMethodsSupport<?> createApiMethodsSupport() {
    // The model class is Serializable because one callback handles seven operations with different
    // result types. Each branch of processSuccess casts the model to the type its operation
    // returns.
    return new ApiMethodsSupport<Serializable>(this,
        new ApiMethodsSupport.RequestCallback<Serializable>() {

      @Override
      @SuppressWarnings("unchecked")
      public Class<Serializable> getModelClass() {
        return Serializable.class;
      }

      @Override
      protected boolean filterOperation(int token, Operation operation) {
        // Only replies to these seven operations reach this callback. Anything else is left to
        // other listeners.
        return operation == editRb.getOperation()
            || operation == changePhoneRb.getOperation()
            || operation == changeMailRb.getOperation()
            || operation == confirmPhoneRb.getOperation()
            || operation == selfInfoRb.getOperation()
            || operation == authInfoRb.getOperation()
            || operation == revokeRb.getOperation();
      }

      @Override
      protected void onError(Operation op) {
        super.onError(op);
        // The progress dialog is dismissed only if it was created and is showing. Requests that
        // run without it, such as the initial self-info request, therefore never try to dismiss
        // it.
        if (progressDialog != null && progressDialog.isShowing()) {
          dismissDialog(DIALOG_PROGRESS_POST);
        }
      }

      @Override
      protected void onLastOperationError(int token, Operation operation,
          String serverMessage, int errorCode) {
        super.onLastOperationError(token, operation, serverMessage, errorCode);
        if (progressDialog != null && progressDialog.isShowing()) {
          dismissDialog(DIALOG_PROGRESS_POST);
        }
      }

      @Override
      protected void processSuccess(int token, Operation op, final String message, Uri data, final Serializable model) {
        // These five operations are the ones started behind DIALOG_PROGRESS_POST. For each of them
        // the dialog is closed and the server message is shown as a toast. View work is posted
        // through runOnUiThread so it runs on the main thread whichever thread delivers this
        // callback.
        if (op == changePhoneRb.getOperation() || op == changeMailRb.getOperation()
            || op == editRb.getOperation() || op == confirmPhoneRb.getOperation()
            || op == revokeRb.getOperation()) {
          runOnUiThread(new Runnable() {
            public void run() {
              dismissDialog(DIALOG_PROGRESS_POST);
              GUIUtils.showToast(EditProfileActivity.this, message);
            }
          });
        }
        if (op == editRb.getOperation()) {
          finishPost(model);
        } else if (op == selfInfoRb.getOperation()) {
          // Re-reads the current user row so onQueryComplete and onDataQuery refresh the form
          // after the self-info request succeeds.
          queryHandler.startQuery(-1, null,
              GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, PROJECTION, null, null, null);
        } else if (op == confirmPhoneRb.getOperation()) {
          // The phone confirmation succeeded, so the pending state is cleared in both places. The
          // provider row gets new_phone "" and confirm_phone 0, which makes onQueryComplete read
          // confirm_phone as false later. PersonData drops its pending phone as well.
          ContentValues cv = new ContentValues(2);
          cv.put("new_phone", "");
          cv.put("confirm_phone", 0);
          EditProfileActivity.this.getContentResolver()
            .update(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv, null, null);
          EditProfileActivity.this.data.setConfirmPhone(false);
          EditProfileActivity.this.data.setNewPhone(null);

          EditProfileActivity.this.runOnUiThread(new Runnable() {
            public void run() {
              // The model for this operation is read as a String and shown as the confirmed phone
              // number.
              formLogic.phone.setText((String) model);
              formLogic.phone.setHint(R.string.no_value);
            }
          });

        } else if (op == authInfoRb.getOperation()) {
          // Three cases are handled. A confirmed email with nothing pending shows the address and
          // clears the pending state. An unconfirmed address that is pending blanks the field and
          // stores that address. Any other reply leaves the field as it is.
          if (((AuthInfoResultData) model).isEmailConfirmed() && !((AuthInfoResultData) model).hasUnconfirmed()) {
            EditProfileActivity.this.runOnUiThread(new Runnable() {
              public void run() {
                formLogic.email.setHint(R.string.no_value);
                formLogic.email.setText(((AuthInfoResultData) model).getEmail());
                EditProfileActivity.this.data.setConfirmMail(false);
                EditProfileActivity.this.data.setNewMail(null);
              }
            });
          } else if (((AuthInfoResultData) model).hasUnconfirmed()) {
            EditProfileActivity.this.runOnUiThread(new Runnable() {
              public void run() {
                formLogic.email.setHint(R.string.confirm_wait_hint);
                formLogic.email.setText("");
                EditProfileActivity.this.data.setConfirmMail(true);
                EditProfileActivity.this.data.setNewMail(((AuthInfoResultData) model).getUnconfirmedEmail());
              }
            });
          }
          // The progress dialog opened by the email click is closed here in every case. The
          // confirm-or-edit dialog opens only when the reply is not flagged as the same response.
          EditProfileActivity.this.runOnUiThread(new Runnable() {
            public void run() {
              dismissDialog(DIALOG_PROGRESS_POST);
              if (!((AuthInfoResultData) model).isSameResponse()) {
                formLogic.showConfirmDialog();
              }
            }
          });
        } else if (op == revokeRb.getOperation()) {
          ContentValues cv;
          // The token is the one given to execute in the confirm dialogs' cancel buttons.
          // TOKEN_PHONE clears the phone columns and TOKEN_EMAIL clears the email columns. In both
          // cases the field goes back to the stored value with the normal hint.
          switch (token) {
          case TOKEN_PHONE: {
            EditProfileActivity.this.data.setConfirmPhone(false);
            EditProfileActivity.this.data.setNewPhone(null);
            cv = new ContentValues(2);
            cv.put("new_phone", "");
            cv.put("confirm_phone", 0);
            getContentResolver().update(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv, null, null);
            EditProfileActivity.this.runOnUiThread(new Runnable() {
              public void run() {
                formLogic.phone.setText(EditProfileActivity.this.data.getPhone());
                formLogic.phone.setHint(R.string.no_value);
              }
            });
            break;
          }
          case TOKEN_EMAIL: {
            EditProfileActivity.this.data.setConfirmMail(false);
            EditProfileActivity.this.data.setNewMail(null);
            cv = new ContentValues(2);
            cv.put("new_email", "");
            cv.put("confirm_email", 0);
            getContentResolver().update(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv, null, null);

            EditProfileActivity.this.runOnUiThread(new Runnable() {
              public void run() {
                formLogic.email.setText(EditProfileActivity.this.data.getEmail());
                formLogic.email.setHint(R.string.no_value);
              }
            });
            break;
          }
          }
        }
      }

      // After a successful edit, a non-empty new mail or new phone in the result means that change
      // is waiting for confirmation. The matching PersonData flag is set and the field is blanked
      // with the wait hint. An empty or null value leaves that field untouched.
      private void finishPost(Serializable model) {
        if (!TextUtils.isEmpty(((EditProfileResultData) model).getNewMail())) {
          data.setConfirmMail(true);
          data.setNewMail(((EditProfileResultData) model).getNewMail());
          EditProfileActivity.this.runOnUiThread(new Runnable() {
            public void run() {
              formLogic.email.setText("");
              formLogic.email.setHint(R.string.confirm_wait_hint);
            }
          });
        }
        if (!TextUtils.isEmpty(((EditProfileResultData) model).getNewPhone())) {
          data.setConfirmPhone(true);
          data.setNewPhone(((EditProfileResultData) model).getNewPhone());
          EditProfileActivity.this.runOnUiThread(new Runnable() {
            public void run() {
              formLogic.phone.setText("");
              formLogic.phone.setHint(R.string.confirm_wait_hint);
            }
          });
        }
      }
    });
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_save:
        // Nothing is sent if any field is longer than its limit. validate shows the error itself.
        if (formLogic.validate()) {
          formLogic.post();
        }
        break;

      default:
        break;
    }
  }

  /**
   * Logic of form fields. Contains processing of user events for form fields.
   * For example, one can simply add field for form in {@link #addContainer(int, int)}.
   */
  private class FormLogic extends BaseFormLogic {

    /** First name field. */
    private TextView firstName = (TextView) addContainer(R.id.edit_first_name, R.id.edit_first_name_text);
    /** Last name field. */
    private TextView lastName = (TextView) addContainer(R.id.edit_last_name, R.id.edit_last_name_text);
    /** Birth date field. */
    private TextView birthDate = (TextView) addContainer(R.id.edit_birth_date, R.id.edit_birth_date_text);
    /** Gender field. */
    private TextView gender = (TextView) addContainer(R.id.edit_gender, R.id.edit_gender_text);
    /** Email field. */
    private TextView email = (TextView) addContainer(R.id.edit_email, R.id.edit_email_text);
    /** Phone field. */
    private TextView phone = (TextView) addContainer(R.id.edit_phone, R.id.edit_phone_text);
    /** Site field. */
    private TextView site = (TextView) addContainer(R.id.edit_site, R.id.edit_site_text);
    /** Blog field. */
    private TextView blog = (TextView) addContainer(R.id.edit_blog, R.id.edit_blog_text);
    /** Skype field. */
    private TextView skype = (TextView) addContainer(R.id.edit_skype, R.id.edit_skype_text);
    /** ICQ field. */
    private TextView icq = (TextView) addContainer(R.id.edit_icq, R.id.edit_icq_text);

    /** Field validation rules. */
    private ValidationRule[] validationRules = new ValidationRule[] {
        new ValidationRule(firstName, getString(R.string.edit_profile_first_name), 30),
        new ValidationRule(lastName, getString(R.string.edit_profile_last_name), 40),
        new ValidationRule(email, getString(R.string.edit_profile_email), 50),
        new ValidationRule(phone, getString(R.string.edit_profile_phone), 50),
        new ValidationRule(site, getString(R.string.edit_profile_site), 255),
        new ValidationRule(blog, getString(R.string.edit_profile_blog), 255),
        new ValidationRule(skype, getString(R.string.edit_profile_skype), 40),
        new ValidationRule(icq, getString(R.string.edit_profile_icq), 30),
      };

    /**
     * The content view must already be set when this constructor runs, since the field
     * initialisers above run right after the super call.
     */
    public FormLogic() {
      super(NUMBER_OF_FIELDS, EditProfileActivity.this);
    }

    /** On query processing. */
    private void onDataQuery() {

      // Empty values are skipped so the field keeps its layout default, presumably a placeholder,
      // instead of being set to blank text.
      if (!TextUtils.isEmpty(data.getFirstName())) {
        firstName.setText(data.getFirstName());
      }
      if (!TextUtils.isEmpty(data.getLastName())) {
        lastName.setText(data.getLastName());
      }

      String bDate = null;
      if (data.getBirthDate() != null) {
        // The calendar is synced here too, so the date picker opens on the stored birth date.
        bDate = BDATE_FORMAT.format(data.getBirthDate());
        calendar.setTime(data.getBirthDate());
      }
      if (!TextUtils.isEmpty(bDate)) {
        birthDate.setText(bDate);
      }
      // The gender label comes from isMale. genderCode is derived separately below.
      gender.setText(data.isMale() ? R.string.male_title : R.string.female_title);
      if (!TextUtils.isEmpty(data.getEmail())) {
        email.setText(data.getEmail());
      }
      if (!TextUtils.isEmpty(data.getPhone())) {
        phone.setText(data.getPhone());
      }
      if (!TextUtils.isEmpty(data.getSite())) {
        site.setText(data.getSite());
      }
      if (!TextUtils.isEmpty(data.getBlog())) {
        blog.setText(data.getBlog());
      }
      if (!TextUtils.isEmpty(data.getSkype())) {
        skype.setText(data.getSkype());
      }
      if (!TextUtils.isEmpty(data.getIcq())) {
        icq.setText(data.getIcq());
      }
      // The stored gender is turned into a zero-based list index. For example, a stored 1 becomes
      // genderCode 0: the gender dialog pre-checks list item 0 (the male label), and post sends
      // "m".
      genderCode = data.getGender() - 1;
      // A pending confirmation overrides the value written just above, so the user sees the wait
      // hint instead of the old address or number.
      if (data.isConfirmMail()) {
        formLogic.email.setText("");
        email.setHint(R.string.confirm_wait_hint);
      }
      if (data.isConfirmPhone()) {
        formLogic.phone.setText("");
        phone.setHint(R.string.confirm_wait_hint);
      }
    }

    /**
     * Progress dialog.
     * @param message message text to set
     * @return new progress dialog
     */
    private ProgressDialog progress(int message) {
      final ProgressDialog progress = new ProgressDialog(EditProfileActivity.this);
      // Cannot be cancelled by the user. It stays up until a reply or error handler dismisses
      // DIALOG_PROGRESS_POST.
      progress.setCancelable(false);
      progress.setMessage(getText(message));
      return progress;
    }

    /**
     * The simple dialog that contains list as setActivity point.
     * @param adapter list contents
     * @return new list dialog
     */
    private Dialog listDialog(final ListAdapter adapter) {
      final ListView listView = new ListView(EditProfileActivity.this);
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      listView.setAdapter(adapter);
      // The cache colour hint matches the background so the list does not draw in a different
      // colour while scrolling.
      final int color = getResources().getColor(R.color.white);
      listView.setBackgroundColor(color);
      listView.setCacheColorHint(color);
      // onPrepareDialog and onDialogOk look the list up by android.R.id.list. Changing this id
      // breaks pre-checking and reading the chosen gender.
      listView.setId(android.R.id.list);
      return initAlertBuilder().setView(listView)
          .setNegativeButton(R.string.cancel, this).setPositiveButton(R.string.ok, this).create();
    }

    /**
     * The simple dialog that shows the given confirmation layout.
     * @param layoutId layout of the dialog contents
     * @return new confirmation dialog
     */
    private Dialog confirmDialog(final int layoutId) {
      final View v = LayoutInflater.from(EditProfileActivity.this).inflate(layoutId, null);
      // Has only a cancel button. The layout's own buttons get their listeners in onPrepareDialog.
      return initAlertBuilder().setView(v)
          .setNegativeButton(R.string.cancel, this).create();
    }

    @Override
    public Dialog onCreateDialog(final int id) {
      Dialog dialog;
      switch (id) {
      case DIALOG_PROGRESS_POST:
        // The dialog is kept in progressDialog so the error handlers can check isShowing before
        // dismissing it.
        progressDialog = progress(R.string.please_wait);
        dialog = progressDialog;
        break;
      case DIALOG_LIST_GENDER:
        dialog = listDialog(new ArrayAdapter<String>(EditProfileActivity.this,
            R.layout.list_item_single_choice, 0, genderList));
        break;
      case DIALOG_CONFIRM_MAIL:
        dialog = confirmDialog(R.layout.dialog_confirm_mail);
        break;
      case DIALOG_CONFIRM_PHONE:
        dialog = confirmDialog(R.layout.dialog_confirm_phone);
        break;
      case DIALOG_DATE_PICKER:
        // The calendar is normalised before the picker is built, so it never opens on an
        // out-of-range date.
        normalizeCalendar();
        dialog = new DateSlider(EditProfileActivity.this,
            new com.googlecode.android.widgets.dateslider.DateSlider.OnDateSetListener() {
          public void onDateSet(com.googlecode.android.widgets.dateslider.DateSlider view, Calendar selectedDate) {
            // The chosen date is kept in the calendar, and post formats it into the request. For
            // example, 5 March 1990 is displayed with BDATE_FORMAT as "05 March 1990" (month name
            // in the default locale) and sent as "1990-03-05".
            calendar = selectedDate;
            onDialogResult(R.id.edit_birth_date, BDATE_FORMAT.format(calendar.getTime()));
          }
        }, calendar);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
      }
      return dialog;
    }

    private void normalizeCalendar() {
      // The first of year, month or day that lies outside the calendar's actual bounds resets the
      // calendar to the current time. Then a year outside 1900..2010 also resets it. For example,
      // 1985 is kept and 1850 is replaced.
      final int[] constants = new int[] {Calendar.YEAR, Calendar.MONTH, Calendar.DATE};
      for (final int cons : constants) {
        final int value = calendar.get(cons),
            maxValue = calendar.getActualMaximum(cons),
            minValue = calendar.getActualMinimum(cons);
        if (value < minValue || value > maxValue) {
          calendar = Calendar.getInstance();
          break;
        }
      }
      final int year = calendar.get(Calendar.YEAR);
      if (year < MIN_YEAR || year > MAX_YEAR) {
        calendar = Calendar.getInstance();
      }
    }

    @Override
    public void onPrepareDialog(final int id, final Dialog dialog) {
      switch (id) {
      case DIALOG_LIST_GENDER:
        final ListView list = (ListView) dialog.findViewById(android.R.id.list);
        // Pre-checks and scrolls to the current genderCode each time the list dialog is shown,
        // because Android reuses dialog instances between showings.
        list.setItemChecked(genderCode, true);
        list.setSelection(genderCode);
        break;
      case DIALOG_CONFIRM_MAIL: {
        // The text and button listeners are rebound on every prepare, so they use the pending
        // address currently in PersonData.
        final View container = dialog.findViewById(R.id.confirm_mail_dialog);
        final TextView title = (TextView) container.findViewById(R.id.confirm_text);
        title.setText(getString(R.string.confirm_mail_dialog_text, data.getNewMail()));
        container.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            EditProfileActivity.this.dismissDialog(DIALOG_CONFIRM_MAIL);
            EditProfileActivity.this.showDialog(DIALOG_PROGRESS_POST);
            // The builder is cleared before it is reused so no parameters are left from an earlier
            // call. The TOKEN_EMAIL passed to execute comes back to processSuccess to pick the
            // email branch.
            revokeRb.clear();
            revokeRb.setType(0).execute(TOKEN_EMAIL);
          }
        });
        container.findViewById(R.id.resend_button).setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            EditProfileActivity.this.dismissDialog(DIALOG_CONFIRM_MAIL);
            EditProfileActivity.this.showDialog(DIALOG_PROGRESS_POST);
            changeMailRb.clear();
            changeMailRb.setMail(data.getNewMail()).execute();
          }
        });
        break;
      }
      case DIALOG_CONFIRM_PHONE: {
        final View container = dialog.findViewById(R.id.confirm_phone_dialog);
        final TextView title = (TextView) container.findViewById(R.id.confirm_text);
        title.setText(getString(R.string.confirm_phone_dialog_text, data.getNewPhone()));
        container.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            EditProfileActivity.this.dismissDialog(DIALOG_CONFIRM_PHONE);
            EditProfileActivity.this.showDialog(DIALOG_PROGRESS_POST);
            revokeRb.clear();
            // TOKEN_PHONE routes the revoke reply to the branch that clears the pending phone.
            revokeRb.setType(1).execute(TOKEN_PHONE);
          }
        });
        container.findViewById(R.id.resend_sms_button).setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            EditProfileActivity.this.dismissDialog(DIALOG_CONFIRM_PHONE);
            EditProfileActivity.this.showDialog(DIALOG_PROGRESS_POST);
            changePhoneRb.clear();
            changePhoneRb.setPhone(data.getNewPhone()).execute();
          }
        });
        container.findViewById(R.id.enter_code_button).setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
            EditProfileActivity.this.dismissDialog(DIALOG_CONFIRM_PHONE);
            // The sender id is the confirm dialog's own id, not a form field. onDialogResult uses
            // it to recognise an entered code and send it with confirmPhoneRb.
            showEditTextDialog(getText(R.string.confirm_phone_dialog_enter_code), null, R.id.confirm_phone_dialog, InputType.TYPE_CLASS_NUMBER);
          }
        });
        break;
      }
      }
      super.onPrepareDialog(id, dialog);
    }

    /**
     * Used after the auth-info reply. A pending email opens the confirm dialog; otherwise the
     * email edit dialog opens with the current text.
     */
    private void showConfirmDialog() {
        if (data.isConfirmMail()) {
          showDialog(DIALOG_CONFIRM_MAIL, getText(R.string.edit_profile_email), null, R.id.edit_email);
        } else {
          showEditTextDialog(getText(R.string.edit_profile_email), email.getText(), R.id.edit_email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        }
      }

    public void onClick(View v) {
      switch (v.getId()) {
      case R.id.edit_first_name:
        showEditTextDialog(getText(R.string.edit_profile_first_name), firstName.getText(), R.id.edit_first_name);
        break;
      case R.id.edit_last_name:
        showEditTextDialog(getText(R.string.edit_profile_last_name), lastName.getText(), R.id.edit_last_name);
        break;
      case R.id.edit_birth_date:
        showDialog(DIALOG_DATE_PICKER, null, null, R.id.edit_birth_date);
        break;
      case R.id.edit_gender:
        showDialog(DIALOG_LIST_GENDER, getText(R.string.edit_profile_gender), null, R.id.edit_gender);
        break;
      case R.id.edit_email:
        // Email is not edited straight away. The auth-info request runs first, and its reply in
        // processSuccess decides which dialog to show.
        EditProfileActivity.this.showDialog(DIALOG_PROGRESS_POST);
        authInfoRb.clear();
        authInfoRb.execute();
        break;
      case R.id.edit_phone:
        // Unlike email, the phone branch decides locally from the PersonData flag, with no server
        // round trip.
        if (data.isConfirmPhone()) {
          showDialog(DIALOG_CONFIRM_PHONE, getText(R.string.edit_profile_phone), null, R.id.edit_phone);
        } else {
          showEditTextDialog(getText(R.string.edit_profile_phone), phone.getText(), R.id.edit_phone, InputType.TYPE_CLASS_PHONE);
        }
        break;
      case R.id.edit_site:
        showEditTextDialog(getText(R.string.edit_profile_site), site.getText(), R.id.edit_site, InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        break;
      case R.id.edit_blog:
        showEditTextDialog(getText(R.string.edit_profile_blog), blog.getText(), R.id.edit_blog, InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        break;
      case R.id.edit_skype:
        showEditTextDialog(getText(R.string.edit_profile_skype), skype.getText(), R.id.edit_skype, InputType.TYPE_CLASS_TEXT);
        break;
      case R.id.edit_icq:
        showEditTextDialog(getText(R.string.edit_profile_icq), icq.getText(), R.id.edit_icq, InputType.TYPE_CLASS_NUMBER);
        break;
      }
    }

    @Override
    protected void onDialogOk(final int dialogId, final int senderId, final DialogInterface dialog) {
      switch (dialogId) {
      case DIALOG_LIST_GENDER:
        final ListView listView = (ListView) ((Dialog) dialog).findViewById(android.R.id.list);
        // The checked position becomes the new genderCode, and the label at that position is
        // written into the gender field.
        genderCode = listView.getCheckedItemPosition();
        final Object item = listView.getItemAtPosition(genderCode);
        onDialogResult(senderId, item);
        break;
      default:
        super.onDialogOk(dialogId, senderId, dialog);
      }

    }

    @Override
    protected void onDialogResult(final int sender, final Object value) {
      // Any field edit enables the save button. An unknown sender disables it.
      dataChanged = true;
      switch (sender) {
      case R.id.edit_first_name:
        firstName.setText((String) value);
        break;
      case R.id.edit_last_name:
        lastName.setText((String) value);
        break;
      case R.id.edit_birth_date:
        birthDate.setText((String) value);
        break;
      case R.id.edit_gender:
        gender.setText((String) value);
        break;
      case R.id.edit_email:
        email.setText((String) value);
        break;
      case R.id.edit_phone:
        phone.setText((String) value);
        break;
      case R.id.edit_site:
        site.setText((String) value);
        break;
      case R.id.edit_blog:
        blog.setText((String) value);
        break;
      case R.id.edit_skype:
        skype.setText((String) value);
        break;
      case R.id.edit_icq:
        icq.setText((String) value);
        break;
      case R.id.confirm_phone_dialog:
        EditProfileActivity.this.showDialog(DIALOG_PROGRESS_POST);
        confirmPhoneRb.clear();
        confirmPhoneRb.setCode((String) value).execute();
        // Sending a confirmation code is not a form edit, so the save button keeps whatever state
        // it had.
        dataChanged = saveButton.isEnabled();
        break;
      default:
        dataChanged = false;
      }
      saveButton.setEnabled(dataChanged);
    }

    /** Simple field validation. Shows toast with error if any.
     * @return true if fields are valid
     */
    public boolean validate() {
      Context context = EditProfileActivity.this;
      for (ValidationRule rule: validationRules) {
        // Values are trimmed before the length check. Rules are checked in array order, and only
        // the first violation is reported. For example, a 31-character first name fails against
        // the limit of 30.
        final String value = rule.textView.getText().toString().trim();
        if (value.length() > rule.maxLength) {
          GUIUtils.showLongValueError(context, rule.fieldName, rule.maxLength);
          return false;
        }
      }
      return true;
    }

    /** Post data on server. Inform user about post success/error. */
    public void post() {
      // Clearing first means no value from an earlier post is left in the builder.
      editRb.clear();
      editRb.setFirstName(firstName.getText().toString())
            .setLastName(lastName.getText().toString())
            .setBDate(TextUtils.isEmpty(birthDate.getText()) ? null : BDATE_REQUEST_FORMAT.format(calendar.getTime()))
            .setGender(genderCode == 0 ? "m" : "w")
            .setMail(email.getText().toString())
            .setPhone(phone.getText().toString())
            .setSite(site.getText().toString())
            .setBlog(blog.getText().toString())
            .setSkype(skype.getText().toString())
            .setIcq(icq.getText().toString());

      // The progress dialog is shown before the request, so it is up when processSuccess or an
      // error handler dismisses it.
      EditProfileActivity.this.showDialog(DIALOG_PROGRESS_POST);
      editRb.execute();
    }
  }

  /** Save instance state. */
  static class StateHolder {
    /**
     * The retained snapshot built by onRetainNonConfigurationInstance and read back in onCreate.
     */
    Object logicState;
    boolean isEnabled;
    PersonData data;
    int genderCode;
  }

  /** Field validation rule. */
  private static class ValidationRule {
    /**
     * Pairs a form view with its display name and the longest trimmed text validate accepts.
     */
    public ValidationRule(TextView tv, String name, int len) {
      textView = tv;
      fieldName = name;
      maxLength = len;
    }
    /** Field to check. */
    final TextView textView;
    /** Field name to show at the toast. */
    final String fieldName;
    /** Field max length. */
    final int maxLength;
  }

  /**
   * Only query results are used; the insert, update and delete callbacks do nothing.
   */
  @Override
  public void onInsertComplete(int token, Object cookie, Uri uri) {}

  @Override
  public void onUpdateComplete(int token, Object cookie, int result) {}

  @Override
  public void onDeleteComplete(int token, Object cookie, int result) {}

  @Override
  public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    try {
    // Only the first row is read, with column indexes that must match the order of PROJECTION. A
    // null or empty cursor leaves the form unchanged.
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        data.setFirstName(cursor.getString(FIRST_NAME));
        data.setLastName(cursor.getString(LAST_NAME));
        long bDate = cursor.getLong(BIRTH_DATE);
        // A stored birth date of 0 is read as no birth date, so the field and the calendar are
        // left alone.
        data.setBirthDate(bDate == 0 ? null : new Date(bDate));
        data.setGender(cursor.getInt(GENDER));
        data.setEmail(cursor.getString(EMAIL));
        data.setPhone(cursor.getString(PHONE));
        data.setSite(cursor.getString(SITE));
        data.setBlog(cursor.getString(BLOG));
        data.setSkype(cursor.getString(SKYPE));
        data.setIcq(cursor.getString(ICQ));

        // The confirm flags are stored as integers, and only the value 1 counts as a pending
        // confirmation.
        data.setConfirmPhone(cursor.getInt(CONFIRM_PHONE) == 1);
        data.setNewPhone(cursor.getString(NEW_PHONE));
        data.setConfirmMail(cursor.getInt(CONFIRM_EMAIL) == 1);
        data.setNewMail(cursor.getString(NEW_EMAIL));
        formLogic.onDataQuery();
      }
    }
    } finally {
      // The cursor is closed even when reading a column throws.
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }

  @Override
  public Map<String, String> getEventParameters() {
    // Supplies no event parameters.
    return null;
  }
}
