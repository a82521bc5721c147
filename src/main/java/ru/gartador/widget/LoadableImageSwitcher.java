/*
 * Switcher whose makeView supplies loadable image views that show a transparent drawable while
 * loading and request images of the big-photo type.
 */
package ru.gartador.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.stanfy.views.LoadableImageView;

import ru.gartador.utils.ImagesManagerContext;

public class LoadableImageSwitcher extends com.stanfy.views.LoadableImageSwitcher {

  /**
   * One drawable instance is shared by every view this switcher makes.
   */
  private final Drawable transparent = new ColorDrawable(Color.TRANSPARENT);

  public LoadableImageSwitcher(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public LoadableImageSwitcher(final Context context) {
    super(context);
  }

  /** {@inheritDoc} */
  @Override
  public View makeView() {
    // The cast relies on the parent's makeView returning a LoadableImageView.
    LoadableImageView image = (LoadableImageView) super.makeView();
    image.setLoadingImageDrawable(transparent);
    image.setImageType(ImagesManagerContext.ImageType.BIG_PHOTO.getCode());
    return image;
  }

}
