/*
 * Base for map screens built on the Google Maps MapActivity, delegating shared lifecycle work to a
 * BaseActivityBehavior. onCreate creates the behavior first; initialize then sets the layout,
 * reads scale limits from the init pack, wires the custom MapView and a MapObjectsHelper for
 * overlays and the info panel, and either restores retained state or handles the intent. The
 * lifecycle and key callbacks are final and call the overridable hooks start, stop, keyDown,
 * restore and handleIntent. A retained Boolean records whether zoom was already set, and a
 * user-interaction flag decides whether zoom changes count as user zoom.
 */
package ru.gartador.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.Overlay;

import java.util.List;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.activity.map.MapObjectsHelper;
import ru.gartador.activity.map.MapView;
import ru.gartador.activity.map.RequestLocationOverlay;
import ru.gartador.utils.ActionBarSupport;
import ru.gartador.utils.GartadorAware;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.ImagesManagerContext;
import ru.gartador.utils.ImagesManagerContextProvider;
import ru.gartador.utils.LocationMethodsSupport;
import ru.gartador.utils.NotificationBarSupport;
import ru.gartador.widget.MapInfoView;

/**
 * Base class for map activities. Activities should extend this class to
 * implement handling actions on their own. By default activity displays a map, manages overlays
 * and tracks zoom changes.
 */
