/* Stand-in for the app maker's own library class com.stanfy.http.multipart.StringPart (not served by any registry): only the members this app calls. */
package com.stanfy.http.multipart;

import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

/** Text part. */
public class StringPart extends Part {

  private final String value;
  private final String charset;

  public StringPart(final String name, final String value, final String charset) {
    super(name);
    this.value = value;
    this.charset = charset;
  }

  @Override
  ContentBody getBody() {
    return new StringBody(value, ContentType.create("text/plain", Charset.forName(charset)));
  }

}
