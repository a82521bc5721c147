/*
 * Parcelable author reference carrying only an id and a full name, which can be built from a
 * PersonData and passed between Android components.
 */
package ru.gartador.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthorData extends UniqueObject implements Parcelable {
    private static final long serialVersionUID = -2039534024809248035L;
    private String fullName;
    
    public AuthorData() {
    }

    public AuthorData(final PersonData user) {
        this.id = user.id;
        this.fullName = user.getFullName();
    }

    public String getFullName() {
        return fullName;
    }
    
    public void setFullName(final String fullName) {
        this.fullName = fullName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The creator reads the fields in this exact order, long then string, so any field added
        // here must be read there at the same position.
        dest.writeLong(id);
        dest.writeString(fullName);
    }

//---------------------------------------------------------------- parcelable creation support  
    public static final Parcelable.Creator<AuthorData> CREATOR = new Parcelable.Creator<AuthorData>() {
        @Override
        public AuthorData createFromParcel(final Parcel source) {
            // Rebuilds the object through the no-arg constructor and the setters, in the same
            // order that writeToParcel writes.
            final AuthorData result = new AuthorData();
            result.setId(source.readLong());
            result.setFullName(source.readString());
            return result;
        }

        @Override
        public AuthorData[] newArray(final int size) {
            return new AuthorData[size];
        }
    };
}
