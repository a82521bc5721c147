/* Stand-in for the app maker's own library class com.stanfy.images.decorator.ChainDecorator (not served by any registry): only the members this app calls. */
package com.stanfy.images.decorator;

import android.graphics.Bitmap;

/** Applies decorators in order. */
public class ChainDecorator implements ImageDecorator {

  private final ImageDecorator[] chain;

  public ChainDecorator(final ImageDecorator... chain) {
    this.chain = chain;
  }

  public ImageDecorator[] getChain() { return chain; }

  @Override
  public Bitmap decorateBitmap(final Bitmap bitmap) {
    Bitmap result = bitmap;
    for (final ImageDecorator d : chain) { result = d.decorateBitmap(result); }
    return result;
  }

}
