/* Stand-in for the old Facebook Android SDK's AsyncFacebookRunner (not served by any registry): only the members this
   app calls. */
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/** Runs Facebook calls on a background thread and answers through a RequestListener there. */
public class AsyncFacebookRunner {

  private final Facebook fb;

  public AsyncFacebookRunner(final Facebook fb) { this.fb = fb; }

  public void request(final String graphPath, final RequestListener listener) {
    new Thread() {
      @Override
      public void run() { listener.onComplete(fb.request(graphPath)); }
    }.start();
  }

  public void logout(final Context context, final RequestListener listener) {
    new Thread() {
      @Override
      public void run() { listener.onComplete(fb.logout(context)); }
    }.start();
  }

  /** Answer callbacks. */
  public interface RequestListener {
    void onComplete(String response);
    void onIOException(IOException e);
    void onFileNotFoundException(FileNotFoundException e);
    void onMalformedURLException(MalformedURLException e);
    void onFacebookError(FacebookError e);
  }

}
