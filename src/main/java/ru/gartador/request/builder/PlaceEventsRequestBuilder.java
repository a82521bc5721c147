/*
 * Builds an event-list request for a single place. It reuses EventListRequestBuilder and adds only
 * the place_id parameter and its own operation.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class PlaceEventsRequestBuilder extends EventListRequestBuilder {
	public PlaceEventsRequestBuilder(Context ctx,
			RequestPerformer<?> preformer) {
		super(ctx, preformer);
	}

	public PlaceEventsRequestBuilder setPlaceId(long placeId) {
		addSimpleParameter("place_id", String.valueOf(placeId));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_PLACE_EVENTS;
	}
}
