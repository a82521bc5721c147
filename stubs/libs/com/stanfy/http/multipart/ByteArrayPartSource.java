/* Stand-in for the app maker's own library class com.stanfy.http.multipart.ByteArrayPartSource (not served by any registry): only the members this app calls. */
package com.stanfy.http.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Part source of a byte array. */
public class ByteArrayPartSource implements PartSource {

  private final String fileName;
  private final byte[] bytes;

  public ByteArrayPartSource(final String fileName, final byte[] bytes) {
    this.fileName = fileName;
    this.bytes = bytes;
  }

  @Override
  public long getLength() { return bytes.length; }

  @Override
  public String getFileName() { return fileName; }

  @Override
  public InputStream createInputStream() { return new ByteArrayInputStream(bytes); }

}
