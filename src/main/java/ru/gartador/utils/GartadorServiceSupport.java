package ru.gartador.utils;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IInterface;
import android.util.Log;

import java.lang.ref.WeakReference;

import ru.gartador.Constants;
import ru.gartador.service.GartadorService;

/**
 * Client of one {@link GartadorService} interface. The bind action is the interface class name.
 * @param <T> service interface type
 */
public abstract class GartadorServiceSupport<T extends IInterface> implements ServiceConnection {

  /** Debug status. */
  private static final boolean DEBUG = Constants.DEBUG_UTILS;

  /** Tag. */
  private static final String TAG = "ServiceSupport";

  /** Service object, null while not connected. */
  protected T serviceObject;

  /** Context. */
  protected final WeakReference<Context> contextRef;

  /**
   * Constructor.
   * @param context context object
   */
  public GartadorServiceSupport(final Context context) {
    this.contextRef = new WeakReference<Context>(context);
  }

  /** @return service interface class */
  protected abstract Class<T> getServiceClass();

  /** Bind to the service. */
  public void bind() {
    final Context context = contextRef.get();
    if (context == null) { return; }
    if (DEBUG) { Log.d(TAG, "Bind to " + getServiceClass().getSimpleName()); }
    context.bindService(new Intent(getServiceClass().getName()).setClass(context, GartadorService.class), this, Context.BIND_AUTO_CREATE);
  }

  /** Unbind from the service. */
  public void unbind() {
    final Context context = contextRef.get();
    serviceObject = null;
    if (context == null) { return; }
    if (DEBUG) { Log.d(TAG, "Unbind from " + getServiceClass().getSimpleName()); }
    context.unbindService(this);
  }

}
