/*
 * Builds a request that plans a visit to a place under the CREATE_MEETING operation, from a place
 * id, a datetime and an optional description.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.text.TextUtils;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class PlanVisitRequestBuilder extends RequestBuilder {
	public PlanVisitRequestBuilder(Context ctx, RequestPerformer<?> performer) {
		super(ctx, performer);
	}

	public PlanVisitRequestBuilder setPlaceId(long placeId) {
		addSimpleParameter("place_id", String.valueOf(placeId));
		return this;
	}

	public PlanVisitRequestBuilder setDescription(String description) {
		// A null or empty description is skipped, so the parameter is left out instead of sent
		// empty.
		if (!TextUtils.isEmpty(description)) {
			addSimpleParameter("description", description);
		}
		return this;
	}

	/**
	 * The long is sent as its decimal string with no conversion, so its unit is whatever the
	 * caller passes.
	 */
	public PlanVisitRequestBuilder setDatetime(long datetime) {
		addSimpleParameter("datetime", String.valueOf(datetime));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.CREATE_MEETING;
	}
}
