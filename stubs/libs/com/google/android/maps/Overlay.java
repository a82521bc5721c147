/* Stand-in for the Google Maps v1 library's Overlay (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn over the map. */
public abstract class Overlay {

  public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) { }

  public boolean onTap(final GeoPoint p, final MapView mapView) { return false; }

  public boolean onTouchEvent(final MotionEvent e, final MapView mapView) { return false; }

}
