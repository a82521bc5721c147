/* Stand-in for the Google Maps v1 library's ItemizedOverlay (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** Overlay of markers: draws the items, routes taps to onTap(int) and keeps the focused item. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

  private final Drawable defaultMarker;
  private final ArrayList<Item> items = new ArrayList<Item>();
  private final Point point = new Point();
  private Item focus;

  public ItemizedOverlay(final Drawable defaultMarker) { this.defaultMarker = defaultMarker; }

  /** Anchors the drawable at its bottom centre. */
  public static Drawable boundCenterBottom(final Drawable d) {
    final int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
    d.setBounds(-w / 2, -h, w - w / 2, 0);
    return d;
  }

  protected abstract Item createItem(int i);

  public abstract int size();

  /** Builds the items; call once the data is ready. */
  protected final void populate() {
    items.clear();
    final int n = size();
    for (int i = 0; i < n; i++) { items.add(createItem(i)); }
  }

  public final Item getItem(final int position) { return items.get(position); }

  public Item getFocus() { return focus; }

  public void setFocus(final Item item) { focus = item; }

  protected boolean onTap(final int index) { return false; }

  private Drawable marker(final Item item, final int state) {
    final Drawable d = item.getMarker(state);
    if (d != null) { return d; }
    OverlayItem.setState(defaultMarker, state);
    return defaultMarker;
  }

  @Override
  public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
    if (shadow) { return; }
    for (final Item item : items) {
      final GeoPoint p = item.getPoint();
      final Drawable d = p == null ? null : marker(item, item == focus ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0);
      if (d == null) { continue; }
      mapView.getProjection().toPixels(p, point);
      canvas.save();
      canvas.translate(point.x, point.y);
      d.draw(canvas);
      canvas.restore();
    }
  }

  /** Hands a tap on a marker to onTap(int) and focuses that item if it took the tap. */
  @Override
  public boolean onTap(final GeoPoint p, final MapView mapView) {
    final Point tap = mapView.getProjection().toPixels(p, null);
    for (int i = items.size() - 1; i >= 0; i--) {
      final Item item = items.get(i);
      final GeoPoint ip = item.getPoint();
      final Drawable d = ip == null ? null : marker(item, 0);
      if (d == null) { continue; }
      mapView.getProjection().toPixels(ip, point);
      if (d.getBounds().contains(tap.x - point.x, tap.y - point.y)) {
        if (onTap(i)) {
          setFocus(item);
          return true;
        }
        return false;
      }
    }
    return false;
  }

}
