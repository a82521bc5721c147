/*
 * Builds an ADD_PLACE_COMMENT request by overriding the text and id setters of
 * FormActivityRequestBuilder.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

public class AddPlaceCommentRequestBuilder extends FormActivityRequestBuilder {
    protected AddPlaceCommentRequestBuilder(RequestDescription rd) {
        super(rd);
    }

    public AddPlaceCommentRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    @Override
    public AddPlaceCommentRequestBuilder setText(String text) {
        // A null text adds no parameter, so the request then carries no text field; any other
        // string, empty included, is sent as is.
        if (text != null) {
            addSimpleParameter("text", text);
        }
        return this;
    }

    @Override
    public AddPlaceCommentRequestBuilder setId(long id) {
        // The id names the place being commented on, sent as place_id.
        addSimpleParameter("place_id", String.valueOf(id));
        return this;
    }

    @Override
    public Operation getOperation() {
        return Operation.ADD_PLACE_COMMENT;
    }

}
