/*
 * Builds a parameterless request for Operation.GET_NEW_TASK; the subclass names the operation and
 * RequestBuilder takes the context and performer.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class GetNewTaskRequestBuilder extends RequestBuilder
{
    public GetNewTaskRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.GET_NEW_TASK;
    }
}
