/* Stand-in for the app maker's own library class com.stanfy.http.multipart.Part (not served by any registry): only the members this app calls. */
package com.stanfy.http.multipart;

import org.apache.http.entity.mime.content.ContentBody;

/** Part of a multipart/form-data body. */
public abstract class Part {

  private final String name;

  protected Part(final String name) {
    this.name = name;
  }

  public String getName() { return name; }

  /** @return part content */
  abstract ContentBody getBody();

}
