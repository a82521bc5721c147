/*
 * Holds a list of map objects and an alternative-icon flag and passes both through a Parcel. The
 * list is written as one Serializable and the flag as 1 or 0, and the parcel constructor reads
 * them back in that same order.
 */
package ru.gartador.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import ru.gartador.data.AbstractMapObject;

public class CommonMapObjectsProvider implements MapObjectsProvider {

  private final ArrayList<? extends AbstractMapObject> data;
  private final boolean altIcons;
  
  public CommonMapObjectsProvider(final ArrayList<? extends AbstractMapObject> places, boolean useAlternativeIcons) {
    this.data = places;
    this.altIcons = useAlternativeIcons;
  }
  
  /**
   * Used only by CREATOR; the reads must match the order of the writes in writeToParcel, list
   * first and flag second.
   */
  CommonMapObjectsProvider(Parcel parcel) {
    data = (ArrayList<? extends AbstractMapObject>) parcel.readSerializable();
    altIcons = parcel.readInt() == 1;
  }
  
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeSerializable(data);
    dest.writeInt(altIcons ? 1 : 0);
  }
  
  @Override
  public ArrayList<? extends AbstractMapObject> getItems() {
    return data;
  }

  @Override
  public boolean isEnabled() {
    // The provider counts as enabled only while its list has at least one item.
    return !data.isEmpty();
  }

  @Override
  public boolean isAltIcons() {
    return altIcons;
  }

  public static final Parcelable.Creator<CommonMapObjectsProvider> CREATOR
  = new Parcelable.Creator<CommonMapObjectsProvider>() {

    @Override
    public CommonMapObjectsProvider createFromParcel(final Parcel source) {
      return new CommonMapObjectsProvider(source);
    }

    @Override
    public CommonMapObjectsProvider[] newArray(final int size) {
      return new CommonMapObjectsProvider[size];
    }

  };

}
