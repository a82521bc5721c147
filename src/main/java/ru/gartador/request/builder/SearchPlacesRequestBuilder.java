/*
 * Builds a paged search for places by query, place id, distance, coordinates, place types, coupons
 * or friends' places. It can also be built from an earlier RequestDescription, and then it carries
 * over that request's offset so paging goes on from there.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.text.TextUtils;

import java.util.LinkedList;

import ru.gartador.request.Operation;
import ru.gartador.request.Parameter;
import ru.gartador.request.ParameterValue;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.Format;
import ru.gartador.utils.RequestPerformer;

public class SearchPlacesRequestBuilder extends ListRequestBuilder {
	public static final int ORDER_BY_DIST = 0;
	public static final int ORDER_BY_REL = 1;

	public SearchPlacesRequestBuilder(RequestDescription prevDesc) {
		super(prevDesc);

		// Walks the previous simple parameters and gives the first one named offset to setOffset.
		// The cast assumes that parameter is a ParameterValue; if it is not, the constructor
		// throws ClassCastException.
		LinkedList<Parameter> simpleParams = prevDesc.getSimpleParameters()
				.getChildren();
		for (Parameter param : simpleParams) {
			if ("offset".equals(param.getName())) {
				setOffset((ParameterValue) param);
				// Stops at the first match, so any later parameter also named offset is ignored.
				break;
			}
		}
	}

	public SearchPlacesRequestBuilder(Context ctx,
			RequestPerformer<?> performer) {
		super(ctx, performer);
	}

	public SearchPlacesRequestBuilder setPlaceId(long placeId) {
		addSimpleParameter("place_id", String.valueOf(placeId));
		return this;
	}

	public SearchPlacesRequestBuilder setQuery(String query) {
		// A null or empty query throws IllegalArgumentException, the same rule as in the other
		// search builders.
		if (TextUtils.isEmpty(query)) {
			throw new IllegalArgumentException("Query cannot be empty");
		}
		addSimpleParameter("q", query);
		return this;
	}

	public SearchPlacesRequestBuilder setOrder(int order) {
		// Codes other than the two ORDER_ constants add nothing.
		switch (order) {
		case ORDER_BY_DIST:
			addSimpleParameter("order", "dist");
			break;
		case ORDER_BY_REL:
			addSimpleParameter("order", "rel");
			break;
		}
		return this;
	}

	public SearchPlacesRequestBuilder setDistance(long dist) {
		addSimpleParameter("dist", String.valueOf(dist));
		return this;
	}

	public SearchPlacesRequestBuilder setLat(float lat) {
		addSimpleParameter("lat", String.valueOf(lat));
		return this;
	}

	public SearchPlacesRequestBuilder setLon(float lon) {
		addSimpleParameter("lng", String.valueOf(lon));
		return this;
	}

	public SearchPlacesRequestBuilder setWithCoupon(boolean withCoupon) {
		addSimpleParameter("with_coupon", withCoupon);
		return this;
	}

	public SearchPlacesRequestBuilder setPlaceType(int placeType) {
		// A single type is sent as its decimal string, for example 12 gives "12".
		addSimpleParameter("place_type", String.valueOf(placeType));
		return this;
	}

	public SearchPlacesRequestBuilder setPlaceType(Iterable<Integer> placeTypes) {
		// Sends all the types as one place_type value, built by Format.join with a comma as the
		// separator.
		addSimpleParameter("place_type", Format.join(",", placeTypes));
		return this;
	}

	public SearchPlacesRequestBuilder setFriendsPlacesOnly() {
		// Always sends "1". There is no setter here that sends any other value for this flag.
		addSimpleParameter("friends_places_only", String.valueOf(1));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_PLACES;
	}
}
