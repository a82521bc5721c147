/*
 * Keeps one map marker for each model object, together with a bounding box of their coordinates. A
 * helper builds each marker the first time the base ItemizedOverlay asks for it, and the marker is
 * then cached in an array whose length is fixed at construction. recalculateBounds rebuilds the
 * box and clears the cached center, so getCenter recomputes from fresh bounds. Taps on a marker go
 * to the helper, and taps on empty map hide the info panel. After destroy clears the helper, taps
 * are ignored.
 */
package ru.gartador.activity.map;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;

import ru.gartador.activity.MapActivity;
import ru.gartador.data.AbstractMapObject;
import ru.gartador.utils.Destroyable;

/**
 * Items overlay.
 */
public class MapObjectsOverlay extends ItemizedOverlay<MapOverlayItem> implements Destroyable {

  /** Logging tag. */
  private static final String TAG = "MapA";

  /** Debug flag. */
  private static final boolean DEBUG = MapActivity.DEBUG;

  /** Items array. */
  private final MapOverlayItem[] items;

  /** Bounds. */
  private final Rect bounds = new Rect();

  /** Collection of model objects. */
  private final ArrayList<? extends AbstractMapObject> modelElements;

  /** Helper that provides overlay items. */
  private MapObjectsHelper helper;

  public static Drawable boundCenterBottom(final Drawable drawable) {
    return ItemizedOverlay.boundCenterBottom(drawable);
  }

  /**
   * Creates overlay and populates its items immediately.
   * @param elements elements collection
   * @param helper helper
   */
  MapObjectsOverlay(final ArrayList<? extends AbstractMapObject> elements, final MapObjectsHelper helper) {
    this(elements, helper, true);
  }

  /**
   * @param elements elements collection
   * @param helper a helper
   * @param populateNow true to indicate that overlay elements should be populated immediately
   */
  MapObjectsOverlay(final ArrayList<? extends AbstractMapObject> elements, final MapObjectsHelper helper,
      final boolean populateNow) {
    // The loading image is the default marker, anchored at its bottom center so the point sits
    // under the pin's tip.
    super(boundCenterBottom(helper.imagesContext.getLoadingImage()));

    this.helper = helper;
    this.modelElements = elements;

    // One slot per element, filled lazily by createItem; later changes to the list's size do not
    // change size().
    items = new MapOverlayItem[elements.size()];

    // With false, bounds stay an empty Rect and populate() is not called, so the caller must do
    // both before the overlay is drawn.
    if (populateNow) {
      recalculateBounds();
      populate();
    }
  }

  /**
   * Grows bounds in place to include the point, with latitude on the horizontal edges and
   * longitude on the vertical ones; a null point leaves bounds unchanged.
   */
  public static void extendsBounds(final Rect bounds, final GeoPoint geopoint) {
    if (geopoint == null) { return; }

    final int geoLat = geopoint.getLatitudeE6();
    final int geoLon = geopoint.getLongitudeE6();
    if (bounds.left > geoLat) {
      bounds.left = geoLat;
    }
    if (bounds.top > geoLon) {
      bounds.top = geoLon;
    }
    if (bounds.right < geoLat) {
      bounds.right = geoLat;
    }
    if (bounds.bottom < geoLon) {
      bounds.bottom = geoLon;
    }

  }

  /**
   * Recalculate bounds.
   */
  protected void recalculateBounds() {
    final Rect bounds = this.bounds;
    // Inverted start values let the first point set all four edges at once, e.g. latitudes
    // 50000000 and 52000000 give left 50000000 and right 52000000.
    bounds.left = Integer.MAX_VALUE;
    bounds.top = Integer.MAX_VALUE;
    bounds.right = Integer.MIN_VALUE;
    bounds.bottom = Integer.MIN_VALUE;

    final ArrayList<? extends AbstractMapObject> list = modelElements;
    for (int i = list.size() - 1; i >= 0; --i) {
      final AbstractMapObject obj = list.get(i);

      final GeoPoint geopoint = obj.getGeopoint();
      extendsBounds(bounds, geopoint);
    }
    if (DEBUG) {
      Log.d(TAG, "Bounds " + bounds);
    }

    // Drops the cached center so the next getCenter reads the new bounds.
    center = null;
  }

  /** Cached center point. */
  private GeoPoint center = null;

  /** @return center point */
  public GeoPoint getCenter() {
    if (center == null) {
      // Midpoints of both axes, e.g. left 50000000 and right 52000000 give latitude 51000000.
      center = new GeoPoint(bounds.centerX(), bounds.centerY());
    }
    return center;
  }

  /** @return rectangle representing bounds */
  public Rect getBounds() {
    // Returns null when there is exactly one item.
    return size() == 1 ? null : bounds;
  }

  /** @return model elements list */
  public ArrayList<? extends AbstractMapObject> getModelElements() {
    return modelElements;
  }

  @Override
  protected MapOverlayItem createItem(final int index) {
    // Reuses a cached item, so populate() and onTap share one instance per index.
    MapOverlayItem item = items[index];
    if (item == null) {
      item = helper.provideItem(this, modelElements.get(index));
      items[index] = item;
    }
    return item;
  }

  @Override
  public int size() {
    return items.length;
  }

  @Override
  protected boolean onTap(final int index) {
    Log.d(TAG, "onTap(int index)");
    final MapOverlayItem obj = createItem(index);
    return helper.onTap(obj);
  }

  @Override
  public boolean onTap(final GeoPoint p, final com.google.android.maps.MapView mapView) {
    final boolean result;
    final MapObjectsHelper helper = this.helper;

    if (helper == null) {
      result = false;

    } else {
      // The base class finds the hit item and calls onTap(int); false means no marker was hit.
      result = super.onTap(p, mapView);

      if (!result) {
        helper.hideMapInfo();
      }

      Log.d(TAG, "onTap(GeoPoint p, MapView mapView)");
    }
    return result;
  }

  @Override
  public void destroy() {
    // Slots never requested through createItem stay null and are skipped.
    for (MapOverlayItem item : items) {
      if (item != null) { item.destroy(); }
    }
    helper = null;
  }

}
