/* Stand-in for the app maker's own library class com.stanfy.views.LoadableComppoundButton (not served by any registry): only the members this app calls. */
package com.stanfy.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.stanfy.images.ImagesManager;
import com.stanfy.images.ImagesManagerContext;

/** Compound button whose button drawable is loaded from a URI. */
public class LoadableComppoundButton extends CompoundButton {

  private ImagesManagerContext<?> imagesContext;
  private final ImagesManager.ImageHolder holder;

  public LoadableComppoundButton(final Context context) {
    this(context, null);
  }

  public LoadableComppoundButton(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    holder = new ImagesManager.ImageHolder(context) {
      @Override
      public void setImage(final Drawable image) {
        setButtonDrawable(image);
      }
    };
  }

  public void setImagesManagerContext(final ImagesManagerContext<?> imagesContext) { this.imagesContext = imagesContext; }

  /** @param uri URI of the button drawable, null to remove it */
  public void setButtonDrawableUri(final Uri uri) {
    if (imagesContext != null) { imagesContext.populate(holder, uri != null ? uri.toString() : null); }
    if (uri == null) { setButtonDrawable(null); }
  }

}
