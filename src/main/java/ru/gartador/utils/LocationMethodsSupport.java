/*
 * Wraps the bound location service and queues calls made before the binding exists.
 * onServiceConnected replays the saved update period, the registration, the removal, the lock or
 * unlock request and the force request. One-shot force callbacks hold their listener weakly and
 * are tracked in a synchronized list. A fired callback removes itself from that list, and unbind
 * unregisters whatever is still pending. Results go to the listener on the UI thread when the
 * context is an Activity.
 */
package ru.gartador.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.gartador.Constants;
import ru.gartador.service.LocationMethods;
import ru.gartador.service.LocationUpdateCallback;

/**
 * Provides {@link LocationMethods} service support.
 */
public class LocationMethodsSupport extends GartadorServiceSupport<LocationMethods> {

  /** Debug status. */
  private static final boolean DEBUG = Constants.DEBUG_UTILS;

  /** Tag. */
  static final String TAG = "LocationMethodsSupport";

  /** @see LocationMethods#changeUpdateInterval(long) */
  private long lastUpdatePeriod = -1;

  /** Saved registration. */
  private LocationUpdateCallback lastCallback;
  
  /**
   * Pending lock and unlock requests made before the service is bound; only the latest of the two
   * is kept.
   */
  private boolean shouldLockFineUpdates;
  private boolean shouldUnlockFineUpdates;
  
  /** Saved removal. */
  private LocationUpdateCallback lastRemoveCallback;
  
  /** Last force location callback. */
  private ForceLocationCallback lastForceCallback;
  /** Force callbacks. */
  private ArrayList<ForceLocationCallback> forceListeners = new ArrayList<ForceLocationCallback>();

  /**
   * Constructor.
   * @param context context object
   */
  public LocationMethodsSupport(final Context context) {
    super(context);
  }

  @Override
  protected Class<LocationMethods> getServiceClass() {
    return LocationMethods.class;
  }

  @Override
  public void onServiceConnected(final ComponentName name, final IBinder service) {
    // The replay order matters: period, register, remove, lock, unlock, force. Because
    // serviceObject is already set, each call goes straight to the service, and lock and unlock
    // clear their own pending flags.
    serviceObject = LocationMethods.Stub.asInterface(service);
    if (lastUpdatePeriod > 0) {
      updatePeriod(lastUpdatePeriod);
    }
    if (lastCallback != null) {
      registerCallback(lastCallback);
    }
    if (lastRemoveCallback != null) {
      removeCallback(lastRemoveCallback);
    }
    if (shouldLockFineUpdates) {
      lockFineUpdates();
    }
    if (shouldUnlockFineUpdates) {
      unlockFineUpdates();
    }
    if (lastForceCallback != null) {
      force(lastForceCallback);
    }
    // The pending callbacks and period are cleared only after the replay; a period of zero or less
    // is never replayed.
    lastCallback = null;
    lastRemoveCallback = null;
    lastForceCallback = null;
    lastUpdatePeriod = -1;
  }

  @Override
  public void onServiceDisconnected(final ComponentName name) {
    // Pending callbacks are dropped, but the saved period and the lock or unlock flags are kept
    // for the next connection.
    serviceObject = null;
    lastCallback = null;
    lastRemoveCallback = null;
    lastForceCallback = null;
  }

  /**
   * @param millis new update period
   * @see LocationMethods#changeUpdateInterval(long)
   */
  public void updatePeriod(final long millis) {
    if (serviceObject != null) {
      try {
        serviceObject.changeUpdateInterval(millis);
      } catch (RemoteException e) {
        Log.e(TAG, "Cannot change update period");
      }
    } else {
      // Only the latest period requested while unbound is kept.
      lastUpdatePeriod = millis;
    }
  }

  /**
   * Register callback.
   * @param callback callback to register.
   */
  public void registerCallback(final LocationUpdateCallback callback) {
    if (serviceObject != null) {
      try {
        if (DEBUG) {
          Log.d(TAG, "register callback " + callback);
        }
        serviceObject.registerUpdateCallback(callback);
      } catch (RemoteException e) {
        Log.e(TAG, "Cannot register callback");
      }
    } else {
      // Only one pending registration is held, and a later one replaces it. Registering the same
      // callback that was pending removal cancels that removal.
      lastCallback = callback;
      if (lastRemoveCallback == callback) {
        lastRemoveCallback = null;
      }
    }
  }

  /**
   * Remove registered callback.
   * @param callback callback to remove.
   */
  public void removeCallback(final LocationUpdateCallback callback) {
    if (serviceObject != null) {
      try {
        if (DEBUG) {
          Log.d(TAG, "remove callback " + callback);
        }
        serviceObject.unregisterUpdateCallback(callback);
      } catch (RemoteException e) {
        Log.e(TAG, "Cannot remove callback");
      }
    } else {
      // Mirrors registerCallback: removing the callback that was pending registration cancels it.
      lastRemoveCallback = callback;
      if (lastCallback == callback) {
        lastCallback = null;
      }
    }
  }

