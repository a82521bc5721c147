/*
 * Builds a MARK_VISITED request identified by "place_id"; as a ListRequestBuilder it also has the
 * limit and offset setters.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class MarkPlaceVisitedRequestBuilder extends ListRequestBuilder {

	public MarkPlaceVisitedRequestBuilder(Context context,
			RequestPerformer<?> performer) {
		super(context, performer);
	}

	public MarkPlaceVisitedRequestBuilder setPlaceId(long id){
		addSimpleParameter("place_id", String.valueOf(id));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.MARK_VISITED;
	}

}
