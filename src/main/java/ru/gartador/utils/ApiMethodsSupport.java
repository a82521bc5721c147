package ru.gartador.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestDescription;

/**
 * API client of a screen: bound between onStart and onStop, it hands the results to its callback
 * on the main thread.
 * @param <T> performer type parameter
 */
public class ApiMethodsSupport<T> extends RequestPerformer<T> {

  /** Main thread handler. */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Constructor.
   * @param context context object
   * @param callback results receiver
   */
  public ApiMethodsSupport(final Context context, final RequestCallback<?> callback) {
    super(context, callback);
    callback.context = context;
  }

  @Override
  protected void doRequest(final RequestDescription description) { send(description); }

  @Override
  protected void deliver(final Runnable report) { handler.post(report); }

  /**
   * Screen callback: results are filtered by {@link #filterOperation(int, Operation)} and passed to the process hooks.
   * @param <T> model type
   */
  public static class RequestCallback<T extends Serializable> extends ru.gartador.request.RequestCallback<T> {

    /** Context for messages. */
    Context context;

    /** @return whether this callback handles the operation */
    protected boolean filterOperation(final int token, final Operation operation) { return true; }

    /** Called after any result of a handled operation. */
    protected void onOperationFinished(final Operation operation) { }

    protected void processSuccess(final int token, final Operation operation, final String message, final Uri data, final T model) { }

    protected void processSuccessUnknownModelType(final Operation operation, final String message, final Uri data, final Serializable model) {
      Log.w(RequestPerformer.TAG, "Unexpected model for " + operation + ": " + model.getClass());
    }

    /** Shows the connection error message. */
    protected void processConnectionError(final Operation operation, final String internalMessage) {
      GUIUtils.showToast(context, internalMessage);
    }

    /** Shows the server message. */
    protected void processServerError(final Operation operation, final int code, final String internalMessage) {
      GUIUtils.showToast(context, internalMessage);
    }

    /** Called after an error of a handled operation. */
    protected void onError(final Operation operation) { }

    /** Shows the error of the operation that finished while no listener was registered. */
    protected void onLastOperationError(final int token, final Operation operation, final String message, final int errorCode) {
      GUIUtils.showToast(context, resolveUserMessage(context, errorCode, message));
    }

    protected void onLastOperationSuccess(final int token, final Operation operation, final Uri data, final String message) { }

    @Override
    public void reportSuccess(final int token, final Operation operation, final String message, final Uri data, final T model) {
      if (!filterOperation(token, operation)) { return; }
      processSuccess(token, operation, message, data, model);
      onOperationFinished(operation);
    }

    @Override
    public void reportSuccessUnknownModelType(final int token, final Operation operation, final String message, final Uri data,
        final Serializable model) {
      if (!filterOperation(token, operation)) { return; }
      processSuccessUnknownModelType(operation, message, data, model);
      onOperationFinished(operation);
    }

    @Override
    public void reportError(final int token, final Operation operation, final int errorCode, final String message) {
      if (!filterOperation(token, operation)) { return; }
      if (errorCode == -100 || errorCode == -200) {
        processConnectionError(operation, resolveUserMessage(context, errorCode, message));
      } else {
        processServerError(operation, errorCode, message);
      }
      onError(operation);
      onOperationFinished(operation);
    }

    @Override
    public void reportLastOperation(final int token, final Operation operation, final Uri data, final String message, final int result) {
      if (!filterOperation(token, operation)) { return; }
      if (result == 0) {
        onLastOperationSuccess(token, operation, data, message);
      } else {
        onLastOperationError(token, operation, message, result);
      }
    }

  }

  /**
   * Client that receives results without models.
   */
  public static class NoModelApiMethodsSupport extends ApiMethodsSupport<Serializable> {

    public NoModelApiMethodsSupport(final Context context, final RequestCallback callback) {
      super(context, callback);
    }

    @Override
    protected boolean requiresModel() { return false; }

    /**
     * Callback without models.
     */
    public static class RequestCallback extends ApiMethodsSupport.RequestCallback<Serializable> {

      protected void processSuccess(final Operation operation, final String message, final Uri data) { }

      @Override
      protected void processSuccess(final int token, final Operation operation, final String message, final Uri data,
          final Serializable model) {
        processSuccess(operation, message, data);
      }

    }

  }

}
