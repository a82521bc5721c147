/*
 * Builds a place-rating request from a place id, a mark and a query, and checks the mark and the
 * query before adding them.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.text.TextUtils;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class PlaceRatingRequestBuilder extends RequestBuilder {
	protected static final int MIN_MARK = 1;
	protected static final int MAX_MARK = 5;

	public PlaceRatingRequestBuilder(Context ctx, RequestPerformer<?> performer) {
		super(ctx, performer);
	}

	public PlaceRatingRequestBuilder setPlaceId(long placeId) {
		addSimpleParameter("place_id", String.valueOf(placeId));
		return this;
	}

	/**
	 * Marks from 1 to 5 inclusive are accepted. For example, 0 or 6 throws
	 * IllegalArgumentException before anything is added, so a rejected call leaves the builder
	 * unchanged.
	 */
	public PlaceRatingRequestBuilder setMark(int mark) {
		if (mark < MIN_MARK || mark > MAX_MARK) {
			throw new IllegalArgumentException("Mark has invalid value");
		}
		addSimpleParameter("mark", String.valueOf(mark));
		return this;
	}

	/**
	 * TextUtils.isEmpty treats both null and "" as empty, so either one throws instead of sending
	 * an empty q.
	 */
	public PlaceRatingRequestBuilder setQuery(String query) {
		if (TextUtils.isEmpty(query)) {
			throw new IllegalArgumentException("Query cannot be empty");
		}
		addSimpleParameter("q", query);
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.RATE_PLACE;
	}
}
