package ru.gartador.service;

import android.location.Location;

/**
 * Location updates.
 */
interface LocationUpdateCallback {
  void updateLocation(in Location location);
  void updateAddress();
}
