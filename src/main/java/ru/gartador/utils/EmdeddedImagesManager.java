/*
 * Image manager for CachedImage entries, built on the given context's resources.
 */
package ru.gartador.utils;

import android.content.Context;

import com.stanfy.images.ImagesManager;
import com.stanfy.images.model.CachedImage;

class EmdeddedImagesManager extends ImagesManager<CachedImage> {

  public EmdeddedImagesManager(final Context context) {
    super(context.getResources());
  }

}
