/* Stand-in for the Google Maps v1 library's Projection (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.graphics.Point;

/** Converts between map points and screen pixels of a map view. */
public interface Projection {

  Point toPixels(GeoPoint in, Point out);

  GeoPoint fromPixels(int x, int y);

}
