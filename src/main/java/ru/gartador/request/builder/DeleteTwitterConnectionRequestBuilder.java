/*
 * Builds a parameterless request for Operation.DEL_TWITTER_CREDS; only the operation is chosen
 * here, and RequestBuilder takes the context and performer.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class DeleteTwitterConnectionRequestBuilder extends RequestBuilder
{
    public DeleteTwitterConnectionRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.DEL_TWITTER_CREDS;
    }
}
