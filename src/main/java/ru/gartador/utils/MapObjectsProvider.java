package ru.gartador.utils;

import android.os.Parcelable;

import java.util.ArrayList;

import ru.gartador.data.AbstractMapObject;

/**
 * Map objects container.
 */
public interface MapObjectsProvider extends Parcelable {

  /**
   * @return true if provides some objects that can be showed on map
   */
  boolean isEnabled();

  /**
   * @return use an alternative icons
   */
  boolean isAltIcons();

  /**
   * @return list of objects that can be showed on map
   */
  ArrayList<? extends AbstractMapObject> getItems();

}
