/*
 * Static helpers that turn app data into display strings: coordinates, distances, relative and
 * absolute dates, plural forms, photo list captions, joined lists, MD5 hex digests and a
 * reflective dump of an object's getters. Most text comes from string resources looked up through
 * a Context the caller passes in. timeAgo picks a resource row and hands it to getPlural, and the
 * caption and date helpers go through dayMonth. The map-object and GeoPoint coordinates overloads
 * both end in the Context-taking lat/lon variant. The date formatters are static instances shared
 * by every call.
 */
package ru.gartador.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import ru.gartador.R;
import ru.gartador.data.AbstractMapObject;
import ru.gartador.data.LocationData;
import ru.gartador.data.PersonData;
import ru.gartador.data.PhotoData;
import ru.gartador.data.PlaceForPhoto;

/**
 * Tools for formatting data
 * 
 * 
 */
public final class Format {
    /**
     * No instances; every member is static.
     */
    private Format() {
    }

    /**
     * getPlural compares a resource array's length with this to choose the two-form English rule;
     * any other length gets the three-form Russian rule.
     */
    public static final int EN_PLURAL_COUNT = 2;
    public static final int RU_PLURAL_COUNT = 3;

    public static final String UPLOAD_FORMAT = "  %d/%d KB";

    /**
     * distance() shows any distance of more than this many kilometres as this cap only.
     */
    public static final int MAX_DISTANCE_KM = 100;

    private static final Pattern P_NON_DIGIT = Pattern.compile("[^0-9]");

    /**
     * Rows are minutes, hours and days; the three columns are the plural forms getPlural chooses
     * between.
     */
    private static final int[][] TIME_AGO = {
            { R.string.time_ago_minute, R.string.time_ago_minutes1,
                    R.string.time_ago_minutes2 },
            { R.string.time_ago_hour, R.string.time_ago_hours1,
                    R.string.time_ago_hours2 },
            { R.string.time_ago_day, R.string.time_ago_day1,
                    R.string.time_ago_day2 }, };
    /**
     * Number-free text per unit, used by timeAgo when the count is below 2.
     */
    private static final int TIME_AGO_EMPTY[] = { R.string.time_ago_minute_empty,
            R.string.time_ago_hour_empty, R.string.time_ago_day_empty };

    /**
     * Seconds per minute, minutes per hour, hours per day; so DAY_SECONDS is 86400 and
     * HOUR_SECONDS is 3600.
     */
    private static final int TIME_AGO_DIVIDERS[] = { 60, 60, 24 };

    private static final long DAY_SECONDS = TIME_AGO_DIVIDERS[2]
            * TIME_AGO_DIVIDERS[1] * TIME_AGO_DIVIDERS[0];
    private static final long HOUR_SECONDS = TIME_AGO_DIVIDERS[1]
            * TIME_AGO_DIVIDERS[0];
    /**
     * 3,024,000 seconds; at this age timeAgo switches from relative text to a calendar date.
     */
    private static final long FIVE_WEEKS = 5l * 7l * 24l * 3600l;

    /**
     * Four or more M letters print the full month name in the default locale.
     */
    private static final SimpleDateFormat TIME_AGO_DF = new SimpleDateFormat(
            "dd MMMMMMMM");
    private static final SimpleDateFormat TIME_AGO_DF_YEAR = new SimpleDateFormat(
            "dd MMMMMMMM yyyy");
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm");

    private static final SimpleDateFormat TIME_DAY_MONTH = new SimpleDateFormat(
            "dd MMMMMMMM HH:mm");
    private static final SimpleDateFormat TIME_DAY_MONTH_YEAR = new SimpleDateFormat(
            "dd MMMMMMMM yyyy HH:mm");
    private static final SimpleDateFormat TIME_DAY_MONTH_NO_TIME = new SimpleDateFormat(
            "dd MMMMMMMM");
    private static final SimpleDateFormat TIME_DAY_MONTH_YEAR_NO_TIME = new SimpleDateFormat(
            "dd MMMMMMMM yyyy");

