/*
 * Base for objects drawn on a map, holding latitude, longitude and a hidden flag on top of the id
 * from UniqueObject, plus abstract hooks each subclass fills with its title, icons, type code and
 * profile Intent. A GeoPoint is derived from the stored doubles lazily, and either coordinate
 * setter also makes the object visible.
 */
package ru.gartador.data;

import android.content.Context;
import android.content.Intent;

import com.google.android.maps.GeoPoint;

import ru.gartador.utils.AppUtils;

public abstract class AbstractMapObject extends UniqueObject {
    private static final long serialVersionUID = -4757682089126674004L;

    public static final int TYPE_MALE = 0;
    public static final int TYPE_FEMALE = 1;
    public static final int TYPE_PLACE = 2;
    public static final int TYPE_COUPON = 3;
    public static final int TYPE_EVENT = 4;

    private double lat = 0d;
    private double lon = 0d;
    /**
     * Objects start hidden until setLatLon or setGeopoint runs; only setHidden can hide them
     * again.
     */
    private boolean hidden = true;

    // cached processed data
    private transient volatile boolean coordsDirty = true;
    /**
     * After Java deserialization both transient fields come back as false and null, so getGeopoint
     * relies on its null check, not on coordsDirty, to trigger the rebuild.
     */
    private transient GeoPoint geopoint = null;

    public AbstractMapObject() {
    }

    public AbstractMapObject(final long id) {
        super();
        this.id = id;
    }

    public abstract String getMapTitle();
    public abstract String getMapIconUrl();
    public abstract String getMapAvatarUrl();
    public abstract int getMapType();
    public abstract String getMapDescription();
    public abstract Intent profileIntent(Context context);
    
    public String getMapIconAlternativeUrl() {
        return getMapIconUrl();
    }

//--------------------------------------------------------------------------------  getters + setters
    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Rebuilds the point from lat and lon only when the coordinates changed since the last build
     * or no point is cached. It is synchronized with both setters, so it never builds a point from
     * half-updated coordinates.
     */
    public synchronized GeoPoint getGeopoint() {
        if (coordsDirty || geopoint == null) {
            geopoint = AppUtils.toGeoPoint(lat, lon);
            coordsDirty = false;
        }
        return geopoint;
    }

    public synchronized void setLatLon(final double lat, final double lon) {
        this.coordsDirty = true;
        this.lat = lat;
        this.lon = lon;
        this.hidden = false;
    }

    public synchronized void setGeopoint(final GeoPoint gp) {
        this.geopoint = gp;
        // Converts microdegrees back to degrees: a latitudeE6 of 55750000 becomes 55.75. The given
        // point itself is cached, so the next get does no rebuild.
        this.lat = gp.getLatitudeE6() / 1E6;
        this.lon = gp.getLongitudeE6() / 1E6;
        this.coordsDirty = false;
        this.hidden = false;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Copies the hidden flag, and copies coordinates only when visible, because setGeopoint would
     * unhide the target.
     */
    public <T extends AbstractMapObject> void copyValueTo(final T target) {
        super.copyValueTo(target);
        target.setHidden(hidden);
        if (!hidden) {
            target.setGeopoint(getGeopoint());
        }
    }

    @Override
    public int hashCode() {
        // Objects are equal either by id or by coordinates and hidden flag, so no field can take
        // part in the hash without splitting equal objects.
        return 31;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof AbstractMapObject)) {
                return false;
            }
            AbstractMapObject obj = (AbstractMapObject) o;
            // Objects with the same id are equal unless that id is Long.MIN_VALUE. Otherwise the
            // hidden flag and the bitwise coordinates decide, so objects with ids 5 and 7 that are
            // both hidden at 0,0 are equal.
            if (id == Long.MIN_VALUE || id != obj.id) {
                return (hidden == obj.hidden
                    && Double.doubleToLongBits(lat) == Double.doubleToLongBits(obj.lat)
                    && Double.doubleToLongBits(lon) == Double.doubleToLongBits(obj.lon));
            }
        }
        return true;
    }
}
