/*
 * Builds a paged request for place types. It takes a required non-empty query and optional limit,
 * offset, distance, coordinates, a coupon flag and a list of ids to exclude.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.text.TextUtils;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class PlacesTypesRequestBuilder extends ListRequestBuilder {
	public PlacesTypesRequestBuilder(Context ctx, RequestPerformer<?> performer) {
		super(ctx, performer);
	}

	public PlacesTypesRequestBuilder setQuery(String query) {
		// A null or empty query throws IllegalArgumentException instead of being skipped.
		if (TextUtils.isEmpty(query)) {
			throw new IllegalArgumentException("Query cannot be empty");
		}
		addSimpleParameter("q", query);
		return this;
	}
	
	public PlacesTypesRequestBuilder setLimit(long limit) {
		addSimpleParameter("limit", String.valueOf(limit));
		return this;
	}
	
	public PlacesTypesRequestBuilder setDistance(long dist) {
		addSimpleParameter("dist", String.valueOf(dist));
		return this;
	}
	
	public PlacesTypesRequestBuilder setOffset(long offset) {
		addSimpleParameter("offset", String.valueOf(offset));
		return this;
	}
	
	/**
	 * Joins the ids with commas and no spaces, so ids 3, 7 and 12 become "3,7,12". With no ids or
	 * a null array, the parameter is still added, with an empty string.
	 */
	public PlacesTypesRequestBuilder setExceptIds(int ...ids) {
		// comma-separated list of ids
		StringBuilder buf = new StringBuilder();
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				// The separator goes before every id except the first, so the string never ends
				// with a comma.
				if (i > 0) {
					buf.append(",");
				}
				buf.append(ids[i]);
			}
		}
		addSimpleParameter("except_ids", buf.toString());
		return this;
	}
	
	public PlacesTypesRequestBuilder withCoupon(boolean withCoupon) {
		addSimpleParameter("with_coupon", withCoupon);
		return this;
	}
	
	/**
	 * Latitude is a float, so String.valueOf gives float precision. The matching setLon sends
	 * longitude under the key lng.
	 */
	public PlacesTypesRequestBuilder setLat(float lat) {
		addSimpleParameter("lat", String.valueOf(lat));
		return this;
	}

	public PlacesTypesRequestBuilder setLon(float lon) {
		addSimpleParameter("lng", String.valueOf(lon));
		return this;
	}
	
	@Override
	public Operation getOperation() {
		return Operation.GET_PLACE_TYPES;
	}

}
