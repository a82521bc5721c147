/*
 * Builds the request for the number of photos a user has: setUserId adds the user id as a decimal
 * string, and getOperation reports USER_PHOTOS_COUNT.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class UserPhotosCountRequestBuilder extends RequestBuilder{

	public UserPhotosCountRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}
	
	public UserPhotosCountRequestBuilder setUserId(long userId) {
		addSimpleParameter("user_id", String.valueOf(userId));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.USER_PHOTOS_COUNT;
	}

}
