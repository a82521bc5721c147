/*
 * Builds the Operation.GET_CONTACT_DETAILS request for the one id set through setId.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class GetContactDetailsRequestBuilder extends RequestBuilder
{
    public GetContactDetailsRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Sends the id under the generic key "id" as its decimal string and returns this.
     */
    public GetContactDetailsRequestBuilder setId(long id)
    {
        addSimpleParameter("id", String.valueOf(id));
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.GET_CONTACT_DETAILS;
    }
}
