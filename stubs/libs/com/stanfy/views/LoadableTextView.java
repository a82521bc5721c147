/* Stand-in for the app maker's own library class com.stanfy.views.LoadableTextView (not served by any registry): only the members this app calls. */
package com.stanfy.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.stanfy.images.ImagesManager;
import com.stanfy.images.ImagesManagerContext;

/** Text view whose compound drawable is loaded from a URI: it takes the place of the first compound drawable set in the layout (left when there is none). */
public class LoadableTextView extends TextView {

  private ImagesManagerContext<?> imagesContext;
  private int position;
  private final ImagesManager.ImageHolder holder;

  public LoadableTextView(final Context context) {
    this(context, null);
  }

  public LoadableTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    final Drawable[] drawables = getCompoundDrawables();
    while (position < 3 && drawables[position] == null) { position++; }
    if (drawables[position] == null) { position = 0; }
    holder = new ImagesManager.ImageHolder(context) {
      @Override
      public void setImage(final Drawable image) {
        final Drawable[] d = getCompoundDrawables();
        d[position] = image;
        setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
      }
    };
  }

  public void setImagesManagerContext(final ImagesManagerContext<?> imagesContext) { this.imagesContext = imagesContext; }

  /** @param uri URI of the compound drawable, null to remove it */
  public void setLoadableDrawable(final Uri uri) {
    if (imagesContext != null) { imagesContext.populate(holder, uri != null ? uri.toString() : null); }
    if (uri == null) { holder.setImage(null); }
  }

}
