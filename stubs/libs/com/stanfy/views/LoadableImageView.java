/* Stand-in for the app maker's own library class com.stanfy.views.LoadableImageView (not served by any registry): only the members this app calls. */
package com.stanfy.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.stanfy.images.ImagesManager;
import com.stanfy.images.ImagesManagerContext;
import com.stanfy.images.decorator.ImageDecorator;

/** Image view that loads http(s) URIs given to {@link #setImageURI(Uri)} through the images manager context. */
public class LoadableImageView extends ImageView {

  private ImagesManagerContext<?> imagesContext;
  private Drawable loadingImage;
  private ImageDecorator decorator;
  private int imageType;
  private boolean skipScale;
  View progressView;

  private final ImagesManager.ImageHolder holder;

  public LoadableImageView(final Context context) {
    this(context, null);
  }

  public LoadableImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    holder = new ImagesManager.ImageHolder(context) {
      @Override
      public void setImage(final Drawable image) {
        Drawable d = image;
        if (image != loadingImage) {
          if (decorator != null && image instanceof BitmapDrawable) {
            d = new BitmapDrawable(getResources(), decorator.decorateBitmap(((BitmapDrawable) image).getBitmap()));
          }
          if (progressView != null) { progressView.setVisibility(View.GONE); }
        }
        LoadableImageView.super.setImageDrawable(d);
      }
      @Override
      public Drawable getLoadingImage() { return loadingImage; }
      @Override
      public int getRequiredWidth() { return requiredSize(true); }
      @Override
      public int getRequiredHeight() { return requiredSize(false); }
      @Override
      public int getImageType() { return imageType; }
    };
  }

  int requiredSize(final boolean width) {
    final ViewGroup.LayoutParams lp = getLayoutParams();
    if (skipScale || lp == null) { return -1; }
    final int size = width ? lp.width : lp.height;
    return size > 0 ? size : -1;
  }

  public void setImagesManagerContext(final ImagesManagerContext<?> imagesContext) { this.imagesContext = imagesContext; }
  public void setLoadingImageDrawable(final Drawable loadingImage) { this.loadingImage = loadingImage; }
  public void setImageDecorator(final ImageDecorator decorator) { this.decorator = decorator; }
  public void setImageType(final int imageType) { this.imageType = imageType; }
  public void setSkipScaleBeforeCache(final boolean skipScale) { this.skipScale = skipScale; }

  @Override
  public void setImageURI(final Uri uri) {
    final String scheme = uri != null ? uri.getScheme() : null;
    if (imagesContext != null && ("http".equals(scheme) || "https".equals(scheme))) {
      imagesContext.populate(holder, uri.toString());
    } else {
      cancel();
      super.setImageURI(uri);
    }
  }

  @Override
  public void setImageDrawable(final Drawable drawable) {
    cancel();
    super.setImageDrawable(drawable);
  }

  @Override
  public void setImageResource(final int resId) {
    cancel();
    super.setImageResource(resId);
  }

  private void cancel() {
    // holder is null while ImageView's constructor sets the XML drawable
    if (holder != null && imagesContext != null) { imagesContext.populate(holder, null); }
  }

}
