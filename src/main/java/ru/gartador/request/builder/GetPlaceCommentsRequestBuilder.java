/*
 * Builds the paged Operation.GET_PLACE_COMMENTS request on ListRequestBuilder, keyed by the place
 * id.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class GetPlaceCommentsRequestBuilder extends ListRequestBuilder
{
    public GetPlaceCommentsRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Adds "place_id" as the id's decimal string and returns this for chaining.
     */
    public GetPlaceCommentsRequestBuilder setPlaceId(long id)
    {
        addSimpleParameter("place_id", String.valueOf(id));
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.GET_PLACE_COMMENTS;
    }
}
