/*
 * Extends the Maps view in two ways. It reports zoom level changes, checking after each draw, and
 * it sends touches to a gesture detector before the map sees them. The listener and detector must
 * be set up before use; the hosting context serves as both the gesture and double-tap listener.
 */
package ru.gartador.activity.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * My map view.
 */
public class MapView extends com.google.android.maps.MapView {

  /** Initial zoom level. */
  private int oldZoomLevel = -1;

  /** Context. */
  private Context context;

  /** Gesture detector. */
  private GestureDetector gestureDetector;

  private OnZoomListener onZoomListener;

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init();
  }

  public MapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    init();
  }

  public MapView(Context context, String apiKey) {
    super(context, apiKey);
    this.context = context;
    init();
  }

  private void init() {
    // The context must implement both OnGestureListener and OnDoubleTapListener, or these casts
    // throw ClassCastException.
    gestureDetector = new GestureDetector(context, (GestureDetector.OnGestureListener) context);
    gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) context);
  }

  public void setOnZoomListener(OnZoomListener onZoomListener) {
    this.onZoomListener = onZoomListener;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    // Zoom changes are detected on draw, so the listener gets one call per changed level, after
    // that frame is drawn.
    final int zoomLevel = getZoomLevel();
    if (oldZoomLevel == zoomLevel) { return; }
    oldZoomLevel = zoomLevel;

    if (onZoomListener != null) {
      onZoomListener.onZoomChanged(zoomLevel);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // When the detector consumes an event, the map gets no pan or zoom from it.
    return gestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
  }

  public static interface OnZoomListener {
    void onZoomChanged(int level);
  }

}