public abstract class BaseMapActivity extends MapActivity implements ActionBarActivity,
        NotificationBarActivity, ImagesManagerContextProvider, GartadorAware, MapView.OnZoomListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    public static final String EXTRA_LAT = "lat";

    public static final String EXTRA_LON = "lon";

    public static final boolean DEBUG = Constants.DEBUG_GUI;

    /**
     * Only the presence of this extra matters; its value is never read.
     */
    public static final String EXTRA_ALTERNATIVE_ICONS = "alternative_icons";

    public static final String TAG = "MapA";

    public static final int ZOOM_CENTER_THRESHOLD = 150;

    /**
     * Static and non-final: initialize overwrites both this and MAX from the init pack's
     * constants, so every map activity sees the last values written. MAX takes the map minimal
     * scale.
     */
    public static int SET_POSITION_ZOOM_LEVEL;

    public static int MAX;

    private BaseActivityBehavior behavior;

    private MapObjectsHelper helper;
    private MapView map;
    private int menuId;

    /**
     * Set by the first touch or key press and cleared when a new intent arrives; until then zoom
     * changes are treated as set by code and not reported as user zoom.
     */
    private boolean userInteraction;

    /**
     * @return true, if in current mode last selected route should be displayed
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Subclasses that use the API return a helper here; null means the behavior binds no API
     * helper in onStart/onStop.
     */
    protected ApiMethodsSupport<?> createApiMethodsSupport() {
        return null;
    }

    /**
     * Reads the behavior's field directly, so it is only meaningful after onCreate.
     */
    protected final ApiMethodsSupport<?> getApiMethodsSupport() {
        return behavior.apiMethodsSupport;
    }

    protected final LocationMethodsSupport getLocationSupport() {
        return behavior.getLocationMethodsSupport();
    }

    @Override
    public Gartador getGartador() {
        return (Gartador) getApplication();
    }

    /**
     * Gets a map.
     */
    protected MapView getMap() {
        return map;
    }

    /**
     * Gets helper object.
     */
    protected MapObjectsHelper getHelper() {
        return helper;
    }

    /**
     * @return id of menu or -1
     */
    protected int getMenuId() {
        return -1;
    }

    /**
     * Replaces all overlays on the map with the given one; null just clears the list.
     */
    protected void setOverlay(Overlay overlay) {
        final List<Overlay> overlays = map.getOverlays();
        overlays.clear();
        if (overlay != null) {
            overlays.add(overlay);
        }
    }

    /**
     * Initializes fields, sets views and so into initial state.
     */
    protected void initialize(Bundle icicle) {
        // setContentView also initializes the bars through the behavior, which is why onCreate
        // creates the behavior before calling initialize.
        setContentView(getLayout());
        SET_POSITION_ZOOM_LEVEL = getGartador().getInitPack().getConstants().getMapStandartScale();
        MAX = getGartador().getInitPack().getConstants().getMapMinimalScale();
        // The layout must contain the custom MapView with id map and a MapInfoView with id
        // map_info.
        map = (MapView) findViewById(R.id.map);
        map.setBuiltInZoomControls(true);
        map.setOnZoomListener(this);
        boolean hasAltIcons = getIntent().hasExtra(EXTRA_ALTERNATIVE_ICONS);
        // The zoom-set flag comes from the instance retained over a configuration change; on a
        // fresh start it is null, so resolveZoomSet gives false.
        helper = new MapObjectsHelper(this, behavior.getImagesContext(), map,
                (MapInfoView) findViewById(R.id.map_info),
                resolveZoomSet(getLastNonConfigurationInstance()), hasAltIcons);
        // Cached once here, so getMenuId overrides are consulted only at initialization.
        menuId = getMenuId();
        Object instance = getLastNonConfigurationInstance();
        // A retained instance means recreation after a configuration change, so earlier state is
        // restored instead of handling the intent again.
        if (instance != null) {
            if (BaseMapActivity.DEBUG) {
                Log.d(BaseMapActivity.TAG, "Restore state");
            }
            restore(instance);
        } else {
            handleIntent();
        }
    }

    /**
     * Override this method to restore activity to previous position.
     */
    protected void restore(Object obj) {
    }

    /**
     * Override this method to handle request to activity
     */
    protected void handleIntent() {
        // Default handling resets the map by hiding the info panel and removing the current
        // overlays; overrides that want this reset call super.
        helper.hideMapInfo();
        helper.destroyCurrentOverlays();
    }

    protected void destroyHelpers() {
        // Leaves the helper null, so getHelper returns null once the activity is destroyed.
        helper.destroy();
        helper = null;
    }

    protected void start() {
        helper.onStart();
    }

    protected void stop() {
        helper.onStop();
    }

    /**
     * Method to override processing key events
     * 
     * @param keyCode
     * @param event
     * @return true - if event consumed
     */
    protected boolean keyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Resolves whether zoom is already set from the retained configuration data.
     * 
     * @param obj
     * @return true - if zoom is already set
     */
    protected boolean resolveZoomSet(Object obj) {
        // Expects the Boolean produced by onRetainNonConfigurationInstance: a retained true gives
        // true, null gives false.
        return obj != null && ((Boolean) obj).booleanValue();
    }

    /**
     * @return root layout id for activity
     */
    protected abstract int getLayout();

    @Override
    public ActionBarSupport getActionBarSupport() {
        return behavior.getActionBarSupport();
    }

    @Override
    public NotificationBarSupport getNotificationBarSupport() {
        return behavior.getNotificationBarSupport();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only the zoom-set flag survives a configuration change; initialize passes it to
        // resolveZoomSet and restore.
        return helper.isZoomSet();
    }

    @Override
    public ImagesManagerContext getImagesContext() {
        return behavior.getImagesContext();
    }

    @Override
    public final void onUserInteraction() {
        super.onUserInteraction();
        userInteraction = true;
    }

    @Override
    public final void onZoomChanged(int zoomLevel) {
        // Zoom changes before any user interaction are taken as set by code and not forwarded.
        if (userInteraction) {
            helper.onUserZoom();
        }
    }

    @Override
    protected final void onCreate(Bundle icicle) {
        // The behavior must exist before initialize, because setContentView inside it calls
        // initGuiSupport; location support is always off for map activities.
        super.onCreate(icicle);
        behavior = new BaseActivityBehavior(this);
        behavior.onCreate(icicle, createApiMethodsSupport(), false);
        initialize(icicle);
    }

    @Override
    public final void onNewIntent(Intent newIntent) {
        // Reuses the running activity for a new request: icon mode follows the new extra, zoom is
        // marked unset and interaction reset so the new content can set its own zoom, and
        // setIntent comes before handleIntent so getIntent returns the new intent.
        helper.setAlternativeIcons(newIntent.hasExtra(EXTRA_ALTERNATIVE_ICONS));
        helper.setZoomSet(false);
        userInteraction = false;
        setIntent(newIntent);
        handleIntent();
    }

    @Override
    protected final void onStart() {
        // Super first, then behavior binding, then the helper hook; onStop runs the hook before
        // the behavior.
        super.onStart();
        behavior.onStart();
        start();
    }

    @Override
    protected final void onStop() {
        super.onStop();
        stop();
        behavior.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        behavior.onSaveInstanceState(outState);
    }

    @Override
    protected final void onDestroy() {
        // Helpers are destroyed before the behavior flushes the images context and releases the
        // bars.
        super.onDestroy();
        destroyHelpers();
        behavior.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        behavior.initGuiSupport();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        behavior.initGuiSupport();

    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        behavior.initGuiSupport();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Dispatch order: notification bar Back handling, then the subclass keyDown hook, then
        // default MapActivity handling; the first true result ends the chain.
        return behavior.onKeyDown(keyCode, event) ? true : keyDown(keyCode, event) ? true : super
                .onKeyDown(keyCode, event);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the id cached in initialize; -1 means no options menu.
        if (menuId != -1) {
            getMenuInflater().inflate(menuId, menu);
            return true;
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // These gesture callbacks return false, leaving the events unconsumed.
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Converts the tap from screen pixels to a GeoPoint through the map projection and passes
        // it to the first RequestLocationOverlay found, whose callback result says whether the tap
        // is consumed; without such an overlay or a map the tap is not consumed.
        boolean result = false;
        final MapView mapView = getMap();
        if (mapView != null) {
            final List<Overlay> overlays = mapView.getOverlays();
            for (Overlay overlay : overlays) {
                if (overlay instanceof RequestLocationOverlay) {
                    final GeoPoint gLoc = mapView.getProjection().fromPixels((int) event.getX(),
                            (int) event.getY());
                    result = ((RequestLocationOverlay) overlay).onTapCallback(gLoc);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Reports every double tap as handled.
        return true;
    }
}
