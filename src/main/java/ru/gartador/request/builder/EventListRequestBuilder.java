/*
 * Builds the paged Operation.GET_EVENTS request with two boolean filters, and can be rebuilt from
 * a RequestDescription with its offset parameter restored.
 */
package ru.gartador.request.builder;

import android.content.Context;

import java.util.LinkedList;

import ru.gartador.request.Operation;
import ru.gartador.request.Parameter;
import ru.gartador.request.ParameterValue;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

public class EventListRequestBuilder extends ListRequestBuilder
{
    public EventListRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Takes the first simple parameter named "offset", which must be a ParameterValue, and passes
     * it to setOffset; GetFriendEventsRequestBuilder reuses this through super(rd).
     */
    public EventListRequestBuilder(RequestDescription rd)
    {
        super(rd);
        LinkedList<Parameter> list = rd.getSimpleParameters().getChildren();
        for(Parameter p : list)
        {
            if("offset".equals(p.getName()))
            {
                setOffset((ParameterValue)p);
                break;
            }
        }
    }
    
    /**
     * Uses the boolean overload of addSimpleParameter, so how true and false are encoded is left
     * to RequestBuilder.
     */
    public EventListRequestBuilder setUseUserPingOff(boolean value)
    {
        addSimpleParameter("use_user_ping_off", value);
        return this;
    }
    
    public EventListRequestBuilder setUseEventTypesBlackList(boolean value)
    {
        addSimpleParameter("use_event_types_black_list", value);
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.GET_EVENTS;
    }
}
