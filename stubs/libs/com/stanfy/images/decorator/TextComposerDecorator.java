/* Stand-in for the app maker's own library class com.stanfy.images.decorator.TextComposerDecorator (not served by any registry): only the members this app calls. */
package com.stanfy.images.decorator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Draws a text on a background drawable in the top right corner of the image. */
public class TextComposerDecorator implements ImageDecorator {

  private final Drawable background;
  private final int padding;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private String text;

  public TextComposerDecorator(final Drawable background, final int padding) {
    this.background = background;
    this.padding = padding;
    paint.setColor(Color.BLACK);
  }

  public void setText(final String text) { this.text = text; }
  public void setTextSize(final int size) { paint.setTextSize(size); }
  public void setTextTypeface(final Typeface typeface) { paint.setTypeface(typeface); }
  public void setTextColor(final int color) { paint.setColor(color); }

  @Override
  public Bitmap decorateBitmap(final Bitmap bitmap) {
    final String text = this.text;
    if (text == null) { return bitmap; }
    final Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    final Canvas canvas = new Canvas(result);
    final Rect bounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), bounds);
    final int w = bounds.width() + 2 * padding, h = bounds.height() + 2 * padding;
    final int right = result.getWidth();
    if (background != null) {
      background.setBounds(right - w, 0, right, h);
      background.draw(canvas);
    }
    canvas.drawText(text, right - w + padding - bounds.left, padding - bounds.top, paint);
    return result;
  }

}
