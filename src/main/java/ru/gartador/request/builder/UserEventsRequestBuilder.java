/*
 * Builds the event-list request for one user's events, and can be created either from a context
 * and a performer or around an existing RequestDescription.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

/**
 * Builder for getting events of user
 * 
 *
 */
public class UserEventsRequestBuilder extends EventListRequestBuilder {

	public UserEventsRequestBuilder(RequestDescription rd) {
		super(rd);
	}
	
	public UserEventsRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}
	
	/**
	 * The argument is sent under the user_id key as a decimal string.
	 */
	public UserEventsRequestBuilder setPlaceId(long userId) {
		addSimpleParameter("user_id", String.valueOf(userId));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_USER_EVENTS;
	}

}
