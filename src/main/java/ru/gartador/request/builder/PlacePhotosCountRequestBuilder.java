/*
 * Builds a request for the number of photos of a place. Its only parameter is place_id, sent as
 * the decimal string of the id, and getOperation names the operation.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class PlacePhotosCountRequestBuilder extends RequestBuilder {

	public PlacePhotosCountRequestBuilder(Context ctx, RequestPerformer<?> performer) {
		super(ctx, performer);
	}
	
	public PlacePhotosCountRequestBuilder setPlaceId(long placeId) {
		addSimpleParameter("place_id", String.valueOf(placeId));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.PLACE_PHOTOS_COUNT;
	}
}
