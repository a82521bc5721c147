package ru.gartador.utils;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.Serializable;
import java.util.LinkedList;

import ru.gartador.Constants;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestCallback;
import ru.gartador.request.RequestDescription;
import ru.gartador.response.ResponseData;
import ru.gartador.service.ApiMethodCallback;
import ru.gartador.service.ApiMethods;

/**
 * Sends requests to {@link ApiMethods} and passes the results to a {@link RequestCallback}.
 * Requests made before the service is connected are sent on connection.
 * @param <T> performer type parameter
 */
public abstract class RequestPerformer<T> extends GartadorServiceSupport<ApiMethods> {

  /** Debug status. */
  static final boolean DEBUG = Constants.DEBUG_API;

  /** Tag. */
  static final String TAG = "RequestPerformer";

  /** Results receiver. */
  protected final RequestCallback<?> callback;

  /** Callback given to the service. */
  protected final ApiMethodCallback.Stub apiCallback = new ApiMethodCallback.Stub() {
    @Override
    public void reportSuccess(final int token, final int op, final String message, final Uri data, final ResponseData model) {
      if (callback == null) { return; }
      deliver(new Runnable() {
        @Override
        public void run() { dispatchSuccess(token, Operation.values()[op], message, data, model != null ? model.getModel() : null); }
      });
    }
    @Override
    public void reportError(final int token, final int op, final int errorCode, final String message) {
      if (callback == null) { return; }
      deliver(new Runnable() {
        @Override
        public void run() { callback.reportError(token, Operation.values()[op], errorCode, message); }
      });
    }
    @Override
    public void reportLastOperation(final int errorCode, final int token, final int op, final Uri data, final String message) {
      if (callback == null) { return; }
      deliver(new Runnable() {
        @Override
        public void run() { callback.reportLastOperation(token, Operation.values()[op], data, message, errorCode); }
      });
    }
    @Override
    public void reportPending(final int token, final int op) {
      if (callback == null) { return; }
      deliver(new Runnable() {
        @Override
        public void run() { callback.reportPending(token, Operation.values()[op]); }
      });
    }
  };

  /** Requests waiting for the connection. */
  private final LinkedList<RequestDescription> queue = new LinkedList<RequestDescription>();

  /** Whether the callback should be registered in the service. */
  private boolean listening;

  /**
   * Constructor.
   * @param context context object
   * @param callback results receiver, may be null
   */
  public RequestPerformer(final Context context, final RequestCallback<?> callback) {
    super(context);
    this.callback = callback;
  }

  @Override
  protected Class<ApiMethods> getServiceClass() { return ApiMethods.class; }

  /**
   * Perform the request.
   * @param description request description
   */
  public void performRequest(final RequestDescription description) {
    if (DEBUG) { Log.d(TAG, "Perform " + description.getOperation()); }
    doRequest(description);
  }

  /** @param description request description to handle */
  protected abstract void doRequest(final RequestDescription description);

  /**
   * Send the request now or on connection.
   * @param description request description
   */
  protected synchronized void send(final RequestDescription description) {
    final ApiMethods service = serviceObject;
    if (service == null) {
      queue.add(description);
      return;
    }
    try {
      service.performRequest(description);
    } catch (final RemoteException e) {
      Log.e(TAG, "Cannot perform request", e);
    }
  }

  /**
   * Run a report of the service. It runs on the reporting thread here.
   * @param report report to run
   */
  protected void deliver(final Runnable report) { report.run(); }

  /**
   * Pass the success to the callback as a typed or unknown model.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  void dispatchSuccess(final int token, final Operation op, final String message, final Uri data, final Serializable model) {
    final RequestCallback cb = callback;
    final Class<?> modelClass = cb.getModelClass();
    if (model != null && (modelClass == null || !modelClass.isInstance(model))) {
      cb.reportSuccessUnknownModelType(token, op, message, data, model);
    } else {
      cb.reportSuccess(token, op, message, data, model);
    }
  }

  /** @return whether results reach the callback with the model */
  protected boolean requiresModel() { return true; }

  /** Start receiving results. */
  public synchronized void registerListener() {
    listening = true;
    if (serviceObject != null) {
      try {
        serviceObject.registerCallback(apiCallback, requiresModel());
      } catch (final RemoteException e) {
        Log.e(TAG, "Cannot register callback", e);
      }
    }
  }

  /** Stop receiving results. */
  public synchronized void removeListener() {
    listening = false;
    if (serviceObject != null) {
      try {
        serviceObject.removeCallback(apiCallback);
      } catch (final RemoteException e) {
        Log.e(TAG, "Cannot remove callback", e);
      }
    }
  }

  @Override
  public synchronized void onServiceConnected(final ComponentName name, final IBinder service) {
    serviceObject = ApiMethods.Stub.asInterface(service);
    if (serviceObject == null) { return; }
    if (DEBUG) { Log.d(TAG, "Connected, queued: " + queue.size()); }
    if (listening) { registerListener(); }
    while (!queue.isEmpty()) { send(queue.removeFirst()); }
  }

  @Override
  public synchronized void onServiceDisconnected(final ComponentName name) {
    serviceObject = null;
  }

}
