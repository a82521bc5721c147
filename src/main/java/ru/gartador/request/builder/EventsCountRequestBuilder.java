/*
 * Builds the Operation.GET_EVENTS_COUNT request from a timestamp, a filter type and two boolean
 * flags, each set by a chained setter that adds one parameter.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class EventsCountRequestBuilder extends RequestBuilder
{
    public EventsCountRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * The long is sent as its decimal string under "timestamp", e.g. 1500 becomes "1500".
     */
    public EventsCountRequestBuilder setTimestamp(long limit)
    {
        addSimpleParameter("timestamp", String.valueOf(limit));
        return this;
    }
    
    public EventsCountRequestBuilder setFilterType(int t)
    {
        addSimpleParameter("filter_type", String.valueOf(t));
        return this;
    }
    
    /**
     * Boolean flags go through the boolean overload of addSimpleParameter rather than through
     * String.valueOf like the numeric values.
     */
    public EventsCountRequestBuilder setUseUserPingOff(boolean value)
    {
        addSimpleParameter("use_user_ping_off", value);
        return this;
    }
    
    public EventsCountRequestBuilder setUseEventTypesBlackList(boolean value)
    {
        addSimpleParameter("use_event_types_black_list", value);
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.GET_EVENTS_COUNT;
    }
}
