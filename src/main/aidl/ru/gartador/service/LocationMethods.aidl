package ru.gartador.service;

import android.location.Location;
import ru.gartador.service.LocationUpdateCallback;

/**
 * Location service.
 */
interface LocationMethods {
  void changeUpdateInterval(long period);
  Location getLastLocation();
  void forceServerUpdate();
  void registerUpdateCallback(LocationUpdateCallback callback);
  void unregisterUpdateCallback(LocationUpdateCallback callback);
  void registerForceCallback(LocationUpdateCallback callback);
  void unregisterForceCallback(LocationUpdateCallback callback);
  void lockFineUpdates();
  void unlockFineUpdates();
}
