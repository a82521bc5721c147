/*
 * Builds a user-info request. Callers can add coordinates and a user id to the parameters, and
 * getOperation tells the base builder which operation this is.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.location.Location;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class PersonInfoRequestBuilder extends RequestBuilder {
	public PersonInfoRequestBuilder(Context ctx, RequestPerformer<?> performer) {
		super(ctx, performer);
	}

	/**
	 * A null location adds nothing, so the request then has no lat and lng. Otherwise both values
	 * are sent as the decimal strings that String.valueOf gives for a double.
	 */
	public PersonInfoRequestBuilder setCoords(Location loc) {
		if (loc != null) {
			addSimpleParameter("lat", String.valueOf(loc.getLatitude()));
			addSimpleParameter("lng", String.valueOf(loc.getLongitude()));
		}
		return this;
	}

	public PersonInfoRequestBuilder setUserId(long uid) {
		addSimpleParameter("uid", String.valueOf(uid));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_USER_INFO;
	}
}
