/*
 * Adds a subtypes flag and its own operation to the address-to-location request. Every parameter
 * of GetLocByAddressRequestBuilder is still available.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class PlaceTypesLocationRequestBuilder extends
		GetLocByAddressRequestBuilder {
	public PlaceTypesLocationRequestBuilder(Context ctx,
			RequestPerformer<?> performer) {
		super(ctx, performer);
	}

	/**
	 * The boolean goes straight to the boolean overload of addSimpleParameter, which decides how
	 * it is encoded.
	 */
	public PlaceTypesLocationRequestBuilder setSubtypes(boolean subtypes) {
		addSimpleParameter("subtypes", subtypes);
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.PLACE_TYPES_LOCATION;
	}
}
