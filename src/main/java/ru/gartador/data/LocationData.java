/*
 * Holds a point's coordinates and the address parts found for it, plus the nearest subway station
 * and its distance. getFullStreet delegates to Format.addressStreet, and toString prints the
 * coordinates and the four address parts.
 */
package ru.gartador.data;

import java.io.Serializable;

import ru.gartador.utils.Format;

/**
 * Address found for a point.
 */
public class LocationData implements Serializable {
    private static final long serialVersionUID = 7410373592641458216L;

    /**
     * The coordinates are primitive doubles, so a built object always has them and there is no
     * unset state.
     */
    private double lat;
    private double lon;
    private String country;
    private String city;
    private String street;
    private String building;
    private String subway;
    /** Distance to the subway station, metres. */
    private int subwayMDist;

    /**
     * Takes boxed Doubles and unboxes them into the primitive fields, so passing null for either
     * one throws a NullPointerException.
     */
    public LocationData(final Double lat, final Double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(final double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(final double lon) {
        this.lon = lon;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(final String street) {
        this.street = street;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(final String building) {
        this.building = building;
    }

    /** @return street with the building, as {@link Format#addressStreet(LocationData)} joins them */
    public String getFullStreet() {
        return Format.addressStreet(this);
    }

    public void setSubway(final String subway) {
        this.subway = subway;
    }

    public void setSubwayMDist(final int subwayMDist) {
        this.subwayMDist = subwayMDist;
    }

    @Override
    public String toString() {
        // The subway and its distance are left out, and unset address parts print as "null", so
        // before any setter runs this gives location{55.7,37.6 null/null/null/null}.
        return "location{" + lat + "," + lon + " " + country + "/" + city + "/" + street + "/" + building + "}";
    }
}
