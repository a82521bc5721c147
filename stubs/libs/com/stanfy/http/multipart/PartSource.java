/* Stand-in for the app maker's own library class com.stanfy.http.multipart.PartSource (not served by any registry): only the members this app calls. */
package com.stanfy.http.multipart;

import java.io.IOException;
import java.io.InputStream;

/** Source of file part bytes. */
public interface PartSource {

  long getLength();
  String getFileName();
  InputStream createInputStream() throws IOException;

}
