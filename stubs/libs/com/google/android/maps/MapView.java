/* Stand-in for the Google Maps v1 library's MapView (not served by any registry): only the members this app calls.
   No tiles: a plain background with the overlays drawn over it in a Mercator projection. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Map view: keeps centre, zoom, satellite flag and overlays. */
public class MapView extends ViewGroup {

  private static final int MIN_ZOOM = 1, MAX_ZOOM = 21, TILE = 256;

  private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
  private final MapController controller = new MapController(this);
  private int latE6, lonE6;
  private int zoom = MIN_ZOOM;
  /** Span waiting for zoomToSpan, or -1. */
  private int spanLatE6 = -1, spanLonE6 = -1;
  private boolean satellite;
  private ZoomControls zoomControls;
  private float downX, downY, lastX, lastY;
  private boolean dragging;

  private final Projection projection = new Projection() {
    @Override
    public Point toPixels(final GeoPoint in, final Point out) {
      final Point res = out != null ? out : new Point();
      final double ws = worldSize();
      res.x = (int) Math.round(worldX(in.getLongitudeE6(), ws) - worldX(lonE6, ws) + getWidth() / 2);
      res.y = (int) Math.round(worldY(in.getLatitudeE6(), ws) - worldY(latE6, ws) + getHeight() / 2);
      return res;
    }

    @Override
    public GeoPoint fromPixels(final int x, final int y) {
      final double ws = worldSize();
      final double wx = worldX(lonE6, ws) + x - getWidth() / 2, wy = worldY(latE6, ws) + y - getHeight() / 2;
      final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / ws))));
      return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round((wx / ws * 360 - 180) * 1e6));
    }
  };

  public MapView(final Context context, final AttributeSet attrs) { this(context, attrs, 0); }

  public MapView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    setClickable(true);
  }

  /**
   * The API key is ignored in this stub, while the library's MapView uses it to get map tiles.
   */
  public MapView(final Context context, final String apiKey) { this(context, null, 0); }

  private static double worldX(final int lonE6, final double ws) { return (lonE6 / 1e6 + 180) / 360 * ws; }

  private static double worldY(final int latE6, final double ws) {
    final double lat = Math.toRadians(Math.max(-85, Math.min(85, latE6 / 1e6)));
    return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * ws;
  }

  private double worldSize() { return (double) TILE * (1 << getZoomLevel()); }

  public MapController getController() { return controller; }

  public Projection getProjection() { return projection; }

  public List<Overlay> getOverlays() { return overlays; }

  public GeoPoint getMapCenter() { return new GeoPoint(latE6, lonE6); }

  public int getLatitudeSpan() {
    return Math.abs(projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6());
  }

  public int getLongitudeSpan() {
    return Math.abs(projection.fromPixels(getWidth(), 0).getLongitudeE6() - projection.fromPixels(0, 0).getLongitudeE6());
  }

  public int getZoomLevel() {
    if (spanLatE6 >= 0 && getWidth() > 0 && getHeight() > 0) {
      final double cos = Math.cos(Math.toRadians(latE6 / 1e6));
      final double fitX = getWidth() * 360e6 / (TILE * Math.max(spanLonE6, 1.0));
      final double fitY = getHeight() * 360e6 * cos / (TILE * Math.max(spanLatE6, 1.0));
      spanLatE6 = -1;
      zoom = clampZoom((int) Math.floor(Math.log(Math.min(fitX, fitY)) / Math.log(2)));
    }
    return zoom;
  }

  public boolean isSatellite() { return satellite; }

  public void setSatellite(final boolean on) {
    satellite = on;
    invalidate();
  }

  public void setBuiltInZoomControls(final boolean on) {
    if (on && zoomControls == null) {
      zoomControls = new ZoomControls(getContext());
      zoomControls.setOnZoomInClickListener(new OnClickListener() {
        @Override
        public void onClick(final View v) { controller.zoomIn(); }
      });
      zoomControls.setOnZoomOutClickListener(new OnClickListener() {
        @Override
        public void onClick(final View v) { controller.zoomOut(); }
      });
      addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    } else if (!on && zoomControls != null) {
      removeView(zoomControls);
      zoomControls = null;
    }
  }

  private static int clampZoom(final int z) { return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z)); }

  void setCenter(final GeoPoint p) {
    latE6 = p.getLatitudeE6();
    lonE6 = p.getLongitudeE6();
    invalidate();
  }

  int setZoom(final int level) {
    spanLatE6 = -1;
    zoom = clampZoom(level);
    invalidate();
    return zoom;
  }

  void zoomToSpan(final int latSpanE6, final int lonSpanE6) {
    spanLatE6 = Math.abs(latSpanE6);
    spanLonE6 = Math.abs(lonSpanE6);
    invalidate();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measureChildren(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    for (int i = getChildCount() - 1; i >= 0; i--) {
      final View child = getChildAt(i);
      final int w = child.getMeasuredWidth(), h = child.getMeasuredHeight(), x = (r - l - w) / 2;
      child.layout(x, b - t - h, x + w, b - t);
    }
  }

  @Override
  protected void dispatchDraw(final Canvas canvas) {
    // Satellite mode only changes this background colour in this stub, while the library's MapView
    // shows satellite imagery.
    canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(236, 232, 224));
    getZoomLevel();
    for (final Overlay o : overlays) { o.draw(canvas, this, true); }
    for (final Overlay o : overlays) { o.draw(canvas, this, false); }
    super.dispatchDraw(canvas);
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    for (int i = overlays.size() - 1; i >= 0; i--) {
      if (overlays.get(i).onTouchEvent(event, this)) { return true; }
    }
    final float x = event.getX(), y = event.getY();
    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      downX = x;
      downY = y;
      dragging = false;
      break;
    case MotionEvent.ACTION_MOVE:
      dragging |= Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
      if (dragging) {
        setCenter(projection.fromPixels((int) (getWidth() / 2 - x + lastX), (int) (getHeight() / 2 - y + lastY)));
      }
      break;
    case MotionEvent.ACTION_UP:
      if (!dragging) {
        final GeoPoint p = projection.fromPixels((int) x, (int) y);
        for (int i = overlays.size() - 1; i >= 0; i--) {
          if (overlays.get(i).onTap(p, this)) { break; }
        }
        invalidate();
      }
      break;
    default:
      break;
    }
    lastX = x;
    lastY = y;
    return true;
  }

}
