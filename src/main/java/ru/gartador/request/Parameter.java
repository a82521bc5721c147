package ru.gartador.request;

import android.os.Parcelable;

/**
 * A node of the request parameter tree, written as one XML element.
 */
public abstract class Parameter implements Parcelable {

  /** Element name. */
  String name;

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
