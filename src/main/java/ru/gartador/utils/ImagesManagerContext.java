/*
 * Sets up image loading and caching for the app on top of the library's images context. It acts as
 * its own DAO, storing cached-image rows through the app's content provider. It downloads through
 * pooled HTTP clients that are taken per download and returned on finish. Cache expiry uses one
 * time-to-live per image type: defaults are kept in ImageType, overrides are stored in shared
 * preferences, and the rules are turned into SQL filters for finding and deleting old rows. flush
 * releases the clients and drops the context, after which every DAO method returns null, zero or
 * does nothing.
 */
package ru.gartador.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.stanfy.images.Downloader;
import com.stanfy.images.ImagesDAO;
import com.stanfy.images.ImagesManager;
import com.stanfy.images.model.CachedImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.gartador.R;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.request.RequestMethod;

/**
 * Context for gartador specific images manager.
 */
public class ImagesManagerContext extends com.stanfy.images.ImagesManagerContext<CachedImage> implements ImagesDAO<CachedImage> {

  /** For this defined delta size we'll update usage timestamp. */
  private static final float WRITE_USAGE_TS_THRESHOLD = 0.02f;
  /** Share preferences. */
  public static final String CACHE_RULES_PREFERENCE_NAME = "image_cache_preference";

  /**
   * Cleared by flush; each DAO method copies it to a local first and bails out when it is null.
   */
  private Context context;

  /** Images manager. */
  private final ImagesManager<CachedImage> manager;

  /** Loading image to display. */
  final int loadingImage;

  /** Rules for cache time. */
  private CacheRule[] cacheRules;

  /** Http clients. */
  private final LinkedList<HttpClient> httpClients = new LinkedList<HttpClient>();

  /**
   * Takes a pooled or new client per download; the client is returned to the pool on finish, which
   * follows the download on the same thread.
   */
  private Downloader downloader = new Downloader() {

    /** Client in use by this thread's download. */
    private final ThreadLocal<HttpClient> activeClient = new ThreadLocal<HttpClient>();

    // The response stream is returned open, so the client is parked in the thread-local until
    // finish hands it back to the pool. On an IOException the client is returned to the pool at
    // once, because finish would find nothing to release.
    @Override
    public InputStream download(final String url) throws IOException {
      final HttpClient client = getHttpClient();
      try {
        final HttpResponse response = client.execute(new HttpGet(url));
        final InputStream in = response.getEntity().getContent();
        activeClient.set(client);
        return in;
      } catch (final IOException e) {
        releaseHttpClient(client);
        throw e;
      }
    }

    // Does nothing when download failed or never ran on this thread, since the thread-local is
    // then empty.
    @Override
    public void finish(final String url) {
      final HttpClient client = activeClient.get();
      activeClient.remove();
      if (client != null) {
        releaseHttpClient(client);
      }
    }

  };

  /**
   * Constructor with additional parameters.
   * @param context context object
   * @param loadingImage resource id for the loading image
   */
  public ImagesManagerContext(final Context context, final int loadingImage) {
    super();
    this.context = context;

    final Resources r = context.getResources();
    // The loading drawable is the holder's own image when it has one; otherwise it falls back to
    // the resource id given to this constructor.
    manager = new EmdeddedImagesManager(context) {
      @Override
      protected Drawable getLoadingDrawable(final ImagesManager.ImageHolder holder) {
        Drawable result = holder.getLoadingImage();
        if (result == null) {
          result = r.getDrawable(loadingImage);
        }
        return result;
      }
    };

    this.loadingImage = loadingImage;

    // Calls the super setters directly, because this class overrides all three setters with empty
    // bodies to block later replacement.
    super.setImagesManager(manager);
    super.setImagesDAO(this);
    super.setDownloader(downloader);

    setMemCache(MemCacheMode.STATIC);

  }

  /**
   * Constructor.
   * @param context context object.
   */
  public ImagesManagerContext(final Context context) {
    this(context, R.drawable.icon_ava_loader);
  }

  /**
   * @return http client
   */
  HttpClient getHttpClient() {
    // Reuses the oldest pooled client when one exists, otherwise creates a new one; the pool only
    // grows through releaseHttpClient.
    synchronized (httpClients) {
      return httpClients.isEmpty() ? RequestMethod.INSTANCE.createHttpClient(context) : httpClients.removeFirst();
    }
  }
  /**
   * @param client client to release
   */
  void releaseHttpClient(final HttpClient client) {
    synchronized (httpClients) {
      httpClients.addLast(client);
    }
  }

  /**
   * @return the loading image
   */
  public Drawable getLoadingImage() {
    return context != null ? context.getResources().getDrawable(loadingImage) : null;
  }

