/* Stand-in for the app maker's own library class com.stanfy.images.ImagesManagerContext (not served by any registry): only the members this app calls. */
package com.stanfy.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.stanfy.images.model.CachedImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Joins an images manager, its DAO and downloader. */
public class ImagesManagerContext<T extends CachedImage> {

  /** Memory cache modes. */
  public enum MemCacheMode {
    /** No memory cache. */
    NONE,
    /** One cache shared by all contexts. */
    STATIC
  }

  private static final LruCache<String, Bitmap> STATIC_CACHE = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
    @Override
    protected int sizeOf(final String key, final Bitmap value) {
      return value.getByteCount();
    }
  };

  private static int executorsCount = 2;
  private static ExecutorService executor;
  private ImagesManager<T> imagesManager;
  private ImagesDAO<T> imagesDAO;
  private Downloader downloader;
  private MemCacheMode memCache = MemCacheMode.NONE;

  /** @param count number of loading threads, set before the first load */
  public static void configureExecutorsCount(final int count) {
    executorsCount = count;
  }

  private static synchronized ExecutorService getExecutor() {
    if (executor == null) {
      executor = Executors.newFixedThreadPool(executorsCount, new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable r) {
          final Thread t = new Thread(r, "images-loader");
          t.setDaemon(true);
          return t;
        }
      });
    }
    return executor;
  }

  public void setImagesManager(final ImagesManager<T> imagesManager) { this.imagesManager = imagesManager; }
  public void setImagesDAO(final ImagesDAO<T> imagesDAO) { this.imagesDAO = imagesDAO; }
  public void setDownloader(final Downloader downloader) { this.downloader = downloader; }
  public void setMemCache(final MemCacheMode mode) { this.memCache = mode; }

  /** Load an image into the holder; a null URL cancels the holder's pending load. */
  public void populate(final ImagesManager.ImageHolder holder, final String url) {
    final ImagesManager<T> manager = imagesManager;
    if (url == null || manager == null) {
      holder.currentUrl = null;
      return;
    }
    manager.populate(holder, url, imagesDAO, downloader, memCache == MemCacheMode.STATIC ? STATIC_CACHE : null, getExecutor());
  }

  /** Delete expired and less used cached images. */
  public void cleanup(final Context context) {
    final ImagesManager<T> manager = imagesManager;
    if (manager != null && imagesDAO != null) { manager.cleanup(context, imagesDAO); }
  }

  /** Release the manager, DAO and downloader. */
  public void flush() {
    imagesManager = null;
    imagesDAO = null;
    downloader = null;
  }

}
