/*
 * Builds a request that removes the offer wishes for one place. It extends ListRequestBuilder and
 * adds only place_id, sent as the decimal string of the id.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class RemoveOfferWishesRequestBuilder extends ListRequestBuilder {
	public RemoveOfferWishesRequestBuilder(Context ctx,
			RequestPerformer<?> performer) {
		super(ctx, performer);
	}

	public RemoveOfferWishesRequestBuilder setPlaceId(long placeId) {
		addSimpleParameter("place_id", String.valueOf(placeId));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.REMOVE_OFFER_WISHES;
	}
}
