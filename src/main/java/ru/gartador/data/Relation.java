/*
 * Integer relation codes between users, with conversion to and from the strings "not_friend",
 * "friend", "inv_me" and "inv_by_me".
 */
package ru.gartador.data;

import android.text.TextUtils;

public final class Relation {

    public static final int NONE = 0;

    public static final int FRIEND = 1;

    public static final int INCOMING_REQUEST = 2;

    public static final int OUTGOING_REQUEST = 3;

    private Relation() {
    }

    /**
     * Returns null for any code other than the four constants, for example getStrValue(7).
     */
    public static String getStrValue(int relation) {
        String result = null;
        switch (relation) {
            case NONE:
                result = "not_friend";
                break;
            case FRIEND:
                result = "friend";
                break;
            case INCOMING_REQUEST:
                result = "inv_me";
                break;
            case OUTGOING_REQUEST:
                result = "inv_by_me";
                break;
            default:
        }
        return result;
    }

    /**
     * Matching ignores case, so "FRIEND" gives FRIEND; null or empty input counts as NONE, and any
     * other unknown string throws IllegalArgumentException rather than returning a default.
     */
    public static int parse(String relation) {
        int result;
        if (TextUtils.isEmpty(relation) || "not_friend".equalsIgnoreCase(relation)) {
            result = NONE;
        } else if ("friend".equalsIgnoreCase(relation)) {
            result = FRIEND;
        } else if ("inv_by_me".equalsIgnoreCase(relation)) {
            result = OUTGOING_REQUEST;
        } else if ("inv_me".equalsIgnoreCase(relation)) {
            result = INCOMING_REQUEST;
        } else {
            throw new IllegalArgumentException("Invalid relation: " + relation);
        }
        return result;
    }
}
