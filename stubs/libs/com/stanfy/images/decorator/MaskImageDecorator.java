/* Stand-in for the app maker's own library class com.stanfy.images.decorator.MaskImageDecorator (not served by any registry): only the members this app calls. */
package com.stanfy.images.decorator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/** Rounds the image corners. */
public class MaskImageDecorator implements ImageDecorator {

  private final int radius;

  public MaskImageDecorator(final int radius) {
    this.radius = radius;
  }

  @Override
  public Bitmap decorateBitmap(final Bitmap bitmap) {
    final Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(result);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, 0, 0, paint);
    return result;
  }

}
