/* Stand-in for the Google Maps v1 library's MyLocationOverlay (not served by any registry): only the members this app
   calls. Fed by the LocationManager; no compass. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/** Draws the user's position as a dot. */
public class MyLocationOverlay extends Overlay implements LocationListener {

  private final LocationManager locationManager;
  private final MapView mapView;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Location location;

  public MyLocationOverlay(final Context context, final MapView mapView) {
    this.mapView = mapView;
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    paint.setColor(Color.rgb(40, 100, 230));
  }

  /** @return true if some provider is enabled */
  public boolean enableMyLocation() {
    boolean any = false;
    for (final String provider : locationManager.getProviders(true)) {
      locationManager.requestLocationUpdates(provider, 0, 0, this);
      if (location == null) { location = locationManager.getLastKnownLocation(provider); }
      any = true;
    }
    return any;
  }

  public void disableMyLocation() { locationManager.removeUpdates(this); }

  public boolean enableCompass() { return false; }

  public void disableCompass() { }

  @Override
  public void onLocationChanged(final Location location) {
    this.location = location;
    mapView.postInvalidate();
  }

  /** @return last fix or null */
  public GeoPoint getMyLocation() {
    final Location l = location;
    return l == null ? null : new GeoPoint((int) (l.getLatitude() * 1e6), (int) (l.getLongitude() * 1e6));
  }

  @Override
  public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
    final GeoPoint p = getMyLocation();
    if (shadow || p == null) { return; }
    final Point pt = mapView.getProjection().toPixels(p, null);
    canvas.drawCircle(pt.x, pt.y, 8, paint);
  }

}
