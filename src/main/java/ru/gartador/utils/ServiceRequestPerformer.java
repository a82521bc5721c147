package ru.gartador.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.Serializable;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestDescription;

/**
 * API client for code without a screen. It binds with the application context on the first request
 * and stays bound; results come on the thread that reports them.
 */
public class ServiceRequestPerformer extends RequestPerformer<Serializable> {

  /** Bound flag. */
  private boolean bound;

  /**
   * Constructor.
   * @param context context object
   * @param callback results receiver
   */
  public ServiceRequestPerformer(final Context context, final RequestCallback callback) {
    super(context.getApplicationContext(), callback);
  }

  @Override
  protected synchronized void doRequest(final RequestDescription description) {
    if (!bound) {
      bound = true;
      registerListener();
      bind();
    }
    send(description);
  }

  @Override
  protected boolean requiresModel() { return false; }

  /**
   * Results receiver.
   */
  public static class RequestCallback extends ru.gartador.request.RequestCallback<Serializable> {

    /** @return whether this callback handles the operation */
    protected boolean filterOperation(final Operation op) { return true; }

    protected void onSuccess(final Operation operation, final String message, final Uri data) { }

    protected void onError(final Operation operation, final int errorCode, final String internalMessage) {
      Log.w(RequestPerformer.TAG, operation + " failed: " + errorCode + " / " + internalMessage);
    }

    @Override
    public void reportSuccess(final int token, final Operation operation, final String message, final Uri data, final Serializable model) {
      if (filterOperation(operation)) { onSuccess(operation, message, data); }
    }

    @Override
    public void reportError(final int token, final Operation operation, final int errorCode, final String message) {
      if (filterOperation(operation)) { onError(operation, errorCode, message); }
    }

  }

}
