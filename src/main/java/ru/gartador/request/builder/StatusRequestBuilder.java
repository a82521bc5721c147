/*
 * Builds the status request by overriding setText so that the text is sent under the status key.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

/**
 * Builder for setting new user status
 * 
 *
 */
public class StatusRequestBuilder extends FormActivityRequestBuilder {

	public StatusRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}

	@Override
	public StatusRequestBuilder setText(String text) {
		// A null text is ignored and the builder is returned unchanged, rather than throwing as
		// other setters in this package do.
		if (text != null) {
			addSimpleParameter("status", text);
		} 
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_STATUS;
	}

}
