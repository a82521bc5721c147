/*
 * Builds the list-style request that removes a place from the current user's visited places,
 * sending the place id as a decimal string.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

/**
 * Deletes place from visited for current user
 * 
 *
 */
public class UnMarkPlaceVisitedRequestBuilder extends ListRequestBuilder {

	public UnMarkPlaceVisitedRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}
	
	/**
	 * There is no range check; any long value is sent.
	 */
	public UnMarkPlaceVisitedRequestBuilder setPlaceId(long placeId) {
		addSimpleParameter("place_id", String.valueOf(placeId));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.UNMARK_VISITED;
	}

}
