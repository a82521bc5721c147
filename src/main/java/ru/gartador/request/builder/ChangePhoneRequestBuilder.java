/*
 * Builds a CHANGE_PHONE request whose one parameter, phone, is set through setPhone.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class ChangePhoneRequestBuilder extends RequestBuilder {
    public ChangePhoneRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    /**
     * The text is passed on unchanged, with no trimming or format check here.
     */
    public ChangePhoneRequestBuilder setPhone(String text) {
        addSimpleParameter("phone", text);
        return this;
    }

    @Override
    public Operation getOperation() {
        return Operation.CHANGE_PHONE;
    }

}