  @Override
  public void flush() {
    // Shuts down every pooled client's connection manager before clearing the pool. Nulling
    // context makes every DAO method afterwards return early.
    super.flush();
    cacheRules = null;
    for (final HttpClient client : httpClients) {
      client.getConnectionManager().shutdown();
    }
    httpClients.clear();
    context = null;
    downloader = null;
  }

  /**
   * Setup rules for image cache expiration.
   * @param context context object
   * @param rules array of rules by image type
   */
  public static void storeImageCacheRule(final Context context, final CacheRule[] rules) {
    // Each rule is stored under its type code as a string key with the ttl in milliseconds. commit
    // writes synchronously.
    final SharedPreferences sp = context.getSharedPreferences(CACHE_RULES_PREFERENCE_NAME, Context.MODE_PRIVATE);
    final SharedPreferences.Editor e = sp.edit();
    for (CacheRule r : rules) {
      e.putLong(String.valueOf(r.imageType.code), r.ttl);
    }
    e.commit();
  }

  /**
   * @return array of rules
   */
  private CacheRule[] getCacheRules() {
    final Context context = this.context;
    if (context == null) {
      return null;
    }

    // When no rules are held, builds one rule per ImageType at its ordinal, using the stored ttl
    // keyed by the type code, or the type's defaultTtl when none is stored.
    CacheRule[] rules = cacheRules;
    if (rules == null) {
      rules = new CacheRule[ImageType.values().length];
      final SharedPreferences sp = context.getSharedPreferences(CACHE_RULES_PREFERENCE_NAME, Context.MODE_PRIVATE);
      for (ImageType type : ImageType.values()) {
        rules[type.ordinal()] = new CacheRule(type, sp.getLong(String.valueOf(type.code), type.defaultTtl));
      }
    }

    return rules;
  }

  /**
   * @param timestamp current timestamp
   * @return get filter for cache rules
   */
  private String buildOldImagesFilter(final long timestamp) {
    final CacheRule[] rules = getCacheRules();
    if (rules == null) {
      return null;
    }

    // Types with a negative ttl are skipped, so with defaults PERMANENT never expires. For
    // timestamp T the result is "(type=1 AND ts<T-7776000000) OR (type=2 AND ts<T-86400000)". If
    // every rule is negative, null is returned and callers query or delete nothing.
    final StringBuilder result = new StringBuilder();
    for (CacheRule r : rules) {
      if (r.ttl >= 0) {
        result
            .append("(").append("type").append("=").append(r.imageType.code)
            .append(" AND ").append("ts").append("<").append(timestamp - r.ttl).append(") OR ");
      }
    }
    if (result.length() > 0) {
      result.delete(result.length() - 4, result.length()); // last 'or' characters
      return result.toString();
    } else {
      return null;
    }
  }

  /**
   * Intentionally empty: the downloader given in the constructor is the only one used.
   */
  @Override
  public final void setDownloader(final Downloader downloader) {
    /* we do not accept downloaders overrides here */
  }

  @Override
  public void setImagesDAO(final ImagesDAO<CachedImage> imagesDAO) {
    /* images DAO is already defined here */
  }

  @Override
  public void setImagesManager(final ImagesManager<CachedImage> imagesManager) {
    /* we do not accept manager overrides here */
  }

// ~ Images DAO section

  @Override
  public void updateImage(final CachedImage image) {
    final Context context = this.context;
    if (context == null) {
      return;
    }

    // The values come from the image's contract mapping and no selection is passed, so which row
    // changes rests on those values and the provider.
    final ContentValues cv = new ContentValues(CachedImage.Contract.COLUMNS.length);
    context.getContentResolver().update(GartadorContentProvider.Helper.URI_CACHED_IMAGE, CachedImage.Contract.toContentValues(image, cv), null, null);
  }

