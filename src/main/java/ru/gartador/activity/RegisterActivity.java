/*
 * Collects registration details, checks them locally and sends a register request. The login comes
 * from the email-or-phone field of the EmailPhoneActivity base; this screen adds a password with
 * confirmation, first and last name, and gender. The base class supplies the layout through
 * getLayoutId, the confirm button and the request through getRequestBuilder. It also validates the
 * login before this class's validate adds its own checks. On success it returns RESULT_OK with the
 * server message, login and password under KEY_MESSAGE, KEY_LOGIN and KEY_PASS and finishes.
 */
package ru.gartador.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Map;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.RegisterRequestBuilder;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.ValidationUtils;

/**
 * Registration activity
 */
public class RegisterActivity extends EmailPhoneActivity
        implements View.OnClickListener, TextView.OnEditorActionListener, CollectStatsActivity {

    /**
     * Constants used to retrieve registration parameters
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_PASS = "pass";
    public static final String KEY_LOGIN = "login";
    static final String TAG = "RegisterA";
    /**
     * Turns the debug log calls on or off.
     */
    static final boolean DEBUG = Constants.DEBUG_GUI;
    EditText password;
    EditText passwordConfirm;
    EditText firstName;
    EditText lastName;
    RadioGroup gender;

    View registerButton;
    Handler registerEnabledHandler;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        password = (EditText) findViewById(R.id.field_password);
        passwordConfirm = (EditText) findViewById(R.id.field_password_confirm);
        firstName = (EditText) findViewById(R.id.field_first_name);
        lastName = (EditText) findViewById(R.id.field_last_name);
        lastName.setOnEditorActionListener(this);
        gender = (RadioGroup) findViewById(R.id.field_gender);
        // Male is preselected so a gender is always checked. With nothing checked, performRegister
        // would send 2.
        gender.check(R.id.male);

        // The confirm button from the base layout; onClick handles it under the button_register
        // id.
        registerButton = getConfirmButton();
        registerButton.setOnClickListener(this);
        // Must be set here because getRequestBuilder hands this builder to the base class.
        requestBuilder = new RegisterRequestBuilder(this, getApiMethodsSupport());
        usersAgreementButton = findViewById(R.id.button_users_agreement);
        usersAgreementButton.setOnClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_register:
                if (validate()) {
                    performRegister();
                }
                break;
            case R.id.button_users_agreement:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/apihtml/agreement/"));
                startActivity(browserIntent);
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The event is null for IME actions. Otherwise only key-down is handled, so the matching
        // key-up does not act a second time.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.field_last_name:
                    AppUtils.hideSoftInput(lastName);
                    // The last name's editor action moves focus to the gender choice instead of
                    // submitting the form.
                    gender.requestFocus();
                    handled = true;
                    break;

                default:
                    break;
            }
        }
        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean validate() {
        // The base class checks the login first; passwords and names are checked only if it
        // passes.
        boolean result = super.validate();
        if (result) {
            CharSequence message = null;
            View view = null;
            String pass = password.getText().toString();
            String passConfirm = passwordConfirm.getText().toString();
            // Lengths 6 to 20 inclusive pass; 5 or 21 characters fail.
            if (pass.length() < 6 || pass.length() > 20) {
                result = false;
                message = getString(R.string.validation_message_wrongpasswordlength, 6, 20);
                view = (View) password;
            } else if (!pass.equals(passConfirm)) {
                result = false;
                message = getText(R.string.validation_message_differentpasswords);
                view = passwordConfirm;
            }

            // Each later failing check overwrites message and view, so the toast and focus go to
            // the last failure. For example, a 5-character password with an empty first name shows
            // the missing-name message and focuses firstName. Names are trimmed only for these
            // checks.
            String name = firstName.getText().toString().trim();
            if (name.length() == 0) {
                result = false;
                message = getText(R.string.registerscreen_message_undefinedname);
                view = firstName;
            } else if (name.length() > 30) {
                result = false;
                message = getString(R.string.error_long, ((TextView) findViewById(R.id.label_first_name)).getText(),
                        30);
                view = firstName;
            }

            name = lastName.getText().toString().trim();
            // The last name may be empty; only a length over 40 fails.
            if (name.length() > 40) {
                result = false;
                message = getString(R.string.error_long, ((TextView) findViewById(R.id.label_last_name)).getText(),
                        40);
                view = lastName;
            }

            if (!result) {
                GUIUtils.showToast(this, message);
                if (view != null) {
                    view.requestFocus();
                }
            }
        }

        return result;
    }

    /**
     * Performs register request using API
     */
    private void performRegister() {
        if (DEBUG) {
            Log.d(TAG, "Call register method");
        }
        AppUtils.hideSoftInput(passwordConfirm);
        // Both buttons are disabled while the request runs; they are not re-enabled in this class.
        registerButton.setEnabled(false);
        usersAgreementButton.setEnabled(false);
        String login = getPhoneOrEmail().getText().toString();
        RegisterRequestBuilder rb = requestBuilder;
        rb.clear();
        // The login is sent as an email when ValidationUtils finds it email-like, and otherwise as
        // a phone number.
        if (ValidationUtils.isLikeEmail(login)) {
            rb.setEmail(login);
        } else {
            rb.setPhone(login);
        }
        // 1 - male, 2 - female
        int genderCode = gender.getCheckedRadioButtonId() == R.id.male ? 1 : 2;
        // The password and names are sent exactly as typed, without trimming.
        rb.setPassword(password.getText().toString())
                .setGender(genderCode)
                .setFirstName(firstName.getText().toString()).setLastName(lastName.getText().toString());
        rb.execute();
        if (DEBUG) {
            Log.d(TAG, "Register request executed");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId() {
        return R.layout.register;
    }

    // REQUESTS
    RegisterRequestBuilder requestBuilder = null;
    View usersAgreementButton;

    /**
     * {@inheritDoc}
     */
    @Override
    protected RegisterRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void lastOperationSuccess(int token, Operation operation, Uri data, String message) {
        // Only a finished REGISTER operation leads to success handling here.
        if (operation == Operation.REGISTER) {
            if (DEBUG) {
                Log.d(TAG, "Using last success operation");
            }
            operationSuccess(message);
        }
    }

    /**
     * Method executed if registration has been performed successfully
     * 
     * @param message
     *            message to show to user
     */
    @Override
    protected void operationSuccess(String message) {
        if (DEBUG) {
            Log.d(TAG, "Registration finished");
        }
        // The login and password are returned as typed, together with the server message.
        Intent result = new Intent().putExtra(KEY_MESSAGE, message)
                .putExtra(KEY_LOGIN, getPhoneOrEmail().getText().toString())
                .putExtra(KEY_PASS, password.getText().toString());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * {@inheritDoc}
     */
    public Map<String, String> getEventParameters() {
        // This screen adds no extra parameters to collected events.
        return null;
    }

}
