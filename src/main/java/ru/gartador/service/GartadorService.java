/*
 * Hosts two binder interfaces, API methods and location methods, which clients reach by binding
 * with the interface's class name as the intent action. onCreate builds a shared HTTP client and
 * both implementations. onDestroy tears them down and nulls the fields. The location helpers
 * return null or do nothing once the service has been destroyed.
 */
package ru.gartador.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import org.apache.http.impl.client.DefaultHttpClient;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.request.RequestMethod;

/**
 * Main background service.
 */
public class GartadorService extends Service {

  static final String TAG = "GartadorService";
  static final boolean DEBUG = Constants.DEBUG_SERVICES;

  public Gartador getGartador() {
    return (Gartador) this.getApplication();
  }

  /**
   * Created in onCreate and shut down in onDestroy; null outside that span.
   */
  DefaultHttpClient httpClient;

  private ApiMethodsImpl apiMethods;

  private LocationMethodsImpl locationMethods;

  @Override
  public void onCreate() {
    super.onCreate();
    httpClient = RequestMethod.INSTANCE.createHttpClient(this);

    apiMethods = new ApiMethodsImpl(this);
    locationMethods = new LocationMethodsImpl(this);

    if (DEBUG) Log.d(TAG, "Service is created");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    locationMethods.destroy();
    apiMethods.destroy();
    // The connection manager is shut down only after both implementations have been destroyed.
    httpClient.getConnectionManager().shutdown();

    httpClient = null;

    apiMethods = null;
    locationMethods = null;

    if (DEBUG) Log.d(TAG, "Service is destroyed");
  }

  @Override
  public IBinder onBind(final Intent intent) {
    final String action = intent.getAction();
    if (DEBUG) Log.d(TAG, "Binding to "+action);

    // Any other action, or a missing one, yields null, so the client gets no binder.
    IBinder result = null;
    if (action != null) {
      if (action.equals(ApiMethods.class.getName())) {
        result = apiMethods.asBinder();
      } else if (action.equals(LocationMethods.class.getName())) {
        result = locationMethods.asBinder();
      }
    }
    return result;
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    final String action = intent.getAction();
    if (DEBUG) Log.d(TAG, "Unbinding from "+action);
    return super.onUnbind(intent);
  }

  /*
   * Location API
   */

  public void provideLocation(final Location location) {
    if (locationMethods != null) locationMethods.provideLocation(location);
  }

  /**
   * Returns null when the service is destroyed or the remote call fails.
   */
  public Location getCurrentLocation() {
    if (locationMethods != null) {
      try {
        return locationMethods.getLastLocation();
      } catch (final RemoteException e) {
        return null;
      }
    }
    return null;
  }

}