  @Override
  public CachedImage getCachedImage(final String url) {
    final Context context = this.context;
    if (context == null) {
      return null;
    }

    // Only the first matching row is read; the cursor is closed in finally on every path.
    Cursor c = context.getContentResolver().query(GartadorContentProvider.Helper.URI_CACHED_IMAGE, null, "url=?", new String[] { url }, null);
    try {
      if (c != null && c.moveToFirst()) {
        return CachedImage.Contract.fromCursor(c, new CachedImage(0L));
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return null;
  }

  @Override
  public CachedImage createCachedImage(final String url) {
    final Context context = this.context;
    if (context == null) {
      return null;
    }

    final CachedImage result = new CachedImage();
    result.setUrl(url);

    final ContentValues cv = new ContentValues(CachedImage.Contract.COLUMNS.length);
    final Uri uri = context.getContentResolver().insert(GartadorContentProvider.Helper.URI_CACHED_IMAGE, CachedImage.Contract.toContentValues(result, cv));
    if (uri == null) {
      return null;
    }

    // The provider's returned Uri ends in the new row id, which becomes the image id.
    final long newId = Long.parseLong(uri.getLastPathSegment());
    result.setId(newId);

    return result;
  }

  @Override
  public Cursor getOldImages(final long timestamp) {
    final Context context = this.context;
    if (context == null) {
      return null;
    }

    // A null filter means no type has a ttl of zero or more, so there is nothing to query.
    final String filter = buildOldImagesFilter(timestamp);
    if (filter == null) {
      return null;
    }

    return context.getContentResolver().query(GartadorContentProvider.Helper.URI_CACHED_IMAGES_SET, null, filter, null, null);
  }

  @Override
  public int deleteOldImages(final long timestamp) {
    final Context context = this.context;
    if (context == null) {
      return 0;
    }

    final String filter = buildOldImagesFilter(timestamp);
    if (filter == null) {
      return 0;
    }

    return context.getContentResolver().delete(GartadorContentProvider.Helper.URI_CACHED_IMAGES_SET, filter, null);
  }

  @Override
  public Cursor getLessUsedImages() {
    final Context context = this.context;
    if (context == null) {
      return null;
    }

    // Higher type codes come first and, within a type, the oldest use first: big photos, then
    // avatars, then permanent images.
    return context.getContentResolver().query(
        GartadorContentProvider.Helper.URI_CACHED_IMAGES_SET,
        null,
        null, null,
        "type DESC, usage_ts ASC"
    );
  }

  @Override
  public void deleteImage(final long id) {
    final Context context = this.context;
    if (context == null) {
      return;
    }
    context.getContentResolver().delete(GartadorContentProvider.Helper.URI_CACHED_IMAGES_SET, "_id=" + id, null);
  }

  @Override
  public void updateUsageTimestamp(final CachedImage image) {
    final Context context = this.context;
    if (context == null) {
      return;
    }

    final long now = System.currentTimeMillis();
    final int type = image.getType();
    final CacheRule[] rules = getCacheRules();
    if (rules == null) {
      return;
    }

    // Rules are indexed by ordinal while the type here is a code; the two match for all three
    // types. An unknown type gets a 1 ms ttl, so almost any delay triggers a write. A negative ttl
    // such as PERMANENT's becomes 90/3 = 30 days.
    long ttl = type >= 0 && type < rules.length ? rules[type].ttl : 1L;
    if (ttl < 0) {
      ttl = ImageType.AVATAR.defaultTtl / 3; // TODO avoid this stuff worker
    }

    // The timestamp is written only when more than 2% of the ttl has passed since the last use.
    // For an avatar with 90 days that is about 1.8 days; for a permanent image with 30 days it is
    // 0.6 days. This limits provider writes for images shown often.
    final float timeSpend = (now - image.getUsageTimestamp()) / (float) ttl;
    if (timeSpend > WRITE_USAGE_TS_THRESHOLD) {
      image.setUsageTimestamp(now);
      final ContentValues cv = new ContentValues(2);
      cv.put("_id", image.getId());
      cv.put("usage_ts", now);
      context.getContentResolver().update(GartadorContentProvider.Helper.URI_CACHED_IMAGE, cv, null, null);
    }
  }

// ~ Inner classes

  /**
   * Image type.
   */
  public static enum ImageType {

    /** Permanent. */
    PERMANENT(0, -1),

    /** Avatar. */
    AVATAR(1, TimeUnit.DAYS.toMillis(90)), // 90 days

    /** Big photo. */
    BIG_PHOTO(2, TimeUnit.DAYS.toMillis(1)); // 1 day

    /**
     * Codes 0, 1 and 2 equal the ordinals, and both are used as keys for cache rules; a ttl of -1
     * marks a type that never expires.
     */
    private ImageType(final int code, final long defaultTtl) {
      this.code = code;
      this.defaultTtl = defaultTtl;
    }

    /** Code. */
    final int code;
    /** TTL. */
    final long defaultTtl;

    /**
     * @return the code
     */
    public int getCode() {
      return code;
    }

  }

  /**
   *  Cache rule data.
   */
  public static class CacheRule {
    /** Image type. */
    final ImageType imageType;
    /** TTL. */
    final long ttl;

    /**
     * Constructor.
     * @param type image type
     * @param ttl TTL in millis
     */
    public CacheRule(final ImageType type, final long ttl) {
      imageType = type;
      this.ttl = ttl;
    }
  }

}
