/*
 * Builds a request for the GET_VK_AUTH_URL operation; it adds no parameters of its own beyond what
 * PlatformNotifierRequestBuilder supplies.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class GetVKAuthUrlRequestBuilder extends PlatformNotifierRequestBuilder{

	public GetVKAuthUrlRequestBuilder(Context context,
			RequestPerformer<?> support) {
		super(context, support);
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_VK_AUTH_URL;
	}

}
