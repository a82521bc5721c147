/*
 * Builds a CONFIRM_PHONE request whose one parameter, code, is set through setCode.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class ConfirmPhoneRequestBuilder extends RequestBuilder {

    public ConfirmPhoneRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    /**
     * The code string is sent unchanged, with no length or digit check here.
     */
    public ConfirmPhoneRequestBuilder setCode(String text) {
        addSimpleParameter("code", text);
        return this;
    }

    @Override
    public Operation getOperation() {
        return Operation.CONFIRM_PHONE;
    }
}
