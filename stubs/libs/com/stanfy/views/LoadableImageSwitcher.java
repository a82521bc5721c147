/* Stand-in for the app maker's own library class com.stanfy.views.LoadableImageSwitcher (not served by any registry): only the members this app calls. */
package com.stanfy.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.stanfy.images.ImagesManagerContext;

/** Image switcher of {@link LoadableImageView}s: shows a preview while the full image loads, flings navigate. */
public class LoadableImageSwitcher extends ImageSwitcher implements ViewSwitcher.ViewFactory {

  private ImagesManagerContext<?> imagesContext;
  private ProgressBar progressBar;
  private OnNavigationListener navigationListener;
  private boolean withGalleryMode;
  private final GestureDetector detector;

  public LoadableImageSwitcher(final Context context) {
    this(context, null);
  }

  public LoadableImageSwitcher(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        final OnNavigationListener l = navigationListener;
        if (l == null || e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) { return false; }
        return velocityX < 0 ? l.onNext() : l.onPrevious();
      }
    });
    setAnimations();
  }

  /** Views are made here and not in the constructor, so that subclasses have their fields set. */
  private void ensureFactory() {
    if (getChildCount() == 0) { setFactory(this); }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    ensureFactory();
  }

  @Override
  public View makeView() {
    final LoadableImageView view = new LoadableImageView(getContext());
    view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    view.setImagesManagerContext(imagesContext);
    return view;
  }

  public void setImagesManagerContext(final ImagesManagerContext<?> imagesContext) {
    this.imagesContext = imagesContext;
    ensureFactory();
    for (int i = 0; i < getChildCount(); i++) { ((LoadableImageView) getChildAt(i)).setImagesManagerContext(imagesContext); }
  }

  public void setProgressBar(final ProgressBar progressBar) { this.progressBar = progressBar; }
  public void setNavigationListener(final OnNavigationListener navigationListener) { this.navigationListener = navigationListener; }

  /** Nothing is needed from the gallery: navigation goes through the listener. */
  public void setGallery(final Gallery gallery) { }

  public void setWithGalleryMode(final boolean withGalleryMode) {
    this.withGalleryMode = withGalleryMode;
    setAnimations();
  }

  private void setAnimations() {
    setInAnimation(getContext(), withGalleryMode ? android.R.anim.fade_in : android.R.anim.slide_in_left);
    setOutAnimation(getContext(), withGalleryMode ? android.R.anim.fade_out : android.R.anim.slide_out_right);
  }

  /** Show the progress bar until the next full image is loaded. */
  public void setProgress() {
    if (progressBar != null) { progressBar.setVisibility(View.VISIBLE); }
  }

  /** Show a preview and load the full image over it. */
  public void setImagePreview(final Drawable preview, final String url) {
    ensureFactory();
    final LoadableImageView next = (LoadableImageView) getNextView();
    next.progressView = progressBar;
    next.setLoadingImageDrawable(preview);
    next.setImageURI(url != null ? Uri.parse(url) : null);
    if (url == null) { next.setImageDrawable(preview); }
    showNext();
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    if (detector.onTouchEvent(event)) {
      final MotionEvent cancel = MotionEvent.obtain(event);
      cancel.setAction(MotionEvent.ACTION_CANCEL);
      super.onTouchEvent(cancel);
      cancel.recycle();
      return true;
    }
    super.onTouchEvent(event);
    return true;
  }

  /** Navigation by flings. */
  public interface OnNavigationListener {
    /** @return true if handled */
    boolean onNext();
    /** @return true if handled */
    boolean onPrevious();
  }

}
