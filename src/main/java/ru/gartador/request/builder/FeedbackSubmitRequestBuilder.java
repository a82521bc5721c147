/*
 * Builds the Operation.FEEDBACK_SUBMIT request, whose one parameter is the string given to
 * addParams.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class FeedbackSubmitRequestBuilder extends RequestBuilder
{
    public FeedbackSubmitRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Adds the value under the single key "params"; any structure inside the string is up to the
     * caller.
     */
    public FeedbackSubmitRequestBuilder addParams(String value)
    {
        addSimpleParameter("params", value);
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.FEEDBACK_SUBMIT;
    }
}
