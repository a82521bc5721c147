/* Stand-in for the Google Maps v1 library's MapController (not served by any registry): only the members this app calls. */
package com.google.android.maps;

/** Moves and zooms a map view. */
public final class MapController {

  private final MapView map;

  MapController(final MapView map) { this.map = map; }

  public void setCenter(final GeoPoint point) { map.setCenter(point); }

  /** Moves at once: this stand-in does not animate. */
  public void animateTo(final GeoPoint point) { map.setCenter(point); }

  public int setZoom(final int zoomLevel) { return map.setZoom(zoomLevel); }

  public boolean zoomIn() { final int z = map.getZoomLevel(); return map.setZoom(z + 1) != z; }

  public boolean zoomOut() { final int z = map.getZoomLevel(); return map.setZoom(z - 1) != z; }

  /** Fits the spans (microdegrees) at the next layout or zoom read. */
  public void zoomToSpan(final int latSpanE6, final int lonSpanE6) { map.zoomToSpan(latSpanE6, lonSpanE6); }

}
