/*
 * Connects location tracking to remote clients. The constructor links a MapLocationManager to a
 * PositionUpdateManager, makes this object the map manager's listener, and starts updates with a
 * period taken from the server constants. Regular fixes go to the location callbacks, and the end
 * of a fine-provider session goes to the force callbacks. Externally supplied locations from two
 * provider names make clients refresh their addresses instead. A static one-permit semaphore,
 * shared by all instances, lets only one broadcast run at a time.
 */
package ru.gartador.service;

import android.location.Location;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.Semaphore;

import ru.gartador.Constants;
import ru.gartador.service.location.MapLocationManager;
import ru.gartador.service.location.PositionUpdateManager;
import ru.gartador.utils.Destroyable;

class LocationMethodsImpl extends LocationMethods.Stub implements
        MapLocationManager.LocationUpdateListener, Destroyable {
    private static final String TAG = "LocationMethodsImpl";
    private static final boolean DEBUG = Constants.DEBUG_SERVICES;

    final MapLocationManager mapLocationManager;
    final PositionUpdateManager positionUpdateManager;

    final GartadorService gartadorService;

    /**
     * Regular listeners receive every fix passed to updateLocation, along with address refresh
     * notices.
     */
    private final RemoteCallbackList<LocationUpdateCallback> locationCallbacks = new RemoteCallbackList<>();
    /**
     * Force listeners are notified only when the fine provider finishes.
     */
    private final RemoteCallbackList<LocationUpdateCallback> forceCallbacks = new RemoteCallbackList<>();

    /**
     * Set by updateLocation and replayed to each new regular listener; getLastLocation asks the
     * map manager instead of reading this field.
     */
    private Location lastLocation;

    public LocationMethodsImpl(GartadorService gartadorService) {
        this.gartadorService = gartadorService;

        this.mapLocationManager = new MapLocationManager(gartadorService);
        this.positionUpdateManager = new PositionUpdateManager(gartadorService);

        // The update manager and this listener are registered before startUpdates, so the first
        // fix reaches both.
        this.mapLocationManager.registerUpdateManager(this.positionUpdateManager);
        this.mapLocationManager.registerLocationService(this);
        this.mapLocationManager.startUpdates();

        // The interval is taken as seconds and converted to milliseconds in long arithmetic, for
        // example 30 becomes 30000.
        long updatePeriod = gartadorService.getGartador().getInitPack().getConstants()
                .getLocationInterval() * 1000l;

        this.positionUpdateManager.start(updatePeriod);
    }

    @Override
    public void destroy() {
        // Both callback lists are killed before the managers are destroyed, so no client is called
        // while tracking shuts down.
        this.lastLocation = null;
        this.locationCallbacks.kill();
        this.forceCallbacks.kill();

        this.positionUpdateManager.destroy();
        this.mapLocationManager.destroy();
        System.gc();
    }

    /**
     * The location must not be null, since its provider is read. Only the two named providers
     * cause an address notice; other providers just update the map manager.
     */
    public void provideLocation(Location location) {
        this.mapLocationManager.updateLocation(location, false);
        String p = location.getProvider();
        if ("GARTADOR_GENERAL".equals(p)
                || "GARTADOR_IP".equals(p)) {
            notifyCallbacksAboutAddress(this.locationCallbacks);
        }
    }

    /**
     * One permit shared by both notify methods and all instances, so location and address
     * broadcasts never overlap when the permit is held.
     */
    private final static Semaphore SEMAPHORE = new Semaphore(1);

    private static void notifyCallbacks(RemoteCallbackList<LocationUpdateCallback> list,
                                        Location loc) {
        Log.d(TAG, "BEGIN BROADCAST: notifyCallbacks(" + list + "); "
                + "thread = " + Thread.currentThread().getName());

        // tryAcquire does not block; it returns false at once if another broadcast holds the
        // permit.
        final boolean acquired = SEMAPHORE.tryAcquire();
        try {

            // Outside debug builds an overlapping broadcast is skipped. The finally block releases
            // the permit only when this call took it.
            if (!acquired) {
                Log.e(TAG, "Problem here, permit is not available! Current thread: "
                        + Thread.currentThread().getName());
                if (!DEBUG) {
                    return;
                }
            }

            // Clients are called from the highest index down, and one failing client is logged
            // without stopping the rest.
            int c = list.beginBroadcast();
            while (c > 0) {
                c--;
                try {
                    LocationUpdateCallback callback = list.getBroadcastItem(c);
                    callback.updateLocation(loc);
                } catch (RemoteException e) {
                    Log.e(TAG, "Cannot run callback", e);
                }
            }
            list.finishBroadcast();
        } finally {
            if (acquired) {
                SEMAPHORE.release();
            }
        }

        Log.d(TAG, "FINISH BROADCAST: notifyCallbacks(" + list + "); "
                + "thread = " + Thread.currentThread().getName());
    }

    /**
     * Uses the same permit and skip rule as notifyCallbacks, but calls updateAddress, which
     * carries no location.
     */
    private static void notifyCallbacksAboutAddress(
            RemoteCallbackList<LocationUpdateCallback> list) {
        Log.d(TAG, "BEGIN BROADCAST: notifyCallbacksAboutAddress(" + list + "); "
                + "thread = " + Thread.currentThread().getName());

        final boolean acquired = SEMAPHORE.tryAcquire();
        try {

            if (!acquired) {
                Log.e(TAG, "Problem here, permit is not available! Current thread: "
                        + Thread.currentThread().getName());
                if (!DEBUG) {
                    return;
                }
            }

            int c = list.beginBroadcast();
            while (c > 0) {
                c--;
                try {
                    LocationUpdateCallback callback = list.getBroadcastItem(c);
                    callback.updateAddress();
                } catch (RemoteException e) {
                    Log.e(TAG, "Cannot run callback", e);
                }
            }
            list.finishBroadcast();
        } finally {
            if (acquired) {
                SEMAPHORE.release();
            }
        }

        Log.d(TAG, "FINISH BROADCAST: notifyCallbacksAboutAddress(" + list + "); "
                + "thread = " + Thread.currentThread().getName());
    }

    @Override
    public void updateLocation(Location loc) {
        this.lastLocation = loc;
        if (DEBUG) {
            Log.d(TAG, "Update location " + loc);
        }

        notifyCallbacks(this.locationCallbacks, loc);
    }

    @Override
    public void fineProviderFinished(Location loc) {
        if (DEBUG) {
            Log.d(TAG, "Fine provider finished " + loc);
        }

        notifyCallbacks(this.forceCallbacks, loc);
    }

    @Override
    public void changeUpdateInterval(long period) throws RemoteException {
        this.positionUpdateManager.changeUpdateInterval(period);
    }

    @Override
    public Location getLastLocation() throws RemoteException {
        return this.mapLocationManager.getLocation();
    }

    @Override
    public void forceServerUpdate() throws RemoteException {
        this.positionUpdateManager.forceServerUpdate();
    }

    @Override
    public void registerUpdateCallback(LocationUpdateCallback cb) throws RemoteException {
        if (DEBUG) {
            Log.d(TAG, "New callback " + cb);
        }
        // Registration happens before the replay, so if the replay throws, the callback stays
        // registered and the error reaches the caller.
        this.locationCallbacks.register(cb);
        if (this.lastLocation != null) {
            cb.updateLocation(this.lastLocation);
        }
    }

    @Override
    public void unregisterUpdateCallback(LocationUpdateCallback cb) throws RemoteException {
        if (DEBUG) {
            Log.d(TAG, "Remove callback " + cb);
        }
        this.locationCallbacks.unregister(cb);
    }

    @Override
    public void registerForceCallback(LocationUpdateCallback cb) throws RemoteException {
        if (DEBUG) {
            Log.d(TAG, "New force callback " + cb);
        }
        this.forceCallbacks.register(cb);
        // Registering a force listener also switches the map manager to its fine provider.
        this.mapLocationManager.forceFineProvider();
    }

    @Override
    public void unregisterForceCallback(LocationUpdateCallback cb) throws RemoteException {
        if (DEBUG) {
            Log.d(TAG, "Remove force callback " + cb);
        }
        this.forceCallbacks.unregister(cb);
    }

    @Override
    public void lockFineUpdates() throws RemoteException {
        this.mapLocationManager.lockFineProvider();
    }

    @Override
    public void unlockFineUpdates() throws RemoteException {
        this.mapLocationManager.unlockFineProvider();
    }
}
