/*
 * Builds the Operation.DELETE_USER_ALBUM request, whose only parameter is the album id set through
 * setAlbumId.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class DeletePhotoAlbumRequestBuilder extends RequestBuilder
{
    public DeletePhotoAlbumRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Sends the id as its decimal string under "album_id", e.g. 42 becomes "42", and returns this
     * for chaining.
     */
    public DeletePhotoAlbumRequestBuilder setAlbumId(long v)
    {
        addSimpleParameter("album_id", String.valueOf(v));
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.DELETE_USER_ALBUM;
    }
}
