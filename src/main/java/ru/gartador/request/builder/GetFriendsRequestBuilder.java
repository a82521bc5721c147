/*
 * Builds the paged Operation.FIND_FRIENDS request on ListRequestBuilder, with one extra parameter
 * for the user id.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class GetFriendsRequestBuilder extends ListRequestBuilder
{
    public GetFriendsRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Adds "user_id" as the id's decimal string and returns this.
     */
    public GetFriendsRequestBuilder setUserId(long id)
    {
        addSimpleParameter("user_id", String.valueOf(id));
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.FIND_FRIENDS;
    }
}
