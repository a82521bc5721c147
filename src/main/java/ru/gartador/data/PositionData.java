/*
 * Serializable record of a device position: coordinates, precision, nearest country, city and
 * exact address, an auth flag, a position type and the place id available for check-in. The nested
 * Contract maps it to and from a database row: fromCursor fills an existing object from a Cursor
 * read by column index, and toContentValues writes the same fields by column name. Callers pass in
 * the target object, so one instance can be reused across rows.
 */
package ru.gartador.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import ru.gartador.utils.Format;

public class PositionData implements Serializable{

    private static final long serialVersionUID = 4945760671360952424L;
    boolean auth;
    double latitude;
    double longitude;
    String nearestExactly;
    String nearestCountry;
    String nearestCity;
    /**
     * Starts at -1 so a freshly built position cannot be used for check-in until a real place id
     * is set.
     */
    long checkinPlaceId = -1;
    float precision;
    int posTypeCode;
    String posTypeName;

    /**
     * Only positive ids count; both the default -1 and zero give false.
     */
    public boolean canCheckin(){
        return checkinPlaceId > 0;
    }
    
    @Override
    public String toString() {
        // Builds a log-style line; unset string fields print as "null", so an object whose nearest
        // names were never filled shows "address = <null, null>".
        String coords = Format.coordinates(latitude,longitude);
        
        String address = getNearestCountry()+", "+getNearestCity();
        String exactlyAddress = getNearestExactly();
        
        String result = "address = <"+address+">, exactly = <"+exactlyAddress+">, coords = <"+coords+">";
        
        return result;
        
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getCheckinPlaceId() {
        return checkinPlaceId;
    }
    
    public void setCheckinPlaceId(long checkinPlaceId) {
        this.checkinPlaceId = checkinPlaceId;
    }

    public float getPrecision() {
        return precision;
    }

    public void setPrecision(float precision) {
        this.precision = precision;
    }

    public String getNearestExactly() {
        return nearestExactly;
    }

    public void setNearestExactly(String nearestExactly) {
        this.nearestExactly = nearestExactly;
    }

    public String getNearestCountry() {
        return nearestCountry;
    }

    public void setNearestCountry(String nearestCountry) {
        this.nearestCountry = nearestCountry;
    }

    public String getNearestCity() {
        return nearestCity;
    }

    public void setNearestCity(String nearestCity) {
        this.nearestCity = nearestCity;
    }

    public int getPosTypeCode() {
        return posTypeCode;
    }

    public void setPosTypeCode(int posTypeCode) {
        this.posTypeCode = posTypeCode;
    }

    public String getPosTypeName() {
        return posTypeName;
    }

    public void setPosTypeName(String posTypeName) {
        this.posTypeName = posTypeName;
    }

    /**
     * Column contract for storing positions; not instantiable. Each index constant is the position
     * of its column name in COLUMNS, so a query projecting COLUMNS yields cursor columns in the
     * order fromCursor expects.
     */
    public static final class Contract {

        private Contract() {
        }

        // CS:IGNORE MagicNumber FOR NEXT 12 LINES
        public static final int AUTH = 0;

        public static final int LAT = 1;
        
        public static final int LON = 2;
        
        public static final int CHECKIN_PLACE_ID = 3;

        public static final int PRECISION = 4;

        public static final int NEAREST_EXACTLY = 5;

        public static final int NEAREST_COUNTRY = 6;

        public static final int NEAREST_CITY = 7;

        public static final int POS_TYPE_CODE = 8;

        public static final int POS_TYPE_NAME = 9;

        public static final String COLUMN_AUTH = "auth";

        public static final String COLUMN_LAT = "lat";
        
        public static final String COLUMN_LON = "lon";

        public static final String COLUMN_CHECKIN_PLACE_ID = "checkin_place_id";

        public static final String COLUMN_PRECISION = "prec";

        public static final String COLUMN_NEAREST_EXACTLY = "nexactly";

        public static final String COLUMN_NEAREST_COUNTRY = "ncountry";

        public static final String COLUMN_NEAREST_CITY = "ncity";

        public static final String COLUMN_POS_TYPE_CODE = "pos_type_code";
        
        public static final String COLUMN_POS_TYPE_NAME = "pos_type+name";
        
        // CS:IGNORE ArrayTypeStyle FOR NEXT 10 LINES
        public static final String[] COLUMNS = new String[] {
            COLUMN_AUTH, //0
            COLUMN_LAT, //1
            COLUMN_LON, //2
            COLUMN_CHECKIN_PLACE_ID, //3
            COLUMN_PRECISION, //4
            COLUMN_NEAREST_EXACTLY, //5
            COLUMN_NEAREST_COUNTRY, //6
            COLUMN_NEAREST_CITY, //7 
            COLUMN_POS_TYPE_CODE, //8
            COLUMN_POS_TYPE_NAME //9
        };

        /**
         * Reads by fixed index rather than by name, so the cursor must have been queried with
         * COLUMNS as its projection; any other column order fills the wrong fields. Overwrites
         * every field of data and returns the same object.
         */
        public static PositionData fromCursor(Cursor c, PositionData data) {

            // Auth is stored as an integer; only the value 1 reads back as true, and any other
            // stored value gives false.
            data.auth = c.getInt(0) == 1;
            data.checkinPlaceId = c.getLong(3);
            data.latitude = c.getDouble(1);
            data.longitude = c.getDouble(2);
            data.nearestCity = c.getString(7);
            data.nearestCountry = c.getString(6);
            data.nearestExactly = c.getString(5);
            data.posTypeCode = c.getInt(8);
            data.posTypeName = c.getString(9);
            data.precision = c.getFloat(4);
            
            return data;

        }

        /**
         * Puts each field under its column name, so the order of these calls does not matter;
         * returns the ContentValues passed in so it can be reused or chained.
         */
        public static ContentValues toContentValues(PositionData data, ContentValues cv) {

            // Stored as 1 or 0 to match the integer comparison in fromCursor.
            cv.put(COLUMN_AUTH, data.auth ? 1 : 0);
            cv.put(COLUMN_CHECKIN_PLACE_ID, data.checkinPlaceId);
            cv.put(COLUMN_LAT, data.latitude);
            cv.put(COLUMN_LON, data.longitude);
            cv.put(COLUMN_NEAREST_CITY, data.nearestCity);
            cv.put(COLUMN_NEAREST_COUNTRY, data.nearestCountry);
            cv.put(COLUMN_NEAREST_EXACTLY, data.nearestExactly);
            cv.put(COLUMN_POS_TYPE_CODE, data.posTypeCode);
            cv.put(COLUMN_POS_TYPE_NAME, data.posTypeName);
            cv.put(COLUMN_PRECISION, data.precision);
            
            return cv;
        }
    }
}
