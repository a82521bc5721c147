/*
 * Builds a GET_NOTIFY_SETTINGS request, which carries no parameters of its own; only the operation
 * sets it apart from the base builder.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class NotifySettingsRequestBuilder extends RequestBuilder {

	public NotifySettingsRequestBuilder(Context context,
			RequestPerformer<?> support) {
		super(context, support);
	}


	@Override
	public Operation getOperation() {
		return Operation.GET_NOTIFY_SETTINGS;
	}
}
