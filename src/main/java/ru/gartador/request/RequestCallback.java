package ru.gartador.request;

import android.content.Context;
import android.net.Uri;

import java.io.Serializable;

import ru.gartador.R;

public class RequestCallback<T extends Serializable> {
    /**
     * Codes -100 and -200 both map to the localized connection-error text; any other code returns
     * the given message unchanged, even when it is null.
     */
    public static String resolveUserMessage(Context context, int resultCode, String userMessage) {
        switch (resultCode) {
            case -100:
            case -200:
                userMessage = context.getString(R.string.error_connection);
                break;
        }
        return userMessage;
    }

    /**
     * Called when received error
     */
    public void reportError(int operationToken, Operation operation, int errorCode, String userTextMessage) {
    }

    /**
     * Called when operation succeeded
     */
    public void reportSuccess(int operationToken, Operation operation, String messageToDisplay, Uri data, T dataModel) {
    }

    /**
     * Called when operation succeeded with unknown dataModel type
     */
    public void reportSuccessUnknownModelType(int operationToken, Operation operation, String messageToDisplay, Uri data,
                                              Serializable dataModel) {
    }

    /**
     * Called when operation is in pending state, and data have not been
     * returned yet
     */
    public void reportPending(int operationToken, Operation operation) {
    }

    /**
     * Called when service cached some requests but receiver is not registered
     */
    public void reportLastOperation(int operationToken, Operation operation, Uri data, String messageToDisplay, int result) {
    }

    /**
     * Returns class which this callback can handle
     */
    public Class<T> getModelClass() {
        // Returns null by default, meaning no model class is declared; subclasses that expect a
        // typed model should override this.
        return null;
    }
}
