/*
 * Builds the request for meetings, with a place id added as a decimal string; getOperation reports
 * GET_MEETINGS.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class UserMeetingRequestBuilder extends RequestBuilder {

	public UserMeetingRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}
	
	/**
	 * Any long value is accepted without a range check.
	 */
	public UserMeetingRequestBuilder setPlaceId(long placeId) {
		addSimpleParameter("place_id", String.valueOf(placeId));
		return this;
	}
	
	@Override
	public Operation getOperation() {
		return Operation.GET_MEETINGS;
	}

}