  /**
   * @param listener target listener
   */
  public void force(final ForceLocationListener listener) {
    // Each call creates a fresh callback; while unbound, only the latest one is kept and earlier
    // listeners are never called.
    final ForceLocationCallback cb = new ForceLocationCallback(listener);
    if (serviceObject != null) {
      force(cb);
    } else {
      lastForceCallback = cb;
    }
  }

  public void lockFineUpdates() {
    if (serviceObject != null) {
      shouldLockFineUpdates = false;
      try {
        serviceObject.lockFineUpdates();
      } catch (RemoteException e) {
        Log.e(TAG, "Cannot lock fine updates", e);
      }
    } else {
      // Setting one pending flag clears the other, so the later of lock and unlock wins.
      shouldLockFineUpdates = true;
      shouldUnlockFineUpdates = false;
    }
  }
  
  public void unlockFineUpdates() {
    if (serviceObject != null) {
      shouldUnlockFineUpdates = false;
      try {
        serviceObject.unlockFineUpdates();
      } catch (RemoteException e) {
        Log.e(TAG, "Cannot lock fine updates", e);
      }
    } else {
      shouldUnlockFineUpdates = true;
      shouldLockFineUpdates = false;
    }
  }
  
  private void force(final ForceLocationCallback cb) {
    try {
      if (DEBUG) {
        Log.d(TAG, "register force callback " + cb.listener);
      }
      // Kept so unbind can unregister callbacks that never fired; entries are removed when
      // they fire.
      synchronized (forceListeners) {
        forceListeners.add(cb);
      }
      // Added to the list before registering, so a callback that fires right away can already find
      // and remove itself.
      serviceObject.registerForceCallback(cb);
    } catch (RemoteException e) { 
      Log.e(TAG, "Cannot register force callback");
    }
  }

  @Override
  public void unbind() {
    final ArrayList<ForceLocationCallback> pending;
    synchronized (forceListeners) {
      // Snapshots and clears the list under the lock, then makes the remote unregister calls
      // outside it, newest callback first.
      pending = new ArrayList<ForceLocationCallback>(forceListeners);
      forceListeners.clear();
    }
    if (serviceObject != null) {
      // Without a bound service nothing is unregistered.
      for (int i = pending.size() - 1; i >= 0; i--) {
        try {
          serviceObject.unregisterForceCallback(pending.get(i));
        } catch (RemoteException e) {
          Log.e(TAG, "Cannot remove force callback", e);
        }
      }
    }
    super.unbind();
  }

  /**
   * @return location
   */
  public Location getLocation() {
    if (serviceObject != null){
      try {
        return serviceObject.getLastLocation();
      } catch (RemoteException e) {
        Log.w(TAG, "Cannot get last location - serviceObject is null");
      }
    }
    // Null both when unbound and when the remote call fails.
    return null;
  }

  /**
   * Force listener.
   */
  public interface ForceLocationListener {
    /**
     * @param location current location
     */
    void forceFinished(Location location);
  }

  /**
   * One time callback.
   */
  private final class ForceLocationCallback extends LocationUpdateCallback.Stub implements Runnable {
    /**
     * Held weakly, so a listener that is garbage-collected before the location arrives is skipped
     * silently.
     */
    private final WeakReference<ForceLocationListener> listener;
    private Location location;
    public ForceLocationCallback(final ForceLocationListener listener) {
      this.listener = new WeakReference<LocationMethodsSupport.ForceLocationListener>(listener);
    }

    private void touchListener() {
      if (DEBUG) {
        Log.d(TAG, "touch force listener");
      }
      final ForceLocationListener l = listener.get();
      if (DEBUG) {
        Log.d(TAG, "listener = " + l);
      }
      if (l != null) {
        l.forceFinished(location);
      }
    }

    @Override
    public void updateLocation(final Location location) throws RemoteException {
      if (DEBUG) {
        Log.d(TAG, "force finished");
      }
      this.location = location;
      final Context ctx = contextRef.get();
      // With an Activity context the listener runs on the UI thread later; otherwise it runs at
      // once on the thread delivering the update.
      if (ctx instanceof Activity) {
        ((Activity) ctx).runOnUiThread(this);
      } else {
        touchListener();
      }
      // Removing itself from the list and unregistering makes the callback fire once; the
      // RemoteException from unregistering propagates to the caller.
      synchronized (forceListeners) {
        forceListeners.remove(this);
      }
      serviceObject.unregisterForceCallback(this);
    }

    @Override
    public void updateAddress() throws RemoteException {
    }

    @Override
    public void run() {
      touchListener();
    }
  }

}
