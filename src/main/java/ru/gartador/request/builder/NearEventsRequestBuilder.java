/*
 * Builds GET_NEAR_EVENTS requests, with all parameters coming from EventListRequestBuilder. One
 * constructor rebuilds a builder from an existing RequestDescription, the other takes a context
 * and performer.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

public class NearEventsRequestBuilder extends EventListRequestBuilder {

    public NearEventsRequestBuilder(RequestDescription rd) {
	super(rd);
    }

    public NearEventsRequestBuilder(Context context, RequestPerformer<?> performer) {
	super(context, performer);
    }

    @Override
    public Operation getOperation() {
	return Operation.GET_NEAR_EVENTS;
    }

}
