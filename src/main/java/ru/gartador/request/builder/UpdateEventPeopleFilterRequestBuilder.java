package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.ParametersGroup;
import ru.gartador.utils.RequestPerformer;

/**
 * Builder for UPDATE_EVENT_PEOPLE request. 
 * 
 *
 */
public class UpdateEventPeopleFilterRequestBuilder extends SimpleGroupParametersRequestBuilder {

	public UpdateEventPeopleFilterRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer, "users", "user");
	}

	/**
	 * 
	 * Add user to stop/start pinging filter 
	 * 
	 * @param id User id
	 * @param pingoff State of user's mode: ping off/on
	 * @return Builder to allow method chains
	 */
	public UpdateEventPeopleFilterRequestBuilder addUserPingoffState(long id, boolean pingoff) {
		ParametersGroup g = createItem();
		g.addSimpleParameter("id", String.valueOf(id));
		g.addSimpleParameter("pingoff", pingoff ? "1" : "0");
		addToMainGroup(g);
		return this;
	}
	
	@Override
	public Operation getOperation() {
		return Operation.UPDATE_EVENT_PEOPLE;
	}

}
