/*
 * Integer codes for the kinds of object a link can point to, with conversions to and from the
 * API's lowercase string names.
 */
package ru.gartador.data;

public final class TargetType {

    public static final int PERSON = 1;

    public static final int PLACE = 2;

    public static final int URL = 3;

    public static final int TASK = 4;

    public static final int COUPON = 5;

    public static final int BADGE = 6;

    public static final int RANK = 7;

    public static final int DASHBOARD = 8;

    public static final int ACTIVE_TASKS = 9;
    
    public static final int ACTIVE_COUPONS = 10;
    
    public static final int PHOTO = 11; 
    
    private TargetType() {
    }
    
    /**
     * Returns null for any code outside 1 to 11, for example getApiValue(0).
     */
    public static String getApiValue(int type) {
        String result = null;
        switch (type) {
        case PERSON:
            result = "person";
            break;
        case PLACE:
            result = "place";
            break;
        case URL:
            result = "url";
            break;
        case TASK:
            result = "task";
            break;
        case COUPON:
            result = "coupon";
            break;
        case BADGE:
            result = "badge";
            break;
        case RANK:
            result = "rank";
            break;
        case DASHBOARD:
            result = "dashboard";
            break;
        case ACTIVE_TASKS:
            result = "tasks";
            break;
        case ACTIVE_COUPONS:
            result = "coupons";
            break;
        case PHOTO:
            result = "photo";
            break;
        }
        return result;
    }
    
    /**
     * Matching is exact and case-sensitive, so "Place" is not recognised. Both "person" and "user"
     * give PERSON, while getApiValue(PERSON) gives "person", so "user" does not survive a round
     * trip. A null or unknown string returns 0, which matches none of the constants.
     */
    public static int parse(String objectType) {
        int result = 0;
        if ("person".equals(objectType) || "user".equals(objectType)) {
            result = PERSON;
        } else if ("place".equals(objectType)) {
            result = PLACE;
        } else if ("url".equals(objectType)) {
            result = URL;
        } else if ("task".equals(objectType)) {
            result = TASK;
        } else if ("coupon".equals(objectType)) {
            result = COUPON;
        } else if ("badge".equals(objectType)) {
            result = BADGE;
        } else if ("rank".equals(objectType)) {
            result = RANK;
        } else if ("dashboard".equals(objectType)) {
            result = DASHBOARD;
        } else if ("tasks".equals(objectType)) {
            result = ACTIVE_TASKS;
        } else if ("coupons".equals(objectType)) {
            result = ACTIVE_COUPONS;
        } else if ("photo".equals(objectType)) {
            result = PHOTO;
        }
        return result;
    }
}
