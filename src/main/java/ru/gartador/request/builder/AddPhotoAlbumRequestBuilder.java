/*
 * Builds an ADD_USER_ALBUM request from a name, a description and a privacy level, each added as a
 * simple parameter by a chained setter.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class AddPhotoAlbumRequestBuilder extends RequestBuilder {

    public AddPhotoAlbumRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    public AddPhotoAlbumRequestBuilder setName(String name) {
        addSimpleParameter("name", name);
        return this;
    }

    public AddPhotoAlbumRequestBuilder setDescription(String descr) {
        addSimpleParameter("description", descr);
        return this;
    }

    /**
     * The int is sent as its decimal text, e.g. 10 becomes "10"; no range check is made here.
     */
    public AddPhotoAlbumRequestBuilder setPrivacy(int privacy) {
        addSimpleParameter("privacy", String.valueOf(privacy));
        return this;
    }

    @Override
    public Operation getOperation() {
        return Operation.ADD_USER_ALBUM;
    }
}
