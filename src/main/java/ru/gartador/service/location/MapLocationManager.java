/*
 * Keeps one best-known location from the network and GPS providers and passes it to two optional
 * listeners, a location service and an update manager. startUpdates seeds the location from the
 * providers' last fixes and starts network updates, which run until destroy. GPS starts on demand,
 * either counted through lockFineProvider and unlockFineProvider or one-shot through
 * forceFineProvider, and stopFineIfIdle stops it only when no locks remain and no forced fix is
 * pending. Every fix goes through updateLocation, which decides under the object lock whether to
 * keep it and then calls the listeners outside the lock.
 */
package ru.gartador.service.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import ru.gartador.Constants;
import ru.gartador.service.GartadorService;

/**
 * Owns the platform location providers: the network provider runs all the time, GPS runs while
 * locked or until a forced fix arrives. The best known location goes to the registered listeners.
 */
public class MapLocationManager {
  private static final String TAG = "MapLocationManager";
  private static final boolean DEBUG = Constants.DEBUG_LOCATION;

  /** A location older than this is replaced by a less accurate one. */
  private static final long LOCATION_TTL = 2 * 60 * 1000;
  /**
   * Minimum time in milliseconds (30 s) and minimum distance in metres between updates, passed to
   * every requestLocationUpdates call.
   */
  private static final long MIN_TIME = 30 * 1000;
  private static final float MIN_DISTANCE = 50;

  /** Receiver of locations. */
  public interface LocationUpdateListener {
    void updateLocation(Location location);
    void fineProviderFinished(Location location);
  }

  private final LocationManager locationManager;
  /**
   * Either may be null, before registration and after destroy; updateLocation copies both under
   * the lock before calling them.
   */
  private LocationUpdateListener updateManager, locationService;
  private Location location;
  /**
   * Number of lockFineProvider calls not yet balanced by unlockFineProvider; it never goes below
   * zero.
   */
  private int fineLocks;
  /**
   * fineForced means a forced GPS fix is still awaited; fineRunning is true only while a GPS
   * request succeeded and has not been removed.
   */
  private boolean fineForced, fineRunning;

  private final LocationListener coarseListener = new Listener(false);
  private final LocationListener fineListener = new Listener(true);

  public MapLocationManager(final GartadorService service) {
    this.locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
  }

  public void registerUpdateManager(final LocationUpdateListener listener) { this.updateManager = listener; }

  public void registerLocationService(final LocationUpdateListener listener) { this.locationService = listener; }

  public void startUpdates() {
    try {
      // Network goes first, so a GPS last fix then replaces it only if it is as accurate or more
      // than LOCATION_TTL newer. If the platform throws a RuntimeException, the remaining
      // providers are skipped, but network updates are still requested.
      for (final String p : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
        final Location last = locationManager.getLastKnownLocation(p);
        if (last != null) { updateLocation(last, false); }
      }
    } catch (final RuntimeException e) {
      Log.w(TAG, "No last known location", e);
    }
    request(LocationManager.NETWORK_PROVIDER, coarseListener);
  }

  public synchronized void destroy() {
    locationManager.removeUpdates(coarseListener);
    locationManager.removeUpdates(fineListener);
    fineRunning = false;
    updateManager = null;
    locationService = null;
  }

  /**
   * @param loc new location
   * @param fine whether it comes from the fine provider
   */
  public void updateLocation(final Location loc, final boolean fine) {
    final boolean better, forced;
    final LocationUpdateListener um, ls;
    synchronized (this) {
      final Location cur = location;
      // A fix wins if it is as accurate as the stored one or more than 2 minutes newer. Example:
      // stored 20 m at t=0, new 100 m at t=90 s gives false; the same fix at t=130 s gives true.
      better = cur == null || loc.getAccuracy() <= cur.getAccuracy() || loc.getTime() - cur.getTime() > LOCATION_TTL;
      if (better) { location = loc; }
      // Only a GPS fix ends a forced request. Clearing the flag first lets stopFineIfIdle remove
      // GPS unless locks are still held.
      forced = fine && fineForced;
      if (forced) {
        fineForced = false;
        stopFineIfIdle();
      }
      // Copying the listeners lets them run without holding this monitor.
      um = updateManager;
      ls = locationService;
    }
    if (DEBUG) { Log.d(TAG, "Location " + loc + ", better: " + better + ", forced: " + forced); }
    if (better) {
      if (ls != null) { ls.updateLocation(loc); }
      if (um != null) { um.updateLocation(loc); }
    }
    if (forced) {
      // Forced listeners get this fix even when it was not stored as better.
      if (ls != null) { ls.fineProviderFinished(loc); }
      if (um != null) { um.fineProviderFinished(loc); }
    }
  }

  /**
   * Read without the lock, so a caller may see a value just before a concurrent update.
   */
  public Location getLocation() { return location; }

  public synchronized void forceFineProvider() {
    fineForced = true;
    startFine();
    // If the GPS request failed, the forced request ends at once with the stored location, which
    // may be null, and the listeners are called while the lock is held.
    if (!fineRunning) {
      fineForced = false;
      if (locationService != null) { locationService.fineProviderFinished(location); }
      if (updateManager != null) { updateManager.fineProviderFinished(location); }
    }
  }

  public synchronized void lockFineProvider() {
    fineLocks++;
    startFine();
  }

  public synchronized void unlockFineProvider() {
    // Extra unlocks are ignored, so the count cannot go negative.
    if (fineLocks > 0) { fineLocks--; }
    stopFineIfIdle();
  }

  private void startFine() {
    // If the request fails, fineRunning stays false and the next lock or force tries again.
    if (!fineRunning) { fineRunning = request(LocationManager.GPS_PROVIDER, fineListener); }
  }

  private void stopFineIfIdle() {
    if (fineRunning && fineLocks == 0 && !fineForced) {
      locationManager.removeUpdates(fineListener);
      fineRunning = false;
    }
  }

  /**
   * Any RuntimeException from the platform is logged and reported as false instead of being thrown
   * to the caller.
   */
  private boolean request(final String provider, final LocationListener listener) {
    try {
      locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, listener);
      return true;
    } catch (final RuntimeException e) {
      Log.w(TAG, "Cannot use provider " + provider, e);
      return false;
    }
  }

  /** Provider listener. */
  private final class Listener implements LocationListener {
    /**
     * Tells updateLocation whether the fix came from GPS, which is the only kind that can end a
     * forced request.
     */
    private final boolean fine;
    Listener(final boolean fine) { this.fine = fine; }
    @Override
    public void onLocationChanged(final Location loc) { updateLocation(loc, fine); }
    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) { }
    @Override
    public void onProviderEnabled(final String provider) { }
    @Override
    public void onProviderDisabled(final String provider) { }
  }

}
