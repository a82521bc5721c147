/* Stand-in for the app maker's own library class com.stanfy.images.decorator.ImageDecorator (not served by any registry): only the members this app calls. */
package com.stanfy.images.decorator;

import android.graphics.Bitmap;

/** Draws over a loaded image. */
public interface ImageDecorator {

  Bitmap decorateBitmap(Bitmap bitmap);

}
