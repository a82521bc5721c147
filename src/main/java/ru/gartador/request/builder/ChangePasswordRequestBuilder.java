/*
 * Change-password request; its parameters are set through the inherited EmailPhoneRequestBuilder
 * setters, and this class only fixes the operation to CHANGE_PASS.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class ChangePasswordRequestBuilder extends EmailPhoneRequestBuilder {

    public ChangePasswordRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    @Override
    public Operation getOperation() {
        return Operation.CHANGE_PASS;
    }

}
