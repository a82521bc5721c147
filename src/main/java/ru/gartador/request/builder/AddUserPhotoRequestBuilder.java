/*
 * Uploads a photo into one of the user's albums (UPLOAD_USER_PHOTO). Unlike the place builder, it
 * overrides all five base setters, privacy included.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.graphics.Bitmap;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class AddUserPhotoRequestBuilder extends AddPhotoActivityRequestBuilder {

    // privacy_nobody|privacy_friends|privacy_all
    public static final int PRIVACY_NOBODY = 0;
    /**
     * The levels are spaced by ten: nobody 0, friends 10, all 20; setPhotoPrivacy sends the chosen
     * number as text.
     */
    public static final int PRIVACY_FRIENDS = 10;
    public static final int PRIVACY_ALL = 20;

    public AddUserPhotoRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    @Override
    public AddUserPhotoRequestBuilder setName(String name) {
        addSimpleParameter("photo_name", name);
        return this;
    }

    @Override
    public AddUserPhotoRequestBuilder setDescription(String descr) {
        addSimpleParameter("photo_description", descr);
        return this;
    }

    @Override
    public AddUserPhotoRequestBuilder setId(long id) {
        // Here the id names the target album, sent as album_id, where the place builder sends
        // place_id.
        addSimpleParameter("album_id", String.valueOf(id));
        return this;
    }

    @Override
    public AddUserPhotoRequestBuilder setPhoto(Bitmap bitmap) {
        addBitmap("photo", bitmap);
        return this;
    }

    @Override
    public AddUserPhotoRequestBuilder setPhotoPrivacy(int privacy) {
        // Expects one of the PRIVACY_ constants; e.g. PRIVACY_FRIENDS is sent as photo_privacy
        // "10". Other ints are passed through unchecked.
        addSimpleParameter("photo_privacy", String.valueOf(privacy));
        return this;
    }

    @Override
    public Operation getOperation() {
        return Operation.UPLOAD_USER_PHOTO;
    }
}
