/*
 * Uploads a photo to a place (UPLOAD_PLACE_PHOTO), mapping the base class setters to photo_name,
 * photo_description, place_id and a place_photo bitmap.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.graphics.Bitmap;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

/**
 * setPhotoPrivacy is not overridden, so calling it on this builder keeps the base no-op and sends
 * no privacy value.
 */
public class AddPlacePhotoRequestBuilder extends AddPhotoActivityRequestBuilder {
    public AddPlacePhotoRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    @Override
    public AddPlacePhotoRequestBuilder setName(String name) {
        addSimpleParameter("photo_name", name);
        return this;
    }

    @Override
    public AddPlacePhotoRequestBuilder setDescription(String descr) {
        addSimpleParameter("photo_description", descr);
        return this;
    }

    @Override
    public AddPlacePhotoRequestBuilder setId(long id) {
        addSimpleParameter("place_id", String.valueOf(id));
        return this;
    }

    @Override
    public AddPlacePhotoRequestBuilder setPhoto(Bitmap bitmap) {
        // The bitmap goes through addBitmap under place_photo, the same name CheckInRequestBuilder
        // uses.
        addBitmap("place_photo", bitmap);
        return this;
    }

    @Override
    public Operation getOperation() {
        return Operation.UPLOAD_PLACE_PHOTO;
    }
}
