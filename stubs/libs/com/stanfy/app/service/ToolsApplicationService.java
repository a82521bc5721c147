/* Stand-in for the app maker's own library class com.stanfy.app.service.ToolsApplicationService (not served by any registry): only the members this app calls. */
package com.stanfy.app.service;

import android.app.IntentService;
import android.content.Intent;

import com.stanfy.images.ImagesManagerContext;

/** Intent service for application tools: handles {@link #ACTION_IMAGES_CLEANUP}. */
public abstract class ToolsApplicationService extends IntentService {

  /** Action: clean the images cache. */
  public static final String ACTION_IMAGES_CLEANUP = "com.stanfy.images.CLEANUP";

  public ToolsApplicationService() {
    super("ToolsApplicationService");
  }

  /** @return images context to clean up, flushed after use */
  protected abstract ImagesManagerContext<?> getImagesContext();

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (ACTION_IMAGES_CLEANUP.equals(intent.getAction())) {
      final ImagesManagerContext<?> context = getImagesContext();
      context.cleanup(this);
      context.flush();
    }
  }

}
