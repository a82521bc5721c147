/*
 * Draws the current user's marker on the map at the latest known location and keeps an
 * OverlayState that can be handed to a new overlay. The constructor registers a location callback
 * with MapObjectsHelper and starts an asynchronous query for the user's profile row. Location
 * fixes pass through handleIncomingLocation into onLocation, which records the point, recenters
 * the map in live mode, saves the point as the activity result and moves the item's model. When
 * the query finishes, onQueryComplete builds the marker item from the last cursor row and replays
 * the stored point. After destroy unregisters the callback and clears helper, onLocation,
 * userRequest and onQueryComplete do nothing.
 */
package ru.gartador.activity.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.stanfy.content.NotifyingAsyncQueryHandler;

import ru.gartador.R;
import ru.gartador.activity.MapActivity;
import ru.gartador.data.PersonData;
import ru.gartador.service.LocationUpdateCallback;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.Destroyable;

/**
 * The base class that shows user position on the map.
 */
public abstract class BaseMyLocationOverlay extends Overlay implements Destroyable,
        NotifyingAsyncQueryHandler.AsyncQueryListener {

    /** Source columns. */
    private static final String[] PROJECTION = {
            "img_44", "gender", "first_name", "last_name", "full_name", "img",
            "address", "id"
    };

    /** Image link 44. */
    private static final int MAP_IMG = 0;
    /** Gender column. */
    private static final int GENDER = 1;
    /** First name column. */
    private static final int FIRST_NAME = 2;
    /** Last name column. */
    private static final int LAST_NAME = 3;
    /** Full name column. */
    private static final int FULL_NAME = 4;
    /** Image column. */
    private static final int IMG = 5;
    /** Address column. */
    private static final int ADDRESS = 6;
    /** ID column. */
    private static final int ID = 7;

    /** Debug. */
    private static final boolean DEBUG = MapActivity.DEBUG;
    /** For logging. */
    private static final String TAG = "MapA";
    /** Point buffer. */
    private Point pointBuffer = new Point();

    /** Overlay helper. */
    MapObjectsHelper helper;
    /** State. */
    final OverlayState state;

    /**
     * Constructor.
     * @param helper map objects helper
     * @param state state to restore
     */
    BaseMyLocationOverlay(MapObjectsHelper helper, final OverlayState state) {
        this.helper = helper;
        // A null state means there is nothing to restore; a fresh OverlayState starts with no
        // points, no item and both flags false.
        if (state == null) {
            this.state = new OverlayState();
        } else {
            this.state = state;
        }
        // The callback is registered before the query starts, so a fix that arrives while the
        // query runs is kept in lastSetPoint and later replayed by onQueryComplete.
        helper.registerLocationCallback(locationCallback);
        userRequest();
    }

    /** Create and start new user request. */
    private void userRequest() {
        // The field is read once into a local so that the null check and the use see the same
        // reference even if destroy clears the field in between.
        final MapObjectsHelper mapHelper = helper;

        if (mapHelper == null || mapHelper.isDestroyed()) {
            return;
        }

        final Context context = mapHelper.getContext();

        if (DEBUG) {
            Log.d(TAG, "User request");
        }

        // This object is passed as the listener, so the rows come back in onQueryComplete.
        AppUtils.askForUserUrl(context, this, PROJECTION);
    }

    /** Handle location update. */
    protected void handleIncomingLocation(final Location l) {
        // lastReceivedPoint is updated even after destroy, whereas onLocation stores the same
        // point as lastSetPoint only while the helper exists.
        final GeoPoint geo = AppUtils.toGeoPoint(l.getLatitude(), l.getLongitude());
        state.lastReceivedPoint = geo;
        onLocation(geo);
    }

    /** Handle location update. */
    protected final void onLocation(final GeoPoint geo) {
        final MapObjectsHelper helper = this.helper;
        if (helper != null) {
            if (DEBUG) {
                Log.d(TAG, "New location " + geo + " / " + state.lastReceivedPoint);
            }

            final boolean liveMode = state.liveMode;

            // In live mode the map follows every fix; otherwise the point is recorded without
            // moving the map.
            if (liveMode) {
                helper.setInitialPosition(geo);
            }

            state.lastSetPoint = geo;
            final MapOverlayItem item = state.item;
            // Each accepted point overwrites the owner's activity result, so the most recent point
            // is what the caller receives.
            helper.savePointAsResult(geo);

            // Until the user query completes there is no item, so the point waits in lastSetPoint
            // and is applied when the item is built.
            if (item != null) {
                item.getModel().setGeopoint(geo);
                helper.invalidateItem(item);
            }
        }
    }

    /** Callback for location updating. */
    private final LocationUpdateCallback locationCallback = new LocationUpdateCallback.Stub() {

        @Override
        public void updateLocation(final Location location) throws RemoteException {
            handleIncomingLocation(location);
        }

        @Override
        public void updateAddress() throws RemoteException {
            // An address change reruns the user query, so the marker's person data, including the
            // address, is rebuilt from fresh rows.
            userRequest();
        }
    };

    @Override
    public void destroy() {
        if (DEBUG) {
            Log.d(TAG, "Destroy my location overlay");
        }

        final MapObjectsHelper helper = this.helper;
        // Clearing helper makes a second destroy a no-op and turns off later location and query
        // handling.
        if (helper != null) {
            helper.removeLocationCallback(locationCallback);
            this.helper = null;
        }
    }

    /**
     * Nothing is drawn until both the user item and a set point exist. The canvas is translated to
     * the projected pixel, drawn on, and translated back, so later overlays see the original
     * matrix.
     */
    public void draw(final Canvas canvas, final com.google.android.maps.MapView mapView, final boolean shadow) {
        final MapOverlayItem item = state.item;
        if (item == null) {
            if (DEBUG) {
                Log.w(TAG, "Cannot draw me");
            }
            return;
        }

        final GeoPoint gPoint = state.lastSetPoint;
        if (item == null || gPoint == null) {
            return;
        }

        Drawable marker = item.getMarker(0);
        if (marker != null) {
            // The selected flag picks the focused state set; otherwise the empty set is used,
            // which selects the plain look.
            marker.setState(state.selected ? MapObjectsHelper.SELECTED_STATE_SET : MapObjectsHelper.EMPTY_STATE_SET);

            final Projection projection = mapView.getProjection();
            // The same Point is reused on every draw to avoid allocating one per frame.
            final Point point = pointBuffer;
            projection.toPixels(gPoint, point);
            canvas.translate(point.x, point.y);
            marker.draw(canvas);
            canvas.translate(-point.x, -point.y);
        }
    }

    /**
     * Save the state and return immediate instance.
     * @return saved state
     */
    public OverlayState retrieveState() {
        // The item was built with this helper, so it is not carried over; a restored overlay
        // rebuilds it when its own user query completes.
        state.item = null; // do not save this
        return state;
    }

    /** Set live mode.
     * @param value value
     */
    protected void setLiveMode(final boolean value) {
        state.liveMode = value;
    }

    /** Set selected.
     * @param value value
     */
    protected void setSelected(final boolean value) {
        if (DEBUG) {
            Log.d(TAG, "Set selected " + value);
        }
        state.selected = value;
    }

    public GeoPoint getLastSetPoint() {
        return state.lastSetPoint;
    }

    /**
     * Build an object from cursor.
     * @param c cursor
     * @return person data or null if the helper is gone
     */
    private PersonData buildPersonData(final Cursor c) {
        // This returns null if destroy has run, so callers must accept a null model.
        final MapObjectsHelper helper = this.helper;
        if (helper == null) {
            return null;
        }
        final PersonData res = new PersonData();
        // These indexes follow the order of the columns in PROJECTION.
        res.setImglink44(c.getString(MAP_IMG));
        res.setGender(c.getInt(GENDER));
        res.setFirstName(c.getString(FIRST_NAME));
        res.setLastName(c.getString(LAST_NAME));
        res.setFullName(c.getString(FULL_NAME));
        res.setImglink(c.getString(IMG));
        res.setAddress(c.getString(ADDRESS));
        res.setId(c.getLong(ID));
        // The stored full name is replaced by the thats_you string formatted with the original
        // full name.
        final String fullName = helper.getContext().getString(R.string.thats_you, res.getFullName());
        res.setFullName(fullName);
        return res;
    }

    @Override
    public void onQueryComplete(int token, final Object cookie, Cursor cursor) {
        // A null cursor returns at once; there is nothing to close.
        if (cursor == null) {
            return;
        }

        try {
            final MapObjectsHelper helper = this.helper;
            if (helper == null || helper.isDestroyed()) {
                return;
            }

            // Only the last row is used; an empty cursor leaves state.item unset, so draw keeps
            // drawing nothing.
            if (!cursor.moveToLast()) {
                return;
            }

            if (DEBUG) {
                Log.d(TAG, "Got the user");
            }
            final MapOverlayItem item = new MapOverlayItem(helper);
            item.setMapObject(buildPersonData(cursor));
            state.item = item;

            // A point that arrived before the item existed is replayed so the new item starts at
            // that position.
            GeoPoint gp = state.lastSetPoint;
            if (gp != null) {
                onLocation(gp);
            }
            // The info panel is refreshed only if it already shows an object with the same id.
            helper.updateCurrentMapInfo(item);
        } finally {
            // The cursor is closed on every path after the null check, including the early returns
            // above.
            cursor.close();
        }
    }

    @Override
    public void onDeleteComplete(int token, Object cookie, int result) {
        // noop
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
        // noop
    }

    @Override
    public void onUpdateComplete(int token, Object cookie, int result) {
        // noop
    }

    /** Overlay state. */
    public static class OverlayState {
        /** Item. */
        MapOverlayItem item;
        /** Last point. */
        GeoPoint lastReceivedPoint;
        /** Last set. */
        GeoPoint lastSetPoint;
        /** Flag: manual location. */
        volatile boolean manualLocation = false;
        /** Flag: live mode. */
        volatile boolean liveMode = false;
        /** Selected. */
        volatile boolean selected;

        /**
         * The constructor is package-private, so code outside the package gets states only from
         * retrieveState.
         */
        OverlayState() {
        }
    }

}
