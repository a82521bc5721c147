/*
 * Ties the map activity, its MapView, an optional info panel and the location service together for
 * the map's overlays. The constructor reads the saved satellite mode from the content provider and
 * wires the mode button and touch listener. destroy writes the mode back, destroys the overlays
 * and drops every reference, after which isDestroyed returns true. Location support exists only
 * after one of the create…LocationOverlay methods has run; overlays register callbacks here, and
 * the set is re-registered in onStart after binding and removed in onStop before unbinding, so the
 * two are meant to bracket each other. The class also builds avatar marker drawables, computes the
 * combined bounds of all overlays to choose zoom and center, and posts map and panel changes to
 * the UI thread.
 */
package ru.gartador.activity.map;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.gartador.R;
import ru.gartador.activity.BaseMapActivity;
import ru.gartador.activity.MapActivity;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.AbstractMapObject;
import ru.gartador.service.LocationUpdateCallback;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.Destroyable;
import ru.gartador.utils.ImagesManagerContext;
import ru.gartador.utils.LocationMethodsSupport;
import ru.gartador.widget.MapInfoView;

/**
 * Helper for map objects.
 */
public class MapObjectsHelper implements Destroyable, View.OnTouchListener {

    public static final String COLUMN_MAP_MODE = "map_mode";

    /**
     * This is the index of the mode column in the cursor read by the constructor; the value 1
     * means satellite.
     */
    public static final int MAP_MODE = 0;

    /** For logging. */
    static final String TAG = "MapA";
    /** Debugging. */
    static final boolean DEBUG = MapActivity.DEBUG;
    /** Predefined empty state. */
    public static final int[] EMPTY_STATE_SET = new int[0];
    /**
     * These state sets are shared by buildMarkerBg and by overlays that call setState on markers:
     * focused chooses the framed marker, and the empty set chooses the plain one.
     */
    public static final int[] SELECTED_STATE_SET = new int[] {
        android.R.attr.state_focused,
    };

    /**
     * Holds the pointer count of the latest touch event on the map and is updated by onTouch.
     */
    private int lastTouchPointersCount;

    private static Drawable buildMarkerBg(Drawable normal, Drawable selected, int offset) {
        // The selection drawable is the lower layer and is inset by offset on every side, with the
        // normal background drawn over it.
        LayerDrawable selectionMarker = new LayerDrawable(new Drawable[] {selected, normal});
        selectionMarker.setLayerInset(0, offset, offset, offset, offset);
        final StateListDrawable stateDrawable = new StateListDrawable();
        // The selected entry is added first because StateListDrawable uses the first entry that
        // matches, and the empty set matches any state.
        stateDrawable.addState(SELECTED_STATE_SET, selectionMarker);
        stateDrawable.addState(EMPTY_STATE_SET, normal);
        return stateDrawable;
    }

    /** Location callbacks. */
    private final Set<LocationUpdateCallback> callbackSet = new HashSet<LocationUpdateCallback>();
    /** Location support. */
    private LocationMethodsSupport locationMethodsSupport;

    /** Map view. */
    private MapView map;
    /** Map info. */
    private MapInfoView mapInfo;
    /** Owner. */
    private Activity owner;
    /** Images context. */
    ImagesManagerContext imagesContext;
    /** Map mode button. */
    private Button button;
    /** Alternative icons flag. */
    private boolean alternativeIcons;

    /** Last zoom level (-1 if not set). */
    private int spanZoomLevel = -1;
    /** Zoom set. */
    private boolean zoomSet;

    /**
     * This works only until destroy, which clears map.
     */
    Context getContext() {
        return map.getContext();
    }

    int getLastTouchPointersCount() {
        return lastTouchPointersCount;
    }

