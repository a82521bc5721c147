/*
 * Wraps a Serializable model so it can pass through a Parcel. The model is written and read back
 * with Java serialization, so the receiving side gets a deserialized copy rather than the same
 * object.
 */
package ru.gartador.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Carries the parsed model of a successful response across the service binder.
 */
public class ResponseData implements Parcelable {

    private final Serializable model;

    public ResponseData(final Serializable model) {
        this.model = model;
    }

    public Serializable getModel() {
        return model;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeSerializable accepts a null model, and it reads back as null.
        dest.writeSerializable(model);
    }

    public static final Parcelable.Creator<ResponseData> CREATOR = new Parcelable.Creator<ResponseData>() {
        @Override
        public ResponseData createFromParcel(final Parcel source) {
            return new ResponseData(source.readSerializable());
        }

        @Override
        public ResponseData[] newArray(final int size) {
            return new ResponseData[size];
        }
    };
}
