package ru.gartador.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.EmailPhoneRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.ValidationUtils;

/** Base for simple forms where we should check for cellphone/email. */
public abstract class EmailPhoneActivity extends AuthActivity {

    /** Layout Id for android. */
    protected abstract int getLayoutId();

    /** Text view for phone# or email. */
    private EditText phone;

    /** Confirm button view. */
    private View confirmButton;

    /** Builds requuest for this operation. */
    protected abstract EmailPhoneRequestBuilder getRequestBuilder();

    /** Real success processor. */
    protected abstract void operationSuccess(final String message);

    /** Handler that re-enables the confirm button. */
    private Handler operationEnabledHandler;

    /**
     * Expects the layout to contain field_phone_email and button_register.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        phone = (EditText) findViewById(R.id.field_phone_email);
        confirmButton = findViewById(R.id.button_register);
        // init handler
        operationEnabledHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                getConfirmButton().setEnabled(true);
            }
        };
    }

    @Override
    protected ApiMethodsSupport<?> createApiMethodsSupport() {
        return new ApiMethodsSupport.NoModelApiMethodsSupport(this,
                new ApiMethodsSupport.NoModelApiMethodsSupport.RequestCallback() {

            @Override
            protected void processSuccess(final Operation operation, final String status, final Uri responseData) {
                operationSuccess(status);
            }

            @Override
            protected boolean filterOperation(final int token, final Operation operation) {
                // Only results of this screen's own operation reach the callbacks; other
                // operations are ignored.
                return operation == getRequestBuilder().getOperation();
            }

            @Override
            protected void onOperationFinished(final Operation operation) {
                // Runs on every finish, success or failure, so the confirm button is always
                // enabled again.
                operationEnabledHandler.sendEmptyMessage(0);
            }

            @Override
            protected void onLastOperationSuccess(int token, Operation operation, Uri responseData, String status) {
                EmailPhoneActivity.this.lastOperationSuccess(token, operation, responseData, status);
            }
        });
    }

    /** Returns phone edit text. */
    protected EditText getPhoneOrEmail() {
        return phone;
    }

    /** Confirm button. */
    protected View getConfirmButton() {
        return confirmButton;
    }

    /**
     * Performs client validation.
     * 
     * @return true if there were no errors.
     */
    protected boolean validate() {
        // Checks run in order: emptiness, then email format if the text looks like an email,
        // otherwise phone format. Only the first error is shown.
        boolean result = true;
        CharSequence errorMessage = null;
        final String loginStr = phone.getText().toString();
        if (TextUtils.isEmpty(loginStr)) {
            // should input phone or email
            errorMessage = getText(R.string.loginscreen_username_error);
            result = false;
        }

        // validate phone/email
        if (result) {
            if (ValidationUtils.isLikeEmail(loginStr)) {
                // validating email
                if (!ValidationUtils.isEmailValid(loginStr)) {
                    // email is not valid
                    errorMessage = getText(R.string.validation_message_wrongemailformat);
                    result = false;
                }
            } else {
                // validating phone
                if (!ValidationUtils.isPhoneValid(loginStr)) {
                    // phone is not valid
                    errorMessage = getText(R.string.validation_message_wrongphoneformat);
                    result = false;
                }
            }
        }

        // On failure a toast shows the message and focus goes back to the field for correction.
        if (!result) {
            // display error
            GUIUtils.showToast(this, errorMessage);
            phone.requestFocus();
        }
        return result;
    }

    /** Override to implement interested messages. */
    protected void lastOperationSuccess(int token, Operation operation, Uri responseData, String status) {

    }
}
