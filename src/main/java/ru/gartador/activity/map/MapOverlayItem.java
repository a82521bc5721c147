/*
 * Draws one map object as a marker whose icon is loaded asynchronously through ImagesManager. The
 * item is built with a placeholder point and empty title, and getPoint reads the model's
 * coordinate instead. For that reason setMapObject must be called before the item is placed or its
 * image arrives. When the image loads, the helper wraps it for the object's map type and the
 * overlay is asked to redraw this item. getMarker gives the focused item the selected drawable
 * state and clears it on the others. destroy detaches the helper, overlay and image holder.
 */
package ru.gartador.activity.map;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.stanfy.images.ImagesManager;

import ru.gartador.data.AbstractMapObject;
import ru.gartador.utils.Destroyable;

/**
 * Overlay item that represents a geographical object.
 */
public class MapOverlayItem extends OverlayItem implements Destroyable {

  /** Bitmap cache size for snippet. */
  private static final int BITMAP_CACHE_SIZE = 60;

  /** Default point value. */
  private static final GeoPoint DUMMY_POINT = new GeoPoint(0, 0);

  /** Map object model. */
  private AbstractMapObject model;

  /** Helper. */
  private MapObjectsHelper helper;

  private ImagesManager.ImageHolder imageHolder;

  private MapObjectsOverlay overlay;

  private LayerDrawable currentMarker;

  /**
   * Constructor.
   * @param helper helper
   */
  public MapOverlayItem(final MapObjectsHelper helper) {
    this(helper, null);
  }

  /**
   * Constructor.
   * @param helper helper
   * @param overlay owner overlay
   */
  public MapOverlayItem(final MapObjectsHelper helper, final MapObjectsOverlay overlay) {
    super(DUMMY_POINT, "", null);
    this.helper = helper;
    this.overlay = overlay;

    // Callback target for the image loader; requests a 60 by 60 image and delivers it on the GUI
    // thread through the helper.
    imageHolder = new ImagesManager.ImageHolder(helper.getContext()) {

      @Override
      public void setImage(Drawable image) {
        // Runs whenever the loader delivers a drawable, which may be a placeholder first and the
        // real image later.
        resetDrawable(image);
      }

      @Override
      public int getRequiredWidth() {
        return BITMAP_CACHE_SIZE;
      }

      @Override
      public int getRequiredHeight() {
        return BITMAP_CACHE_SIZE;
      }

      @Override
      public void post(Runnable task) {
        helper.postToGUI(task);
      }

      @Override
      public String toString() {
        final StringBuilder sb = new StringBuilder("ImageHolder[");
        if (model != null) {
          sb.append(model.getId()).append('/').append(model.getMapTitle());
        } else {
          sb.append("null");
        }
        return sb.toString();
      }
    };
  }

  /**
   * Update picture.
   * @param drawable icon
   */
  private void resetDrawable(final Drawable drawable) {
    final MapObjectsHelper helper = this.helper;
    if (helper != null) {
      // Passes the previous wrapper back so the helper can update it instead of building a new
      // one; needs model to be set already.
      currentMarker = helper.wrapMapAvatar(drawable, model.getMapType(), currentMarker);
      if (currentMarker != null) {
        // Anchors at the bottom center to match the overlay's default marker.
        setMarker(MapObjectsOverlay.boundCenterBottom(currentMarker));
        helper.invalidateItem(this);
      }
    }
  }

  @Override
  public GeoPoint getPoint() {
    return model.getGeopoint();
  }

  /** Icon of this overlay item.*/
  @Override
  public Drawable getMarker(final int stateBitset) {
    Drawable maker = super.getMarker(stateBitset);

    // A null base marker is passed on as null, so the overlay's default marker is used.
    if (maker == null) { return null; }

    // A zero bitset returns the marker without changing its state; a nonzero bitset sets it.
    if (stateBitset != 0) {
      if (overlay == null) {
        // Without an owner overlay the focus can't be checked, so no marker is returned for a
        // nonzero state.
        maker = null;

      } else {
        final MapOverlayItem focus = (MapOverlayItem) overlay.getFocus();
        if (focus == this) {
          maker.setState(MapObjectsHelper.SELECTED_STATE_SET);
        } else {
          // Clears the drawable state so that a marker deselected earlier no longer looks
          // selected.
          setState(maker, 0);
        }
      }
    }

    return maker;
  }

  /**
   * @param object object to set
   */
  public void setMapObject(final AbstractMapObject object) {
    model = object;

    final MapObjectsHelper helper = this.helper;
    if (helper != null) {
      // After destroy the helper is null, so only the model is stored and no image is requested.
      String photo = helper.resolveMapObjectUrl(object);
      helper.imagesContext.populate(imageHolder, photo);
    }
  }

  /**
   * @return the overlay
   */
  public MapObjectsOverlay getOverlay() {
    return overlay;
  }

  public AbstractMapObject getModel() {
    return model;
  }

  @Override
  public void destroy() {
    helper = null;
    // Destroys the image holder first, then clears the reference so that late image callbacks find
    // no helper.
    imageHolder.destroy();
    imageHolder = null;
    overlay = null;
  }

}