    /**
     * Converts a coordinate in millionths of a degree to decimal-degree text without
     * floating-point rounding. Casting to long before Math.abs keeps Integer.MIN_VALUE from
     * staying negative.
     */
    public static String floatCoord(final int coord) {
        String sign = coord < 0 ? "-" : "";
        String s = String.valueOf(Math.abs((long) coord));
        // For 55755814 it gives "55.755814". Shorter values are zero-padded, so 12345 gives
        // "0.012345".
        while (s.length() < 7) {
            s = "0" + s;
        }
        // Six digits always go after the point; padding to seven guarantees at least one digit
        // before it.
        int k = s.length() - 6;
        String after = s.substring(k);
        String before = s.substring(0, k);
        return sign + before + "." + after;
    }

    /**
     * Builds localized text for a distance in metres, or an empty string when resources are null
     * or the distance truncates to 0. For 2500 km is 2 and m is 500, giving the km-plus-metres
     * form; 150000 gives 150 km, which is over the cap, so the cap is shown.
     */
    public static String distance(Context context, final float distance) {
        String str = "";
        Resources res = context.getResources();
        if (res != null && (int) distance != 0) {
            int km = (int) (distance / 1000f);
            int m = (int) (distance - (km * 1000));
            if (km > MAX_DISTANCE_KM) {
                str = res.getString(R.string.distance_big, MAX_DISTANCE_KM);
            } else if (km >= 10) {
                str = res.getString(R.string.distance_km, km);
            } else if (km >= 1) {
                str = res.getString(R.string.distance_km_m, km, m);
            } else { // m
                // 10 m or less, such as 8, shows the "near" text instead of a number.
                if (m > 10) {
                    str = res.getString(R.string.distance_m, m);
                } else {
                    str = res.getString(R.string.distance_near);
                }
            }
        }
        return str;
    }

    public static String dayMonth(Date date, Date now) {
        return dayMonth(date, now, true);
    }

    @SuppressWarnings("deprecation")
    public static String dayMonth(Date date, Date now, boolean useTime) {
        String str;
        boolean yearEqual = date.getYear() == now.getYear();
        if (yearEqual && date.getDate() == now.getDate()
                && date.getMonth() == now.getMonth()) {// today
            str = TIME.format(date);
        } else {
            SimpleDateFormat f = useTime ? TIME_DAY_MONTH_YEAR
                    : TIME_DAY_MONTH_YEAR_NO_TIME;
            if (yearEqual) { // this year
                f = useTime ? TIME_DAY_MONTH : TIME_DAY_MONTH_NO_TIME;
            }
            str = f.format(date);
        }

        return str;
    }

    @SuppressWarnings("deprecation")
    public static String timeAgo(Context context, final long milliseconds) {
        String str = null;
        if (milliseconds != 0) {
            long seconds = (System.currentTimeMillis() - milliseconds) / 1000;
            if (seconds >= FIVE_WEEKS) {
                Date ago = new Date(milliseconds);
                SimpleDateFormat df = ago.getYear() < (new Date()).getYear() ? TIME_AGO_DF_YEAR
                        : TIME_AGO_DF; // not this year
                str = df.format(ago);
            } else {
                long count;
                int agoType;
                // The largest unit with a nonzero count wins: 5400 s gives 0 days and 1 hour;
                // 200000 s gives 2 days.
                long days = seconds / DAY_SECONDS;
                if (days == 0) {
                    long hours = seconds / HOUR_SECONDS;
                    if (hours == 0) {
                        count = seconds / TIME_AGO_DIVIDERS[0];
                        agoType = 0;
                    } else {
                        count = hours;
                        agoType = 1;
                    }
                } else {
                    count = days;
                    agoType = 2;
                }
                if (agoType < 0) {
                    agoType = 0;
                    count = 0;
                }

                // Counts of 0 or 1 use the unit's number-free string, and a future timestamp gives
                // a negative count that also lands here. From 2 up the plural form is chosen and
                // the count formatted into it, so 7200 s uses the second hour form with 2.
                str = (count < 2) ? context
                        .getString(TIME_AGO_EMPTY[agoType]) :
                        context.getString(
                                getPlural(count, TIME_AGO[agoType]),
                                count);

            }
        }
        return str;
    }

