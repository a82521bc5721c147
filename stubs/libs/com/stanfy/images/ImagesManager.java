/* Stand-in for the app maker's own library class com.stanfy.images.ImagesManager (not served by any registry): only the members this app calls. */
package com.stanfy.images;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.stanfy.images.model.CachedImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;

/** Loads images into holders: memory cache, then the file cache recorded through {@link ImagesDAO}, then the {@link Downloader}. */
public class ImagesManager<T extends CachedImage> {

  private static final String TAG = "ImagesManager";
  private static final long MAX_CACHE_SIZE = 10 * 1024 * 1024;

  private final Resources resources;

  public ImagesManager(final Resources resources) {
    this.resources = resources;
  }

  protected Drawable getLoadingDrawable(final ImageHolder holder) {
    return holder.getLoadingImage();
  }

  public static File getImageFile(final Context context, final long id) {
    return new File(new File(context.getCacheDir(), "images"), String.valueOf(id));
  }

  void populate(final ImageHolder holder, final String url, final ImagesDAO<T> dao, final Downloader downloader,
      final LruCache<String, Bitmap> memCache, final Executor executor) {
    holder.currentUrl = url;
    final String key = url + '|' + holder.getRequiredWidth() + 'x' + holder.getRequiredHeight();
    final Bitmap cached = memCache != null ? memCache.get(key) : null;
    if (cached != null) {
      holder.setImage(new BitmapDrawable(resources, cached));
      return;
    }
    holder.setImage(getLoadingDrawable(holder));
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          if (!url.equals(holder.currentUrl)) { return; }
          final Bitmap bitmap = load(holder, url, dao, downloader);
          if (bitmap == null || !url.equals(holder.currentUrl)) { return; }
          if (memCache != null) { memCache.put(key, bitmap); }
          holder.post(new Runnable() {
            @Override
            public void run() {
              if (url.equals(holder.currentUrl)) { holder.setImage(new BitmapDrawable(resources, bitmap)); }
            }
          });
        } catch (final Exception e) {
          Log.w(TAG, "Cannot load image " + url, e);
        }
      }
    });
  }

  private Bitmap load(final ImageHolder holder, final String url, final ImagesDAO<T> dao, final Downloader downloader) throws IOException {
    final Context context = holder.context;
    if (context == null) { return null; }
    T image;
    synchronized (this) {
      image = dao.getCachedImage(url);
      if (image == null) { image = dao.createCachedImage(url); }
    }
    if (image == null) { return null; }
    final File file = getImageFile(context, image.getId());
    if (image.getTimestamp() == 0 || !file.exists()) {
      download(downloader, url, file);
      final long now = System.currentTimeMillis();
      image.setType(holder.getImageType());
      image.setTimestamp(now);
      image.setUsageTimestamp(now);
      dao.updateImage(image);
    } else {
      dao.updateUsageTimestamp(image);
    }
    return decode(file, holder.getRequiredWidth(), holder.getRequiredHeight());
  }

  private static void download(final Downloader downloader, final String url, final File file) throws IOException {
    file.getParentFile().mkdirs();
    final File tmp = File.createTempFile("img", ".tmp", file.getParentFile());
    final InputStream in = downloader.download(url);
    try {
      Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      in.close();
      downloader.finish(url);
    }
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Decode with the largest power-of-two sample that keeps the required size (-1: no limit). */
  private static Bitmap decode(final File file, final int width, final int height) throws IOException {
    final BitmapFactory.Options opts = new BitmapFactory.Options();
    if (width > 0 || height > 0) {
      opts.inJustDecodeBounds = true;
      decodeStream(file, opts);
      int sample = 1;
      while ((width <= 0 || opts.outWidth / (sample * 2) >= width) && (height <= 0 || opts.outHeight / (sample * 2) >= height)) {
        sample *= 2;
      }
      opts.inJustDecodeBounds = false;
      opts.inSampleSize = sample;
    }
    return decodeStream(file, opts);
  }

  private static Bitmap decodeStream(final File file, final BitmapFactory.Options opts) throws IOException {
    final InputStream in = new BufferedInputStream(new FileInputStream(file));
    try {
      return BitmapFactory.decodeStream(in, null, opts);
    } finally {
      in.close();
    }
  }

  /** Delete expired images, then the less used ones while the files take more than {@link #MAX_CACHE_SIZE}. */
  void cleanup(final Context context, final ImagesDAO<T> dao) {
    final long now = System.currentTimeMillis();
    Cursor c = dao.getOldImages(now);
    if (c != null) {
      try {
        while (c.moveToNext()) { getImageFile(context, c.getLong(c.getColumnIndexOrThrow("_id"))).delete(); }
      } finally {
        c.close();
      }
      dao.deleteOldImages(now);
    }
    long size = 0;
    final File[] files = new File(context.getCacheDir(), "images").listFiles();
    if (files != null) {
      for (final File f : files) { size += f.length(); }
    }
    c = size > MAX_CACHE_SIZE ? dao.getLessUsedImages() : null;
    if (c == null) { return; }
    try {
      while (size > MAX_CACHE_SIZE && c.moveToNext()) {
        final long id = c.getLong(c.getColumnIndexOrThrow("_id"));
        final File f = getImageFile(context, id);
        size -= f.length();
        f.delete();
        dao.deleteImage(id);
      }
    } finally {
      c.close();
    }
  }

  /** Receiver of a loaded image. */
  public abstract static class ImageHolder {

    volatile Context context;
    volatile String currentUrl;

    public ImageHolder(final Context context) {
      this.context = context;
    }

    /** @return drawable to show while loading, null for the manager's default */
    public Drawable getLoadingImage() { return null; }

    /** @param image image to show, called on the thread of {@link #post(Runnable)} */
    public abstract void setImage(Drawable image);

    /** @return required width in pixels, -1 for no limit */
    public int getRequiredWidth() { return -1; }

    /** @return required height in pixels, -1 for no limit */
    public int getRequiredHeight() { return -1; }

    /** @return image type recorded in the cache */
    public int getImageType() { return 0; }

    /** @param task task to run on the GUI thread */
    public void post(final Runnable task) {
      new Handler(Looper.getMainLooper()).post(task);
    }

    /** Stop receiving images. */
    public void destroy() {
      context = null;
      currentUrl = null;
    }

  }

}
