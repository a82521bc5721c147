/*
 * List request builder for the ADD_OFFER_WISHES operation, which adds a place id to the inherited
 * list parameters.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class AddOfferWishesRequestBuilder extends ListRequestBuilder {

    public AddOfferWishesRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    /**
     * Sends the id as a decimal string, e.g. 42 becomes place_id "42".
     */
    public AddOfferWishesRequestBuilder setPlaceId(long id) {
        addSimpleParameter("place_id", String.valueOf(id));
        return this;
    }

    @Override
    public Operation getOperation() {
        return Operation.ADD_OFFER_WISHES;
    }
}
