/*
 * A leaf of the request parameter tree that carries a name and a text value and can be written to
 * a Parcel and rebuilt from one.
 */
package ru.gartador.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A leaf parameter: {@code <name>value</name>}.
 */
public class ParameterValue extends Parameter {

  /** Text value. */
  String value;

  public String getValue() {
    return value;
  }

  public void setValue(final String value) {
    this.value = value;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // The name goes first, then the value, and createFromParcel reads them back in that order;
    // either one may be null.
    dest.writeString(name);
    dest.writeString(value);
  }

  public static final Parcelable.Creator<ParameterValue> CREATOR = new Parcelable.Creator<ParameterValue>() {
    @Override
    public ParameterValue createFromParcel(final Parcel source) {
      final ParameterValue result = new ParameterValue();
      result.name = source.readString();
      result.value = source.readString();
      return result;
    }

    @Override
    public ParameterValue[] newArray(final int size) {
      return new ParameterValue[size];
    }
  };

}
