/*
 * Keeps only the id and title of a place so they can be passed between Android components as a
 * Parcelable. An instance is built from a PlaceData or rebuilt from a parcel by CREATOR.
 */
package ru.gartador.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The place a photo belongs to: id and title of the place only.
 */
public class PlaceForPhoto extends UniqueObject implements Parcelable {
    private static final long serialVersionUID = 6022548105941361548L;

    private String title;

    /**
     * Leaves the default id and a null title for CREATOR to fill in from the parcel.
     */
    PlaceForPhoto() {
    }

    public PlaceForPhoto(final PlaceData place) {
        this.id = place.id;
        this.title = place.getTitle();
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order, id then title, must match the read order in createFromParcel, or the
        // parcel is misread.
        dest.writeLong(id);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<PlaceForPhoto> CREATOR = new Parcelable.Creator<PlaceForPhoto>() {
        @Override
        public PlaceForPhoto createFromParcel(final Parcel source) {
            final PlaceForPhoto result = new PlaceForPhoto();
            result.id = source.readLong();
            result.title = source.readString();
            return result;
        }

        @Override
        public PlaceForPhoto[] newArray(final int size) {
            return new PlaceForPhoto[size];
        }
    };
}
