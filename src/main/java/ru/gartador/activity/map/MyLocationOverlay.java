/*
 * Adds the Maps my-location and compass display on top of an app location service. The overlay
 * registers a binder callback with the helper in its constructor and removes it in destroy. Each
 * fix from the service is fed into the base overlay's onLocationChanged. In live mode the same fix
 * also becomes the helper's initial map position. enable and disable switch the platform location
 * and compass updates together.
 */
package ru.gartador.activity.map;

import android.content.Context;
import android.location.Location;
import android.os.RemoteException;
import android.util.Log;

import ru.gartador.utils.Destroyable;

import ru.gartador.activity.MapActivity;
import ru.gartador.service.LocationUpdateCallback;
import ru.gartador.utils.AppUtils;

/** MyLocation overlay with location service integration. */
public class MyLocationOverlay extends com.google.android.maps.MyLocationOverlay implements Destroyable {

  /** Logging tag. */
  private static final String TAG = "MapA";

  /** Debug flag. */
  private static final boolean DEBUG = MapActivity.DEBUG;

  private final MapObjectsHelper helper;

  /** Live location mode. */
  private boolean liveMode;

  /** Location update callback. */
  private final LocationUpdateCallback locationCallback = new LocationUpdateCallback.Stub() {

    @Override
    public void updateLocation(final Location location) throws RemoteException {
      if (DEBUG) {
        Log.d(TAG, "location changed in MyLocOverlay: " + location);
      }

      // Feeds the service's fix to the base class, the same path it uses for its own provider
      // fixes.
      MyLocationOverlay.this.onLocationChanged(location);

      // Live mode makes the map position follow each fix.
      if (liveMode) {
        helper.setInitialPosition(AppUtils.toGeoPoint(location.getLatitude(), location.getLongitude()));
      }
    }

    @Override
    public void updateAddress() throws RemoteException {
      // ignore
    }
  };

  public MyLocationOverlay(final Context context, final com.google.android.maps.MapView mapView,
      final MapObjectsHelper helper) {
    super(context, mapView);

    this.helper = helper;
    // With a null helper no callback is registered, and destroy has nothing to remove.
    if (helper != null) {
      helper.registerLocationCallback(locationCallback);
    }
  }

  public void enable() {
    this.enableMyLocation();
    this.enableCompass();
  }

  public void disable() {
    this.disableMyLocation();
    this.disableCompass();
  }

  public void destroy() {
    if (DEBUG) { Log.d(TAG, "Destroy my location overlay"); }
    if (helper != null) {
      // Must be called to unregister the callback, otherwise the helper keeps a reference to this
      // overlay.
      helper.removeLocationCallback(locationCallback);
    }
  }

  public void setLiveMode(final boolean flag) {
    this.liveMode = flag;
  }

}
