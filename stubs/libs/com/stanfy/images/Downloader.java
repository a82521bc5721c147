/* Stand-in for the app maker's own library class com.stanfy.images.Downloader (not served by any registry): only the members this app calls. */
package com.stanfy.images;

import java.io.IOException;
import java.io.InputStream;

/** Fetches image bytes. */
public interface Downloader {

  InputStream download(String url) throws IOException;

  /** Called when the stream returned by {@link #download(String)} is read. */
  void finish(String url);

}
