/*
 * Builds a CHANGE_MAIL request whose one parameter, email, is set through setMail.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class ChangeMailRequestBuilder extends RequestBuilder {
    public ChangeMailRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    /**
     * The text is passed on unchanged, with no trimming or format check here.
     */
    public ChangeMailRequestBuilder setMail(String text) {
        addSimpleParameter("email", text);
        return this;
    }

    @Override
    public Operation getOperation() {
        return Operation.CHANGE_MAIL;
    }

}
