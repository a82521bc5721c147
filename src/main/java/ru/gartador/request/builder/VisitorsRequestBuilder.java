package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

/**
 * Builder for GET_VISITORS_GROUPS request
 * 
 *
 */
public class VisitorsRequestBuilder extends ListRequestBuilder {

	public VisitorsRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}

	/**
	 * Set place id for which you need get visitors
	 * 
	 * @param placeId id of place
	 * @return Builder to allow method chains
	 */
	public VisitorsRequestBuilder setPlaceId(long placeId) {
		addSimpleParameter("place_id", String.valueOf(placeId));
		return this;
	}
	
	@Override
	public Operation getOperation() {
		return Operation.GET_VISITORS_GROUPS;
	}

}
