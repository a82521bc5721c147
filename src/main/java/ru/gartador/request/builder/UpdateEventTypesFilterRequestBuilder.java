package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.ParametersGroup;
import ru.gartador.utils.RequestPerformer;

/**
 * Builder for UPDATE_EVENT_TYPES request.
 * 
 *
 */
public class UpdateEventTypesFilterRequestBuilder extends SimpleGroupParametersRequestBuilder {

	public UpdateEventTypesFilterRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer, "event_types", "event_type");
	}
	
	/**
	 * Add event type to filter
	 * 
	 * @param id Event type id
	 * @param state Off/On filter state 
	 * @return Builder to allow method chains
	 */
	public UpdateEventTypesFilterRequestBuilder addEventTypeState(long id, boolean state) {
		ParametersGroup g = createItem();
		g.addSimpleParameter("id", String.valueOf(id));
		g.addSimpleParameter("state", state ? "1" : "0");
		addToMainGroup(g);
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.UPDATE_EVENT_TYPES;
	}

}