    /**
     * English rule: index 0 only for 1. Russian rule: 1, 21, 101 give 0; 2 to 4 and 22 to 24 give
     * 1; 0, 5 to 20 and 25 give 2, since 11 to 14 are caught by the hundreds test.
     */
    public static int getPlural(long count, int[] values) {
        int k = 0;
        if (values.length == EN_PLURAL_COUNT) {
            k = count == 1 ? 0 : 1;
        } else {
            // RU
            if (count % 10 == 1 && count % 100 != 11) {
                k = 0;
            } else if (count % 10 >= 2 && count % 10 <= 4
                    && (count % 100 < 10 || count % 100 >= 20)) {
                k = 1;
            } else {
                k = 2;
            }
        }
        return values[k];
    }

    // GUI
    public static String photoTitle(Context ctx, PhotoData photo) {
        // Null or empty titles fall back to the "no title" resource.
        String title = photo.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = ctx.getString(R.string.notitle);
        }
        return title;
    }

    /**
     * The author's full name, or empty without an author, goes into the caption resource; the
     * trailing space separates it from the next caption part.
     */
    public static String photoAuthor(Context ctx, PhotoData photo) {
        return ctx.getString(R.string.photo_list_author,
                photo.getAuthor() != null ? photo.getAuthor().getFullName()
                        : "") + " ";
    }

    public static String photoPlace(Context ctx, PlaceForPhoto place) {
        return ctx.getString(R.string.photo_list_place,
                place.getTitle() != null ? place.getTitle() : "")
                + " ";
    }

    /**
     * Formatted relative to the current moment and without time of day.
     */
    public static String addedDate(Context ctx, Date added) {
        return ctx.getString(R.string.photo_list_added,
                Format.dayMonth(added, new Date(), false))
                + " ";
    }

    /**
     * Zero and negative counts both show the "no comments" text.
     */
    public static String commentsCount(Context ctx, int count) {
        String comments;
        if (count > 0) {
            comments = ctx.getString(R.string.photo_list_comments, count);
        } else { // no comments
            comments = ctx.getString(R.string.nocomments);
        }
        return comments;
    }

    /**
     * Compared with the added date, not now, so the year is dropped only when both dates share it.
     */
    public static String createDate(Context ctx, Date create, Date added) {
        return ctx.getString(R.string.create_date,
                Format.dayMonth(create, added, false));
    }

    public static String updateDate(Context ctx, Date update, Date added) {
        return ctx.getString(R.string.update_date,
                Format.dayMonth(update, added, false));
    }

    public static String guiName(PersonData p) {
        return p.getFullName();
    }

    /**
     * Upper-cases the first character only; null or empty input gives null.
     */
    public static String commentText(String text) {
        String str = null;
        if (!TextUtils.isEmpty(text)) {
            StringBuilder sb = new StringBuilder(text);
            sb.setCharAt(0, String.valueOf(sb.charAt(0)).toUpperCase()
                    .charAt(0));
            str = sb.toString();
        }
        return str;
    }

    /**
     * Two lowercase hex digits per byte, high nibble first: 0x3F gives "3f", 0x0A gives "0a". The
     * do-while body runs exactly twice, the second time on the low nibble.
     */
    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String coordinates(Context ctx, AbstractMapObject obj) {
        String str = null;
        if (obj != null) {
            Double lat;
            Double lon;
            // Both values are read under the object's monitor, so a writer synchronizing on the
            // same object cannot change one between the two reads.
            synchronized (obj) {
                lat = obj.getLat();
                lon = obj.getLon();
            }
            str = coordinates(ctx, lat, lon);
        }
        return str;
    }

    public static String coordinates(Context ctx, GeoPoint point) {
        String str = null;
        if (point != null) {
            Double lat;
            Double lon;
            synchronized (point) {
                // E6 integers divided by 1E6 give degrees.
                lat = point.getLatitudeE6() / 1E6;
                lon = point.getLongitudeE6() / 1E6;
            }
            str = coordinates(ctx, lat, lon);
        }
        return str;
    }

    /**
     * Signed degrees with six decimals and no resources; null when either value is missing.
     */
    public static String coordinates(Double lat, Double lon) {
        return lat != null && lon != null ? String.format(
                "Lat: %1.6f˚, Lon: %1.6f˚", lat, lon) : null;
    }

    public static final String DEFAULT_SEPARATOR = ", ";

    /**
     * Negative values are flipped positive and get the south or west suffix, so -33.5, 151.2 gives
     * "33.500000˚" plus the south text, then ", 151.200000˚" plus the east text. String.format
     * uses the default locale, so the decimal separator follows it. Null when either value is
     * missing.
     */
    public static String coordinates(Context ctx, Double lat, Double lon) {
        int sufLat;
        int sufLon;
        String str = null;
        if (lat != null && lon != null) {
            if (lat >= 0) {
                sufLat = R.string.lat_north;
            } else {
                sufLat = R.string.lat_south;
                lat = -lat;
            }
            if (lon >= 0) {
                sufLon = R.string.lon_east;
            } else {
                sufLon = R.string.lon_west;
                lon = -lon;
            }
            String strSufLat = ctx.getString(sufLat);
            String strSufLon = ctx.getString(sufLon);
            str = String.format("%1.6f˚%s,", lat, strSufLat) + " "
                    + String.format("%1.6f˚%s", lon, strSufLon);
        }
        return str;
    }

    /**
     * Cuts to maxLength before trimming, so the result can be shorter than maxLength; null stays
     * null.
     */
    public static String trimString(String str, int maxLength) {
        String msg = null;
        if (str != null) {
            if (str.length() > maxLength) {
                msg = str.substring(0, maxLength);
            } else {
                msg = str;
            }
            msg = msg.trim();
        }
        return msg;
    }

    public static String addressStreet(LocationData loc) {
        StringBuilder b = new StringBuilder();
        if (!TextUtils.isEmpty(loc.getStreet())) {
            b.append(loc.getStreet());
        }
        // The building is appended only when it and a street exist; a building without a street
        // is dropped.
        if (!TextUtils.isEmpty(loc.getBuilding()) && b.length() > 0) {
            b.append(", ").append(loc.getBuilding());
        }
        return b.toString();
    }

    /**
     * For example "+7 (912) 345" becomes "7912345".
     */
    public static String removeNonDigits(String text) {
        return P_NON_DIGIT.matcher(text).replaceAll(""); // removes non digits
    }

    @SuppressWarnings("unused")
    private static java.text.DateFormat getMediumDateFormat(Context context) {
        return android.text.format.DateFormat.getMediumDateFormat(context);
    }

    /**
     * Long date format for the context's locale and settings.
     */
    private static java.text.DateFormat getLongDateFormat(Context context) {
        return android.text.format.DateFormat.getLongDateFormat(context);
    }

    /**
     * Year-month-day form used by birthDate.
     */
    private static java.text.DateFormat birthDate = new SimpleDateFormat(
            "yyyy-MM-dd");

    private static java.text.DateFormat getBirthDateFormat() {
        return birthDate;
    }

    public static String longDate(final Context context, final Date date) {
        return date == null ? "" : getLongDateFormat(context).format(date);
    }

    public static String birthDate(final Date bdate) {
        final java.text.DateFormat fmt = getBirthDateFormat();
        return fmt.format(bdate);
    }

    private static final String TAG = "FORMAT";

    /**
     * Lowercase hex MD5 of the input's UTF-8 bytes, 32 characters; on either exception it logs and
     * returns an empty string.
     */
    public static String getMd5(String input) {
        String md5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = input.getBytes("UTF-8");
            md.update(bytes, 0, bytes.length);
            md5 = convertToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5 error", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "MD5 error", e);
        }
        return md5;
    }

    public static <T> String join(Iterable<T> iterable) {
        return join(DEFAULT_SEPARATOR, iterable);
    }

    /**
     * Null elements are appended as "null"; an empty iterable gives "".
     */
    public static <T> String join(String separator, Iterable<T> iterable) {
        Iterator<T> iterator = iterable.iterator();
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
            builder.append(iterator.next());

            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }

        return builder.toString();
    }

    /**
     * Null and blank elements are skipped, the rest trimmed. A separator follows each kept element
     * that isn't at the last index, so skipped trailing elements leave one dangling: join(", ",
     * "a", " ", null) builds "a, " and the final check returns "a".
     */
    public static <T> String join(String separator, T... strings) {
        String m;
        if (strings == null || strings.length == 0) {
            m = "";
        } else {
            StringBuilder builder = new StringBuilder();

            int threshold = strings.length - 1;
            for (int i = 0; i < strings.length; i++) {
                T o = strings[i];
                if (o != null) {
                    String s = o.toString().trim();
                    if (!TextUtils.isEmpty(s)) {
                        builder.append(s);
                        if (i < threshold) {
                            builder.append(separator);
                        }
                    }
                }
            }

            m = builder.toString();
            if (m.endsWith(separator)) {
                m = m.substring(0, m.length() - separator.length());
            }
        }
        return m;
    }

    /**
     * Produces "SimpleName {Key:value, ...}" by calling every public no-argument non-void method
     * whose name starts with "get", inherited ones such as getClass included; classes whose name
     * starts with "java" just use toString. Entry order follows getMethods, which has no fixed
     * order.
     */
    public static String entityToString(Object entity) {
        String str = null;
        if (entity == null) {
            str = "NULL";
        } else {
            Class<?> claz = entity.getClass();
            if (claz.getName().startsWith("java")) {
                str = entity.toString();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(claz.getSimpleName()).append(" {");
                for (Method method : claz.getMethods()) {
                    if (isGetter(method)) {
                        try {
                            Object value = method.invoke(entity);

                            // Every occurrence of "get" is removed from the name, not only the
                            // prefix.
                            sb.append(method.getName().replace("get", ""))
                                    .append(":");

                            if (value == null) {
                                sb.append("NULL");
                            } else {
                                Class<?> fieldClaz = value.getClass();
                                if (fieldClaz.isArray()) {
                                    // Object arrays and primitive arrays such as int[] are both
                                    // listed element by element.
                                    sb.append(value instanceof Object[] ? Arrays
                                            .toString((Object[]) value) : arrayToString(value));
                                } else {
                                    sb.append(value.toString());
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            sb.append("*secured*");
                            Log.e(TAG, "Reflections error", e);
                        } catch (IllegalAccessException e) {
                            sb.append("*secured*");
                            Log.e(TAG, "Reflections error", e);
                        } catch (InvocationTargetException e) {
                            sb.append("*error*");
                            Log.e(TAG, "Reflections error", e);
                        }

                        sb.append(", ");
                    }
                }

                // Each entry ends with ", ", so the last comma is that trailing separator and
                // replacing from it closes the brace; with no getters the result is "SimpleName {
                // }".
                if (sb.indexOf(",") >= 0) {
                    sb.replace(sb.lastIndexOf(","), sb.length(), " }");
                } else {
                    sb.append(" }");
                }

                str = sb.toString();
            }
        }

        return str;
    }

    /**
     * Reads elements through java.lang.reflect.Array so primitive arrays are boxed, e.g. int[]{1,
     * 2} gives "[1, 2]".
     */
    private static String arrayToString(Object array) {
        StringBuilder b = new StringBuilder("[");
        int n = Array.getLength(array);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                b.append(", ");
            }
            b.append(Array.get(array, i));
        }
        return b.append(']').toString();
    }

    private static boolean isGetter(Method method) {
        return method.getName().startsWith("get")
                && method.getParameterTypes().length == 0
                && !void.class.equals(method.getReturnType());
    }
}
