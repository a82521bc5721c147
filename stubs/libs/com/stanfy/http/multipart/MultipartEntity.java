/* Stand-in for the app maker's own library class com.stanfy.http.multipart.MultipartEntity (not served by any registry): only the members this app calls. */
package com.stanfy.http.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/** multipart/form-data entity of the given parts. */
public class MultipartEntity extends HttpEntityWrapper {

  public MultipartEntity(final Part[] parts) {
    super(build(parts));
  }

  private static HttpEntity build(final Part[] parts) {
    final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    for (final Part part : parts) { builder.addPart(part.getName(), part.getBody()); }
    return builder.build();
  }

}
