/*
 * Builds a paged list request for the photos of one place, adding place_id to what
 * ListRequestBuilder provides.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class PlacePhotosRequestBuilder extends ListRequestBuilder {

	public PlacePhotosRequestBuilder(Context ctx, RequestPerformer<?> performer) {
		super(ctx, performer);
	}
	
	/**
	 * Although the method is named setId, the value is sent under the place_id key.
	 */
	public PlacePhotosRequestBuilder setId(long placeId) {
		addSimpleParameter("place_id", String.valueOf(placeId));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_PLACE_PHOTOS;
	}
}
