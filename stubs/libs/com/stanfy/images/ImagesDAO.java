/* Stand-in for the app maker's own library class com.stanfy.images.ImagesDAO (not served by any registry): only the members this app calls. */
package com.stanfy.images;

import android.database.Cursor;

import com.stanfy.images.model.CachedImage;

/** Storage of cached images records. */
public interface ImagesDAO<T extends CachedImage> {

  void updateImage(T image);
  T getCachedImage(String url);
  T createCachedImage(String url);
  Cursor getOldImages(long timestamp);
  int deleteOldImages(long timestamp);
  Cursor getLessUsedImages();
  void deleteImage(long id);
  void updateUsageTimestamp(T image);

}
