package ru.gartador.data;

import android.content.Context;

/**
 * Common base of person and place profiles: address and distance to the user.
 */
public abstract class ProfileData extends AbstractMapObject {
    private static final long serialVersionUID = -1297385620573149812L;

    protected String address;
    protected float distance;

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(final float distance) {
        this.distance = distance;
    }

    /** @return distance and time text shown under the profile title */
    public abstract String getDistanceAndTimeString(Context context);
}
