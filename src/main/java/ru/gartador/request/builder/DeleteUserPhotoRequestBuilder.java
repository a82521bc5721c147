/*
 * Builds the Operation.DELETE_USER_PHOTO request, whose only parameter is the photo id given to
 * setPhotoId.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class DeleteUserPhotoRequestBuilder extends RequestBuilder
{
    public DeleteUserPhotoRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Adds "photo_id" as the id's decimal string, e.g. 105 becomes "105", and returns this so
     * calls can be chained.
     */
    public DeleteUserPhotoRequestBuilder setPhotoId(long v)
    {
        addSimpleParameter("photo_id", String.valueOf(v));
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.DELETE_USER_PHOTO;
    }
}
