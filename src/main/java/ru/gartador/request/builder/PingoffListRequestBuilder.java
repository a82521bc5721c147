/*
 * Builds a request for the pingoff list, with the paging of ListRequestBuilder plus an optional
 * filter that is mapped from an integer code to its text value.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class PingoffListRequestBuilder extends ListRequestBuilder {
	public static final int FILTER_FRIENDS_ONLY = 0;
	public static final int FILTER_ALL = 1;

	public PingoffListRequestBuilder(Context ctx, RequestPerformer<?> performer) {
		super(ctx, performer);
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_PINGOFF_LIST;
	}

	/**
	 * Only the two FILTER_ constants add a parameter. Any other code is ignored without an error
	 * and leaves the filter unset.
	 */
	public PingoffListRequestBuilder setFilter(int filterCode) {
		switch (filterCode) {
			case FILTER_FRIENDS_ONLY:
				addSimpleParameter("filter", "only_friends");
				break;
			case FILTER_ALL:
				addSimpleParameter("filter", "all");
				break;
		}
		return this;
	}
}
