/*
 * Turns location fixes into a requested point until the user picks one by tapping. Each fix is
 * stored in the shared state. A single-finger tap sets the manual flag, after which fixes are
 * still recorded but no longer move the point or the initial position.
 */
package ru.gartador.activity.map;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import ru.gartador.utils.AppUtils;
import ru.gartador.utils.Destroyable;

/**
 * My Location overlay.
 */
public class RequestLocationOverlay extends BaseMyLocationOverlay implements Destroyable {

  RequestLocationOverlay(final MapObjectsHelper helper, OverlayState state) {
    super(helper, state);
    setLiveMode(true);
  }

  @Override
  protected void handleIncomingLocation(final Location location) {
    final MapObjectsHelper helper = this.helper;
    // A missing helper means no fix is handled; the state is also left unchanged.
    if (helper == null) { return; }

    final GeoPoint point = AppUtils.toGeoPoint(location.getLatitude(), location.getLongitude());
    state.lastReceivedPoint = point;

    if (!state.manualLocation) {
      helper.setInitialPosition(point);
      onLocation(point);
    }
  }

  public boolean onTapCallback(final GeoPoint point) {
    final boolean result;
    final MapObjectsHelper helper = this.helper;

    // Multi-finger touches are refused, so pinch gestures never count as a location pick.
    if (helper != null && helper.getLastTouchPointersCount() == 1) {
      result = true;
      state.manualLocation = true;
      onLocation(point);
    } else {
      result = false;
    }

    return result;
  }

}
