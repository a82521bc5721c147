/*
 * List request for the photos of one user album (GET_USER_ALBUM_PHOTOS).
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class AlbumPhotosRequestBuilder extends ListRequestBuilder {
    public AlbumPhotosRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    @Override
    public Operation getOperation() {
        return Operation.GET_USER_ALBUM_PHOTOS;
    }

    /**
     * Adds album_id on top of the inherited list parameters; e.g. 7 is sent as "7".
     */
    public AlbumPhotosRequestBuilder setAlbumId(long id) {
        addSimpleParameter("album_id", String.valueOf(id));
        return this;
    }
}
