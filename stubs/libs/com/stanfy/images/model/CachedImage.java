/* Stand-in for the app maker's own library class com.stanfy.images.model.CachedImage (not served by any registry): only the members this app calls. */
package com.stanfy.images.model;

import android.content.ContentValues;
import android.database.Cursor;

/** Record of an image in the cache: its file is named by the id, <code>ts</code> is the load time (0 until loaded). */
public class CachedImage {

  private long id;
  private String url;
  private int type;
  private long timestamp;
  private long usageTimestamp;
  public CachedImage() { }
  public CachedImage(final long id) { this.id = id; }
  public long getId() { return id; }
  public void setId(final long id) { this.id = id; }
  public String getUrl() { return url; }
  public void setUrl(final String url) { this.url = url; }
  public int getType() { return type; }
  public void setType(final int type) { this.type = type; }
  public long getTimestamp() { return timestamp; }
  public void setTimestamp(final long timestamp) { this.timestamp = timestamp; }
  public long getUsageTimestamp() { return usageTimestamp; }
  public void setUsageTimestamp(final long usageTimestamp) { this.usageTimestamp = usageTimestamp; }

  /** Columns of the <code>cached_image</code> table. */
  public static final class Contract {

    /** Columns: _id, url, type, ts, usage_ts. */
    public static final String[] COLUMNS = {"_id", "url", "type", "ts", "usage_ts"};

    private Contract() { }

    public static ContentValues toContentValues(final CachedImage image, final ContentValues cv) {
      cv.put("_id", image.id);
      cv.put("url", image.url);
      cv.put("type", image.type);
      cv.put("ts", image.timestamp);
      cv.put("usage_ts", image.usageTimestamp);
      return cv;
    }

    public static CachedImage fromCursor(final Cursor c, final CachedImage image) {
      image.id = c.getLong(c.getColumnIndexOrThrow("_id"));
      image.url = c.getString(c.getColumnIndexOrThrow("url"));
      image.type = c.getInt(c.getColumnIndexOrThrow("type"));
      image.timestamp = c.getLong(c.getColumnIndexOrThrow("ts"));
      image.usageTimestamp = c.getLong(c.getColumnIndexOrThrow("usage_ts"));
      return image;
    }

  }

}
