/*
 * Common base for photo upload builders. Subclasses must map name and description to their own
 * parameter names and may override the id, photo and privacy setters.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.graphics.Bitmap;

import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

public abstract class AddPhotoActivityRequestBuilder extends SocialFlagsRequestBuilder {
    public AddPhotoActivityRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    protected AddPhotoActivityRequestBuilder(RequestDescription rd) {
        super(rd);
    }

    public abstract AddPhotoActivityRequestBuilder setName(String name);

    public abstract AddPhotoActivityRequestBuilder setDescription(String descr);

    /**
     * These default setters add nothing and just return this for chaining, so a subclass that does
     * not override one sends no value for it.
     */
    public AddPhotoActivityRequestBuilder setId(long id) {
        return this;
    }

    public AddPhotoActivityRequestBuilder setPhoto(Bitmap bitmap) {
        return this;
    }

    public AddPhotoActivityRequestBuilder setPhotoPrivacy(int privacy) {
        return this;
    }
}
