/* Stand-in for the app maker's own library class com.stanfy.content.NotifyingAsyncQueryHandler (not served by any registry): only the members this app calls. */
package com.stanfy.content;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Async query handler that hands completed operations to a listener. */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

  private static final int DEFAULT_TOKEN = -1;

  private volatile AsyncQueryListener listener;

  public NotifyingAsyncQueryHandler(final ContentResolver resolver, final AsyncQueryListener listener) {
    super(resolver);
    this.listener = listener;
  }

  public void startQuery(final int token, final Uri uri, final String[] projection) {
    startQuery(token, null, uri, projection, null, null, null);
  }

  public void startQuery(final Uri uri, final String[] projection) {
    startQuery(DEFAULT_TOKEN, uri, projection);
  }

  public void startUpdate(final Uri uri, final ContentValues values) {
    startUpdate(DEFAULT_TOKEN, null, uri, values, null, null);
  }

  /** Stop notifying. */
  public void clearQueryListener() {
    listener = null;
  }

  @Override
  protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
    final AsyncQueryListener l = listener;
    if (l != null) {
      l.onQueryComplete(token, cookie, cursor);
    } else if (cursor != null) {
      cursor.close();
    }
  }

  @Override
  protected void onInsertComplete(final int token, final Object cookie, final Uri uri) {
    final AsyncQueryListener l = listener;
    if (l != null) { l.onInsertComplete(token, cookie, uri); }
  }

  @Override
  protected void onUpdateComplete(final int token, final Object cookie, final int result) {
    final AsyncQueryListener l = listener;
    if (l != null) { l.onUpdateComplete(token, cookie, result); }
  }

  @Override
  protected void onDeleteComplete(final int token, final Object cookie, final int result) {
    final AsyncQueryListener l = listener;
    if (l != null) { l.onDeleteComplete(token, cookie, result); }
  }

  /** Receiver of completed operations. */
  public interface AsyncQueryListener {
    void onQueryComplete(int token, Object cookie, Cursor cursor);
    void onInsertComplete(int token, Object cookie, Uri uri);
    void onUpdateComplete(int token, Object cookie, int result);
    void onDeleteComplete(int token, Object cookie, int result);
  }

}
