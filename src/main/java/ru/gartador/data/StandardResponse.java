/*
 * Holds a request outcome as an immutable triple of success flag, error code and message, set once
 * in the constructor and only read afterwards. It is Serializable, so it can be the model a
 * ResponseData carries.
 */
package ru.gartador.data;

import java.io.Serializable;

/**
 * Generic outcome of a request: success flag, error code and message.
 */
public class StandardResponse implements Serializable {
    private static final long serialVersionUID = -2094519046517405216L;

    private final boolean success;
    private final int errorCode;
    private final String errorMessage;

    public StandardResponse(final boolean success, final int errorCode, final String errorMessage) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
