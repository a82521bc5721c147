/*
 * Builds the request that asks the API for the logged-in user's own information; it adds no
 * parameters, so the operation returned by getOperation is all that sets it apart.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

/**
 * 
 * Connects to API and return information about
 * logged in user
 * 
 *
 */
public class SelfInfoRequestBuilder extends RequestBuilder {

	public SelfInfoRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_SELF_INFO;
	}

}
