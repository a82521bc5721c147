/* Stand-in for the app maker's own library class com.stanfy.http.multipart.FilePart (not served by any registry): only the members this app calls. */
package com.stanfy.http.multipart;

import com.stanfy.views.utils.AppUtils.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;

/** File part; reports the written share to its progress listener (1 when done, -1 on error). */
public class FilePart extends Part {

  private final PartSource source;
  private final ContentType contentType;
  private volatile ProgressListener progressListener;

  public FilePart(final String name, final PartSource source, final String contentType, final String charset) {
    super(name);
    this.source = source;
    this.contentType = ContentType.create(contentType, charset != null ? Charset.forName(charset) : null);
  }

  public void setProgressListener(final ProgressListener listener) { this.progressListener = listener; }

  private void progress(final float value) {
    final ProgressListener l = progressListener;
    if (l != null) { l.updateProgress(value); }
  }

  @Override
  ContentBody getBody() {
    return new AbstractContentBody(contentType) {
      @Override
      public String getFilename() { return source.getFileName(); }
      @Override
      public String getTransferEncoding() { return MIME.ENC_BINARY; }
      @Override
      public long getContentLength() { return source.getLength(); }
      @Override
      public void writeTo(final OutputStream out) throws IOException {
        final long total = source.getLength();
        final InputStream in = source.createInputStream();
        try {
          final byte[] buffer = new byte[4096];
          long written = 0;
          int n;
          while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            written += n;
            if (written < total) { progress((float) written / total); }
          }
          progress(1f);
        } catch (final IOException e) {
          progress(-1f);
          throw e;
        } finally {
          in.close();
        }
      }
    };
  }

}
