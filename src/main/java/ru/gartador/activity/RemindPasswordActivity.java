/*
 * Asks the server for a password reset for an email address or phone number. The field is
 * prefilled from EXTRA_LOGIN, and the keyboard opens each time the screen starts. The confirm
 * button and the field's editor action both call performRemindPassword, which sends a
 * change-password request using the login as an email or a phone number. On success it returns the
 * server message under KEY_MESSAGE and finishes.
 */
package ru.gartador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.request.builder.ChangePasswordRequestBuilder;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.ValidationUtils;

/**
 * Screen that allows user to request his password by mail or phone
 */
public class RemindPasswordActivity extends EmailPhoneActivity
        implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Constants used to retrieve parameters
     */
    public static final String KEY_MESSAGE = "message";

    public static final String EXTRA_LOGIN = "login";
    static final String TAG = "RegisterA";
    static final boolean DEBUG = Constants.DEBUG_GUI;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String login = getIntent().getStringExtra(EXTRA_LOGIN);
        getPhoneOrEmail().setText(login);

        requestBuilder = new ChangePasswordRequestBuilder(this, getApiMethodsSupport());
        // The confirm button is handled in onClick under the button_register id.
        getConfirmButton().setOnClickListener(this);
        getPhoneOrEmail().setOnEditorActionListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so the keyboard reopens when the user
        // comes back to it.
        AppUtils.showSoftInput(getPhoneOrEmail());
    }

    // REQUESTS
    ChangePasswordRequestBuilder requestBuilder = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected ChangePasswordRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    private void performRemindPassword() {
        if (validate()) {
            // The button is disabled before the request to stop repeat sends; it is not re-enabled
            // in this class.
            getConfirmButton().setEnabled(false);
            String login = getPhoneOrEmail().getText().toString();
            ChangePasswordRequestBuilder rb = requestBuilder;
            rb.clear();
            // The login is sent as an email when ValidationUtils finds it email-like, and
            // otherwise as a phone number.
            if (ValidationUtils.isLikeEmail(login)) {
                rb.setEmail(login);
            } else {
                rb.setPhone(login);
            }
            rb.execute();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_register:
                performRemindPassword();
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
        // The event is null for IME actions. Otherwise only key-down is handled, so one key press
        // sends only one request.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.field_phone_email:
                    performRemindPassword();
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
    protected int getLayoutId() {
        return R.layout.remind_password;
    }

    /**
     * Method executed if the password request has been performed successfully
     * 
     * @param message
     *            message to show to user
     */
    @Override
    protected void operationSuccess(String message) {
        if (DEBUG) {
            Log.d(TAG, "New password has been sent");
        }
        Intent result = new Intent().putExtra(KEY_MESSAGE, message);
        setResult(RESULT_OK, result);
        finish();
    }

}