    /**
     * Constructor.
     * @param c context context
     * @param map map view
     * @param mapInfo map info (optional)
     * @param mapReady is previous map ready
     * @param alternativeIcons use alternative icons
     */
    public MapObjectsHelper(final Activity c, final ImagesManagerContext imagesContext, final MapView map,
            final MapInfoView mapInfo, final boolean mapReady, final boolean alternativeIcons) {
        this.alternativeIcons = alternativeIcons;
        // With a ready map the zoom is kept; setInitialPosition and onLocationChanged change the
        // zoom only while zoomSet is false.
        this.zoomSet = mapReady;
        this.imagesContext = imagesContext;
        this.map = map;
        // onTouch only records the pointer count and returns false, so the map still handles every
        // touch.
        map.setOnTouchListener(this);
        this.mapInfo = mapInfo;
        owner = c;
        if (mapInfo != null) {
            mapInfo.setImagesManagerContext(imagesContext);
        }
        resolveDrawables();
        ContentResolver r = getContext().getContentResolver();
        Cursor cursor = r.query(GartadorContentProvider.Helper.URI_MAP_MODE, null, null, null, null);
        // If there is no cursor or no row, the map's current satellite setting is left as it is.
        if (cursor != null && cursor.moveToFirst()) {
            int mode = cursor.getInt(MapObjectsHelper.MAP_MODE);
            map.setSatellite(mode == 1);
        }
        if (cursor != null) {
            cursor.close();
        }

        // The mode button is optional, and the click listener is attached only when the layout has
        // one.
        button = (Button) c.findViewById(R.id.map_mode_button);

        if (button != null) {
            // Background level 1 marks satellite and 0 marks the plain map, the same levels that
            // toggleView sets.
            button.getBackground().setLevel(map.isSatellite() ? 1 : 0);

            button.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                toggleView();

                }
            });
        }
    }

    /** Set the span zoom level.
     * @param spanZoomLevel zoom level
     */
    public void setSpanZoomLevel(final int spanZoomLevel) {
        // onTap reads this value; -1 means no span zoom is known and makes a second tap use the
        // default zoom.
        this.spanZoomLevel = spanZoomLevel;
    }

    /** Drawables. */
    private Drawable selectionDrawable;
    /**
     * These are pixel insets from display metrics: the first four place the avatar layer inside
     * the marker background, and the last one insets the selection layer.
     */
    private int offsetLeft;
    private int offsetRight;
    private int offsetTop;
    private int offsetBottom;
    private int offsetSelection;

    /** Resolve drawables. */
    private void resolveDrawables() {
        final MapView view = map;
        final Resources res = view.getContext().getResources();
        selectionDrawable = res.getDrawable(R.drawable.bg_map_item_selection);
        final DisplayMetrics metrics = res.getDisplayMetrics();
        offsetLeft = AppUtils.pixelsOffset(metrics, 3);
        offsetRight = AppUtils.pixelsOffset(metrics, 3);
        offsetTop = AppUtils.pixelsOffset(metrics, 2);
        offsetBottom = AppUtils.pixelsOffset(metrics, 8);
        offsetSelection = AppUtils.pixelsOffset(metrics, -2);
    }

    /**
     * The avatar is rendered into a bitmap the size of the background minus the avatar insets,
     * reusing the bitmap of result when one is given. For example, a 40×50 background with insets
     * 3, 3, 2 and 8 gives a 34×40 bitmap.
     */
    private BitmapDrawable drawAvatarForeground(final BitmapDrawable result, final Drawable avatarImage, final Drawable background) {

        final int w = background.getIntrinsicWidth() - offsetLeft - offsetRight;
        final int h = background.getIntrinsicHeight() - offsetTop - offsetBottom;

        final Bitmap bmp = result != null ? result.getBitmap() : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Clearing to transparent stops a reused bitmap from keeping the previous avatar's pixels.
        bmp.eraseColor(0x00000000);
        final Canvas c = new Canvas(bmp);

        // The avatar is scaled to fill the whole bitmap.
        avatarImage.setBounds(0, 0, w, h);
        avatarImage.draw(c);

        return result == null ? new BitmapDrawable(bmp) : result;
    }

    /**
     * Create an image for a map object type using avatar as forground.
     * @param avatarImage avatar (little image)
     * @param type object type
     * @param result layerDrawable to rewrite (redraw optimization)
     * @return cached drawable
     */
    LayerDrawable wrapMapAvatar(final Drawable avatarImage, final int type, final LayerDrawable result) {
        final Drawable selectionDrawable = this.selectionDrawable;

        // Returns null while the owner is finishing or after destroy has cleared the owner or
        // selectionDrawable.
        if (owner == null || owner.isFinishing() || selectionDrawable == null) {
            return null;
        }

        LayerDrawable res = null;
        BitmapDrawable drawable = null;
        Drawable bg = null;

        // A two-layer result is treated as a previous output of this method: its background and
        // bitmap are reused, and only the avatar is redrawn into the existing bitmap.
        if (result != null && result.getNumberOfLayers() == 2) {
            /* skip everything - redraw only images drawable */
            res = result;
            bg = result.getDrawable(0);
            drawable = (BitmapDrawable) result.getDrawable(1);
        } else {
            final int resId;

            // Type 0 gets the blue background, type 1 red, and any other value green.
            switch (type) {
            case 0:
                resId = R.drawable.bg_map_item_blue;
                break;
            case 1:
                resId = R.drawable.bg_map_item_red;
                break;
            default:
                resId = R.drawable.bg_map_item_green;
            }

            if (resId == 0) {
                return null;
            }
            Drawable bgSrc = map.getContext().getResources().getDrawable(resId);
            bg = buildMarkerBg(bgSrc, selectionDrawable, offsetSelection);
        }

        drawable = drawAvatarForeground(drawable, avatarImage, bg);

        if (res == null) {
            /* build the drawable */

            res = new LayerDrawable(new Drawable[] {
                    bg, drawable
            });
        }

        // The inset is applied on every call, including when a layer drawable is reused.
        res.setLayerInset(1, offsetLeft, offsetTop, offsetRight, offsetBottom);

        return res;
    }

    /**
     * Post to GUI thread.
     * @param r runnable
     */
    void postToGUI(final Runnable r) {
        final Activity owner = this.owner;
        // After destroy, owner is null and the runnable is dropped without running.
        if (owner != null) {
            owner.runOnUiThread(r);
        }
    }

    /**
     * Invalidate item.
     * @param item item
     */
    void invalidateItem(final MapOverlayItem item) {
        final MapView mapView = this.map;
        if (mapView != null) {
            // The whole map is redrawn, not just the item; postInvalidate may be called from any
            // thread.
            mapView.postInvalidate();
        }
    }

    /**
     * Provide an overlay item.
     * @param overlay owner overlay
     * @param mo map object
     * @return overlay item
     */
    MapOverlayItem provideItem(final MapObjectsOverlay overlay, final AbstractMapObject mo) {
        final MapOverlayItem res = new MapOverlayItem(this, overlay);
        res.setMapObject(mo);
        return res;
    }

    /**
     * Update overlay.
     * @param item map item
     */
    void updateCurrentMapInfo(final MapOverlayItem item) {
        if (mapInfo != null) {
            // The work runs on the UI thread and reads mapInfo again there, because destroy may
            // have cleared it in the meantime.
            owner.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final MapInfoView mapInfo = MapObjectsHelper.this.mapInfo;
                    if (mapInfo == null) {
                        return;
                    }
                    // A null item hides the panel.
                    if (item == null) {
                        mapInfo.hide();
                    } else {
                        AbstractMapObject mo = item.getModel();
                        if (mo != null) {
                            // The panel is refreshed only when it already shows an object with the
                            // same id whose class is the same as, or a superclass of, the new
                            // object's class; any other object leaves it untouched.
                            AbstractMapObject prev = mapInfo.getModel();
                            // Update only if new and old match
                            if (prev != null && prev.getId() == mo.getId()) {
                                if (prev.getClass().isAssignableFrom(mo.getClass())) { // class of object is the same
                                    mapInfo.setMapObject(mo);
                                }
                            }
                        }
                    }

                }});
        }
    }

    /** Handle tap gesture with an item.
     * @param item item tapped
     * @return true if event is consumed
     * */
    boolean onTap(final MapOverlayItem item) {
        // Without a panel the tap is not consumed.
        if (mapInfo == null) {
            return false;
        }

        if (item == null) {
            mapInfo.hide();
        } else {
            // A tap on the object the visible panel already shows zooms to that object; any other
            // tap only shows the object in the panel.
            if (mapInfo.isVisible() && mapInfo.getModel().equals(item.getModel())) {
                MapObjectsOverlay itemOwner = item.getOverlay();
                // If the item's overlay has a different item in focus, the tap is left unconsumed.
                if (itemOwner != null && item != itemOwner.getFocus()) {
                    return false;
                }
                Rect limits = recalculateBounds();
                final MapController controller = map.getController();
                GeoPoint p = item.getPoint();
                // The bounds rect holds latitude in x and longitude in y, as onLocationChanged
                // also reads it.
                GeoPoint limitsCenter = new GeoPoint(limits.centerX(), limits.centerY());
                int defaultZoom = BaseMapActivity.SET_POSITION_ZOOM_LEVEL;
                int zoomLevel = spanZoomLevel;
                int mapZoom = map.getZoomLevel();
                // With no span zoom known, the map goes to the default zoom centered on the item.
                if (zoomLevel == -1) {
                    /* Set normal zoom and center */
                    if (mapZoom != defaultZoom) {
                        controller.setZoom(defaultZoom);
                    }
                    controller.setCenter(p);
                    return true;
                }
                if (zoomLevel < defaultZoom) {
                    // Repeated taps switch between two views: if the current zoom is above the
                    // span level and at most the default, the map goes to the span level centered
                    // on the bounds; otherwise it goes to the default zoom centered on the item.
                    // For example, with span level 10, a tap at zoom 10 goes to the default.
                    controller.setZoom(mapZoom <= defaultZoom && mapZoom > zoomLevel ? zoomLevel : defaultZoom);
                    controller.setCenter(mapZoom > defaultZoom || mapZoom <= zoomLevel ? p : limitsCenter);
                } else if (zoomLevel >= BaseMapActivity.MAX) {
                    // With a span level at or above MAX, taps switch between level−2 at the bounds
                    // center and the full level on the item. For example, with level 20, a tap at
                    // zoom 19 goes to 18, and a tap at zoom 18 goes to 20.
                    controller.setZoom(mapZoom <= zoomLevel && mapZoom > zoomLevel - 2 ? zoomLevel - 2 : zoomLevel);
                    controller.setCenter(mapZoom > zoomLevel || mapZoom <= zoomLevel - 2 ? p : limitsCenter);
                } else {
                    // Taps switch between level+1 on the item and the span level at the bounds
                    // center. For example, with level 12, a tap at zoom 13 goes to 12, and a tap
                    // at zoom 12 goes to 13.
                    controller.setZoom(mapZoom <= zoomLevel + 1 && mapZoom > zoomLevel ? zoomLevel : zoomLevel + 1);
                    controller.setCenter(mapZoom > zoomLevel + 1 || mapZoom <= zoomLevel ? p : limitsCenter);
                }

                return true;
            }
            final AbstractMapObject mo = item.getModel();
            // A different object, or a hidden panel, just shows the tapped object in the panel.
            mapInfo.setMapObject(mo);
        }
        return true;
    }

    /**
     * Register location callback.
     * @param callback callback to register
     */
    void registerLocationCallback(final LocationUpdateCallback callback) {
        // This needs locationMethodsSupport, which the overlay factories create before building an
        // overlay. The set keeps the callback so onStart can register it again after rebinding.
        locationMethodsSupport.registerCallback(callback);
        callbackSet.add(callback);
    }

    /**
     * Remove callback.
     * @param callback callback to remove
     */
    void removeLocationCallback(final LocationUpdateCallback callback) {
        locationMethodsSupport.removeCallback(callback);
        callbackSet.remove(callback);
    }

    /**
     * Set initial position.
     * @param p point
     */
    void setInitialPosition(final GeoPoint p) {
        if (owner != null) {
            // On the UI thread this animates to the point; the default zoom is set only once,
            // while zoomSet is still false.
            owner.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final MapView map = MapObjectsHelper.this.map;
                    if (map == null || map.getController() == null) {
                        return;
                    }
                    map.getController().animateTo(p);
                    if (!zoomSet) {
                        map.getController().setZoom(BaseMapActivity.SET_POSITION_ZOOM_LEVEL);
                        zoomSet = true;
                    }
                }});
        }

    }

    /**
     * Save point as result.
     * @param p point
     */
    void savePointAsResult(final GeoPoint p) {
        if (owner != null && p != null) {
            // The result code is RESULT_CANCELED, but the intent carries the point as lat and lon
            // in microdegrees.
            owner.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("lat", p.getLatitudeE6())
                    .putExtra("lon", p.getLongitudeE6()));
        }
    }

    /** Clear the selection. */
    public void deselectItems() {
        final List<Overlay> overlays = map.getOverlays();
        // With fewer than two overlays the method returns early, even if the only overlay is a
        // MapObjectsOverlay.
        if (overlays.size() < 2) {
            return;
        }
        for (final Overlay o : overlays) {
            if (o instanceof MapObjectsOverlay) {
                ((MapObjectsOverlay) o).setFocus(null);
            }
        }
    }

    /**
     * Grows rect1 so it also contains rect2; when rect1 starts inverted, as in recalculateBounds,
     * the first call copies every edge of rect2.
     */
    private static void extendBounds(final Rect rect1, final Rect rect2) {
        if (rect1.left > rect2.left) {
            rect1.left = rect2.left;
        }
        if (rect1.top > rect2.top) {
            rect1.top = rect2.top;
        }
        if (rect1.right < rect2.right) {
            rect1.right = rect2.right;
        }
        if (rect1.bottom < rect2.bottom) {
            rect1.bottom = rect2.bottom;
        }
    }

    /** Location changed: set correct zoom level. */
    void onLocationChanged() {
        // The automatic fit runs once, and only while zoomSet is false and the map has at least
        // two overlays.
        if (!zoomSet && map.getOverlays().size() >= 2) {
            Rect bounds = recalculateBounds();
            final MapController c = map.getController();
            final int width = bounds.width();

            if (DEBUG) {
                Log.d(TAG, "New zoom: " + bounds.width());
            }

            // A narrow span uses the default zoom instead of zoomToSpan and records it as the span
            // level.
            if (width < 400) {
                if (DEBUG) {
                    Log.d(TAG, "Change zoom level");
                }

                c.setZoom(BaseMapActivity.SET_POSITION_ZOOM_LEVEL);
                spanZoomLevel = BaseMapActivity.SET_POSITION_ZOOM_LEVEL;
            } else {
                // zoomToSpan takes the latitude span and then the longitude span, so it is given
                // width and then height of the bounds.
                c.zoomToSpan(width, bounds.height());
                // The zoom chosen by zoomToSpan is read in a posted runnable, after the map has
                // applied it.
                map.post(new Runnable() {
                    @Override
                    public void run() {
                        spanZoomLevel = map.getZoomLevel();
                    }
                });
            }
            c.animateTo(new GeoPoint(bounds.centerX(), bounds.centerY()));
            // Setting the flag here keeps later location changes from fitting the map again.
            this.zoomSet = true;
        } else if (DEBUG) {
            Log.d(TAG, "Zoom is set or single layer: ignore onLocationChanged()");
        }
    }

    private Rect recalculateBounds() {
        // The rect starts inverted so that the first point or rect sets every edge; with no points
        // at all it stays inverted.
        final Rect rect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

        final List<Overlay> overlays = map.getOverlays();

        for (final Overlay overlay : overlays) {
            Rect b;

            if (overlay instanceof MapObjectsOverlay) {
                final MapObjectsOverlay mo = (MapObjectsOverlay) overlay;
                b = mo.getBounds();
                // An overlay without bounds contributes only its center point.
                if (b == null) {
                    MapObjectsOverlay.extendsBounds(rect, mo.getCenter());
                } else {
                    extendBounds(rect, b);
                }
            } else if (overlay instanceof BaseMyLocationOverlay) {
                final GeoPoint p = ((BaseMyLocationOverlay) overlay).getLastSetPoint();
                MapObjectsOverlay.extendsBounds(rect, p);
            }
        }
        return rect;
    }

    /**
     * Resolve map object image icon.
     * @param o map object
     * @return url
     */
    String resolveMapObjectUrl(final AbstractMapObject o) {
        return alternativeIcons ? o.getMapIconAlternativeUrl() : o.getMapIconUrl();
    }

    /** Create map objects overlay.
     * @param items items
     * @return overlay
     */
    public MapObjectsOverlay createOverlay(ArrayList<? extends AbstractMapObject> items) {
        return new MapObjectsOverlay(items, this);
    }

    private void ensureLocationSupport() {
        // Created once, lazily; both location overlay factories call this so that
        // registerLocationCallback has a target.
        if (locationMethodsSupport == null) {
            locationMethodsSupport = new LocationMethodsSupport(owner);
        }
    }

    /** Create user location overlay.
     * @param state state
     * @return overlay
     */
    public MyLocationOverlay createMyLocationOverlay(final Object state) {
        ensureLocationSupport();
        return new MyLocationOverlay(getContext(), map, this);
    }

    /**
     * Create request location overlay.
     * @param state state
     * @return overlay
     */
    public RequestLocationOverlay createRequestLocationOverlay(final Object state) {
        ensureLocationSupport();
        // Only an OverlayState is restored; any other object, including null, gives the overlay a
        // fresh state.
        return new RequestLocationOverlay(this, (state instanceof BaseMyLocationOverlay.OverlayState
                ? (BaseMyLocationOverlay.OverlayState) state : null));
    }

    public boolean isZoomSet() {
        return zoomSet;
    }

    public void onUserZoom() {
        // After any user zoom, setInitialPosition and onLocationChanged stop changing the zoom.
        zoomSet = true;
        if (DEBUG) {
            Log.d(TAG, "User zoom");
        }
    }

    public void hideMapInfo() {
        if (mapInfo != null) {
            mapInfo.hide();
        }
    }

    /** Destroy overlays. */
    public void destroyCurrentOverlays() {
        final List<Overlay> overlays = map.getOverlays();
        if (overlays != null && !overlays.isEmpty()) {
            // Every Destroyable overlay is destroyed, but each one stays in the map's overlay
            // list.
            for (final Overlay o : overlays) {
                if (o instanceof Destroyable) {
                    ((Destroyable) o).destroy();
                }
            }
        }
    }

    public void setAlternativeIcons(boolean alternativeIcons) {
        this.alternativeIcons = alternativeIcons;
    }

    public void setZoomSet(boolean mapReady) {
        this.zoomSet = mapReady;
    }

    public void onStart() {
        if (locationMethodsSupport != null) {
            // Fine updates are locked after binding and before the stored callbacks are registered
            // again.
            locationMethodsSupport.bind();
            locationMethodsSupport.lockFineUpdates();
            // Add callback again (after the bind)
            for (LocationUpdateCallback callback : callbackSet) {
                locationMethodsSupport.registerCallback(callback);
            }
        }
    }

    public void onStop() {
        if (locationMethodsSupport != null) {
            // Remove callbacks (before the unlock/unbind)
            for (LocationUpdateCallback callback : callbackSet) {
                locationMethodsSupport.removeCallback(callback);
            }
            // Callbacks are removed first, then fine updates are unlocked before unbinding, the
            // reverse of onStart.
            locationMethodsSupport.unlockFineUpdates();
            locationMethodsSupport.unbind();
        }

    }

    /**
     * destroy sets this flag, and overlays check it before starting or applying a user query.
     */
    private boolean isDestroyed;

    public boolean isDestroyed() {
        return isDestroyed;
    }

    /** Destroy method. */
    @Override
    public void destroy() {
        // The flag is set first so overlays destroyed below, and any query results still pending,
        // see the helper as destroyed.
        isDestroyed = true;
        ContentValues values = new ContentValues();
        // The satellite flag is stored as a boolean; the constructor reads it back with getInt and
        // compares it with 1.
        values.put("map_mode", map.isSatellite());
        getContext().getContentResolver().update(GartadorContentProvider.Helper.URI_MAP_MODE, values, null, null);
        destroyCurrentOverlays();
        selectionDrawable = null;
        imagesContext = null;
        map.setTag(null);
        if (mapInfo != null) {
            mapInfo.setTag(null);
            mapInfo.setImagesManagerContext(null);
        }
        locationMethodsSupport = null;
        map = null;
        mapInfo = null;
        owner = null;
        // Once locationMethodsSupport is cleared, onStart and onStop do nothing, and the cleared
        // set leaves no callbacks to register again.
        callbackSet.clear();
    }

    /**
     * Flips satellite mode and keeps the button background level in step with it.
     */
    public void toggleView() {
        if (!map.isSatellite()) {
            map.setSatellite(true);
            button.getBackground().setLevel(1);
        } else {
            map.setSatellite(false);
            button.getBackground().setLevel(0);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        lastTouchPointersCount = event.getPointerCount();
        // Returning false lets the map process the event as usual.
        return false;
    }

}
