package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

/**
 * Builder to send request for setting current user's visibility status
 * 
 *
 */
public class SetVisibilityStatusRequestBuilder extends RequestBuilder{
	public SetVisibilityStatusRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}

	@Override
	public Operation getOperation() {
		return Operation.SET_VISIBILITY_STATUS;
	}
	
	/**
	 * Set new user's visibility status
	 * 
	 * @param newStatus new status of current user
	 * @return builder to allow further operations
	 */
	public SetVisibilityStatusRequestBuilder setVisibilityStatus(String newStatus) {
		if (newStatus != null) {
			addSimpleParameter("status", newStatus);
		} else {
			throw new IllegalArgumentException("New visibility status is null");
		}
		return this;
	}

}
