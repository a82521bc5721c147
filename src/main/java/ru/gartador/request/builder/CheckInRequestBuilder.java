/*
 * Builds a CHECKIN request from a place id, optional text, a photo, a discount flag and the device
 * location. It can be recreated from a Parcel through CREATOR, which reads a RequestDescription
 * and wraps it with the private constructor.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.Format;
import ru.gartador.utils.RequestPerformer;

public class CheckInRequestBuilder extends FormActivityRequestBuilder {
    public static final int MAX_TEXT = 120;

    private CheckInRequestBuilder(RequestDescription rd) {
        super(rd);
    }

    /**
     * Reads the RequestDescription with that class's own class loader so the parcelable class can
     * be found.
     */
    public static final Parcelable.Creator<CheckInRequestBuilder> CREATOR = new Parcelable.Creator<CheckInRequestBuilder>() {
        @Override
        public CheckInRequestBuilder createFromParcel(Parcel source) {
            return new CheckInRequestBuilder((RequestDescription) source
                    .readParcelable(RequestDescription.class.getClassLoader()));
        }

        @Override
        public CheckInRequestBuilder[] newArray(int size) {
            return null;
        }
    };

    public CheckInRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    @Override
    public CheckInRequestBuilder setText(String text) {
        // A null text adds nothing; other text is cut by Format.trimString to MAX_TEXT (120)
        // before it is added.
        if (text != null) {
            addSimpleParameter("text", Format.trimString(text, MAX_TEXT));
        }
        return this;
    }

    @Override
    public CheckInRequestBuilder setId(long id) {
        addSimpleParameter("place_id", String.valueOf(id));
        return this;
    }

    @Override
    public CheckInRequestBuilder setPhoto(Bitmap bitmap) {
        addBitmap("place_photo", bitmap);
        return this;
    }

    @Override
    public CheckInRequestBuilder setDiscount(boolean value) {
        // The boolean goes to the addSimpleParameter overload for booleans, under offer_wishes.
        addSimpleParameter("offer_wishes", value);
        return this;
    }

    /**
     * Latitude, longitude and accuracy are sent as iphlat, iphlon and iphaccuracy in Java's
     * decimal text; e.g. 55.75 gives "55.75" and accuracy 12.5f gives "12.5".
     */
    public CheckInRequestBuilder setLat(double value) {
        addSimpleParameter("iphlat", String.valueOf(value));
        return this;
    }

    public CheckInRequestBuilder setLon(double value) {
        addSimpleParameter("iphlon", String.valueOf(value));
        return this;
    }

    public CheckInRequestBuilder setAccuracy(float value) {
        addSimpleParameter("iphaccuracy", String.valueOf(value));
        return this;
    }

    @Override
    public Operation getOperation() {
        return Operation.CHECKIN;
    }

}
