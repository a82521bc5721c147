/*
 * Narrows the event list to Operation.GET_FP_EVENTS, adding user id, time limit and filter type
 * parameters on top of the inherited offset and boolean flags.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

public class GetFriendEventsRequestBuilder extends EventListRequestBuilder
{
    /**
     * Int constants declared next to setFilterType; a value is sent as its decimal string, so
     * FILTER_PLACES goes out as "2".
     */
    public static final int FILTER_ALL = 0;

    public static final int FILTER_FRIENDS = 1;
    
    public static final int FILTER_PLACES = 2;
    
    public GetFriendEventsRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Defers to EventListRequestBuilder's description constructor, which restores the offset.
     */
    public GetFriendEventsRequestBuilder(RequestDescription rd)
    {
        super(rd);
    }
    
    public GetFriendEventsRequestBuilder setUserId(long id)
    {
        addSimpleParameter("user_id", String.valueOf(id));
        return this;
    }
    
    public GetFriendEventsRequestBuilder setTimeLimit(long limit)
    {
        addSimpleParameter("time_limit", String.valueOf(limit));
        return this;
    }
    
    public GetFriendEventsRequestBuilder setFilterType(int t)
    {
        addSimpleParameter("filter_type", String.valueOf(t));
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.GET_FP_EVENTS;
    }
}
