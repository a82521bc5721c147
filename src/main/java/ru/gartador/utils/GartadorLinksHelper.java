/*
 * Turns app links into Intents and can start the resulting activity. A static UriMatcher maps each
 * known authority and path shape to an int code. The resolveIntent(Context, Uri) switch turns that
 * code into an Intent built by the Gartador factory methods, reading ids from path segments and
 * options from query parameters. sms links skip the path table: the matcher routes them by scheme,
 * and a regex pulls out the number and body. The String overloads parse the text with Uri.parse
 * and delegate. resolveAndStart adds launching and logging, and returns false whenever
 * resolveIntent gives null.
 */
package ru.gartador.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.gartador.Gartador;
import ru.gartador.activity.AlbumListActivity;
import ru.gartador.activity.PlaceProfileTabActivity;
import ru.gartador.request.RequestBuilderVisitor;
import ru.gartador.request.builder.PeopleSearchRequestBuilder;

/**
 * Set of methods which may be used to resolve links into intents
 */
public final class GartadorLinksHelper {

    private static final String TAG = "GartadorLinksHelper";

    private GartadorLinksHelper() {
    }

    /**
     * Codes returned by MATCHER and used as switch case labels below; they must stay distinct,
     * since a repeated value would make the switch fail to compile.
     */
    static final int UNKNOWN_SCHEME = 0;

    static final int PLACE_PROFILE = 1;
    static final int TASKS_TASKS = 2;
    static final int USER_PROFILE = 3;
    static final int OFFERS_ACTIVE = 4;
    static final int PLACE_SEARCH = 5;
    static final int PLACE_CREATED = 6;
    static final int USER_MEETINGS = 7;
    static final int PLACE_VISITED = 8;
    static final int DASHBOARD = 9;
    static final int EVENTS_FRIEND = 10;
    static final int EVENTS_AROUND = 11;
    static final int FRIENDS_FRIENDS = 12;
    static final int FRIENDS_INVITE_ME = 13;
    static final int FRIENDS_INVITE_BY_ME = 14;
    static final int CHECKIN_PLACES = 15;
    static final int OFFERS_CLOSE = 16;
    static final int TASKS_HISTORY = 17;
    static final int ADD_PLACES = 18;
    static final int INVITE_BY_NAME = 19;
    static final int INVITE_BY_PHONE = 20;
    static final int PHOTOS_USER = 21;
    static final int PHOTOS_PLACE = 22;
    static final int SCHEME_SMS_CODE = 50;
    static final int SCHEME_HTTP_CODE = 51;
    static final int STAT = 23;
    static final int SELF_PROFILE = 24;

    // Some Uri constants
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_GARTADOR = "gartador";

    private static final String SCHEME_SMS = "sms";

    /**
     * Group 1 is the digits after "sms" or "sms:", and group 3 is everything after "?body=". For
     * "sms:12345?body=hi" this gives phone "12345" and message "hi". The lone optional "?"
     * backtracks to empty so the "?body=" group can still match.
     */
    private static final Pattern SMS_PATTERN = Pattern.compile("\\s*sms:?(\\d*)?\\??(\\?body=(.*))?\\s*");

    private static final String USER_PATTERN = "/u/";
    private static final String PLACE_PATTERN = "/p/";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH) {
        // sms links are matched by scheme only, their rest is parsed by SMS_PATTERN
        @Override
        public int match(Uri uri) {
            // The scheme is checked before path matching, so any sms URI gets SCHEME_SMS_CODE
            // whatever follows the scheme.
            final String scheme = uri.getScheme();
            return (SCHEME_SMS.equals(scheme)) ? SCHEME_SMS_CODE : super.match(uri);
        }
    };

    static {
        // Place
        MATCHER.addURI("place", "profile/#", PLACE_PROFILE);

        // Tasks
        MATCHER.addURI("task", "tasks", TASKS_TASKS);
        MATCHER.addURI("tasks", "tasks", TASKS_TASKS);

        // User
        MATCHER.addURI("user", "profile", SELF_PROFILE);
        // "#" matches only a run of digits, so user/profile (no id, own profile) and
        // user/profile/42 (someone else's) are told apart by segment count.
        MATCHER.addURI("user", "profile/#", USER_PROFILE);

        // Offers
        MATCHER.addURI("offer", "active", OFFERS_ACTIVE);
        MATCHER.addURI("offers", "active", OFFERS_ACTIVE);

        // Places
        MATCHER.addURI("types", "search", PLACE_SEARCH);
        MATCHER.addURI("places", "search", PLACE_SEARCH);
        MATCHER.addURI("user", "created_places", PLACE_CREATED);
        MATCHER.addURI("places", "user_created_places", PLACE_CREATED);
        MATCHER.addURI("user", "meetings", USER_MEETINGS);
        MATCHER.addURI("places", "user_meetings", USER_MEETINGS);
        MATCHER.addURI("places", "user_visited", PLACE_VISITED);

        //Dashboard
        MATCHER.addURI("dashboard", null, DASHBOARD);
        MATCHER.addURI("dashboard", null, DASHBOARD);

        //Events
        MATCHER.addURI("events", "friend_events", EVENTS_FRIEND);
        MATCHER.addURI("events", "around_events", EVENTS_AROUND);

        //Friends
        MATCHER.addURI("friends", "friends", FRIENDS_FRIENDS);
        MATCHER.addURI("friends", "invite_me", FRIENDS_INVITE_ME);
        MATCHER.addURI("friends", "invite_by_me", FRIENDS_INVITE_BY_ME);

        // Checkin
        MATCHER.addURI("checkin", "places", CHECKIN_PLACES);

        //Coupons
        MATCHER.addURI("offers", "close", OFFERS_CLOSE);

        // Tasks
        MATCHER.addURI("tasks", "history", TASKS_HISTORY);

        // Add place
        MATCHER.addURI("add", "places", ADD_PLACES);

        //Import
        MATCHER.addURI("invite", "by-name", INVITE_BY_NAME);
        MATCHER.addURI("invite", "by-phone", INVITE_BY_PHONE);

        // Photos
        MATCHER.addURI("photos", "user/#/#/#", PHOTOS_USER);
        MATCHER.addURI("photos", "place/#/#", PHOTOS_PLACE);

        // Places
        MATCHER.addURI("searchPlaces", null, PLACE_SEARCH);

        // Statistics
        MATCHER.addURI("statistics", null, STAT);

        // Web links
        MATCHER.addURI("linkhost.example", "u/#", USER_PROFILE);
        MATCHER.addURI("linkhost.example", "p/#", PLACE_PROFILE);
    }

    /**
     * Resolves link into intent
     *
     * @param context Context
     * @param url link which need to be resolved
     * @return resolved intent or null if url is not a link we know what to do with
     */
    public static Intent resolveIntent(Context context, String url) {
        Intent intent = null;
        // Both arguments are checked here, so resolveIntent(Context, Uri) never sees a null from
        // this path; a null just logs a warning and yields null.
        if (context == null || url == null) {
            Log.w(TAG, "NULL arguments: url = " + url + "; context = " + context);
        } else {
            intent = resolveIntent(context, Uri.parse(url));
        }
        return intent;
    }

    /**
     * Resolves link into intent
     *
     * @param context Context
     * @param url link which need to be resolved
     * @return resolved intent or null if url is not a link we know what to do with
     */
    public static Intent resolveIntent(Context context, Uri url) {
        Intent intent = null;

        if (context == null || url == null) {
            Log.w(TAG, "NULL arguments: url = " + url + "; context = " + context);
        } else {
            long id;
            String q;

            // Every case leaves intent null unless it assigns one, so an unmatched or unhandled
            // code returns null to the caller.
            switch (MATCHER.match(url)) {
                case PLACE_PROFILE:
                    // The matcher has already checked that the last segment is all digits; how
                    // AppUtils.parseLong handles a value too large for a long is up to that
                    // helper.
                    id = AppUtils.parseLong(url.getLastPathSegment());
                    intent = Gartador.placeProfileTabIntent(context, id);
                    break;
                case PLACE_SEARCH:
                    // A missing q gives null and opens the places tab; any present q, even an
                    // empty one, starts a search instead. with_coupon applies in both branches.
                    q = url.getQueryParameter("q");
                    boolean b = AppUtils.parseBoolean(url.getQueryParameter("with_coupon"));
                    intent = q == null ?  Gartador.placesTabIntent(context , b) : Gartador.searchPlaceIntent(context, q, null, b, null);
                    break;
                case TASKS_TASKS:
                    intent = Gartador.tasksTabIntent(context);
                    break;
                case USER_PROFILE:
                    id = AppUtils.parseLong(url.getLastPathSegment());
                    intent = Gartador.profileTabIntent(context, id);
                    break;
                case USER_MEETINGS:
                    // The q parameter is passed through as is and may be null when the link has
                    // none.
                    intent = Gartador.placesTabIntent(context, 2, url.getQueryParameter("q"));
                    break;
                case PLACE_VISITED:
                    intent = Gartador.placesTabIntent(context, 3, url.getQueryParameter("q"));
                    break;
                case OFFERS_ACTIVE:
                    intent = Gartador.couponsTabIntent(context);
                    break;
                case DASHBOARD:
                    intent = Gartador.dashboardIntent(context);
                    break;
                case SELF_PROFILE:
                    // When the context is not an Activity, the application is reached through
                    // getApplicationContext.
                    long userId = 0L;
                    // Both branches read the signed-in user's id from the Gartador application's
                    // auth manager; an Activity reaches it through getApplication.
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        userId = ((Gartador) activity.getApplication()).getAuthManager().getUserId();
                    } else {
                        userId = ((Gartador) context.getApplicationContext()).getAuthManager().getUserId();
                    }
                    intent = Gartador.profileTabIntent(context, userId);
                    break;
                case EVENTS_FRIEND:
                    intent = Gartador.eventsTabIntent(context, "friends");
                    break;
                case EVENTS_AROUND:
                    intent = Gartador.eventsTabIntent(context, "around");
                    break;
                case PLACE_CREATED:
                    intent = null;
                    break;
                case FRIENDS_FRIENDS:
                    intent = Gartador.friendsIntent(context);
                    break;
                case FRIENDS_INVITE_BY_ME:
                    intent = Gartador.friendsIntent(context, PeopleSearchRequestBuilder.Type.INVITED_BY_ME);
                    break;
                case FRIENDS_INVITE_ME:
                    intent = Gartador.friendsIntent(context, PeopleSearchRequestBuilder.Type.INVITED_ME);
                    break;
                case CHECKIN_PLACES:
                    intent = Gartador.checkinIntent(context);
                    break;
                case OFFERS_CLOSE:
                    intent = Gartador.couponsTabIntent(context, 2);
                    break;
                case TASKS_HISTORY:
                    intent = Gartador.tasksTabIntent(context, 2);
                    break;
                case ADD_PLACES:
                    intent = Gartador.addPlaceIntent(context);
                    break;
                case INVITE_BY_NAME:
                    intent = Gartador.importFriendsIntent(context);
                    break;
                case INVITE_BY_PHONE:
                    intent = Gartador.importFriendsIntent(context);
                    break;
                case PHOTOS_USER: {
                    int from = AppUtils.parseInt(url.getQueryParameter("offset"));
                    final RequestBuilderVisitor<?> reqVisitor =
                            new AlbumListActivity.PhotosRequestBuilderVisitor(AppUtils.parseInt(url.getPathSegments().get(2)), from);
                    long photoId = AppUtils.parseLong(url.getPathSegments().get(3));
                    intent = Gartador.photosIntent(context, reqVisitor, false, false, true, photoId);
                    break;
                }
                case PHOTOS_PLACE: {
                    int from = AppUtils.parseInt(url.getQueryParameter("offset"));

                    final RequestBuilderVisitor<?> reqVisitor =
                            new PlaceProfileTabActivity.PhotosVisitor(Integer.parseInt(url.getPathSegments().get(1)), from);

                    long photoId = Long.parseLong(url.getPathSegments().get(2));
                    intent = Gartador.photosIntent(context, reqVisitor, false, false, true, photoId);
                    break;
                }
                case SCHEME_SMS_CODE:
                    // The whole link text is matched, not a decoded form, so the body reaches
                    // smsIntent exactly as written in the link, percent escapes included.
                    final Matcher matcher = SMS_PATTERN.matcher(url.toString());
                    if (matcher.matches()) {
                        String phone = matcher.group(1);
                        String message = matcher.group(3);
                        // An empty number or body becomes "" rather than null, so "sms:" alone
                        // still yields an SMS intent with both fields empty.
                        phone = phone == null ? "" : phone;
                        message = message == null ? "" : message;
                        intent = Gartador.smsIntent(phone, message);
                    }
                    break;
                case STAT:
                    intent = Gartador.statisticsIntent(context);
                    break;
                case UriMatcher.NO_MATCH:
                    // Only the plain "http" scheme falls back to the in-app web view; https or any
                    // other unknown scheme leaves intent null.
                    if (SCHEME_HTTP.equals(url.getScheme())) {
                        intent = Gartador.webViewIntent(context, url, WebViewController.GeneralActivityWebViewController.INSTANCE);
                        break;
                    }
            }
        }
        return intent;
    }

    /**
     * Resolves link into intent and start resolved activity
     *
     * @param context Context
     * @param url link which need to resolve
     * @return true if link was resolved false otherwise
     */
    public static boolean resolveAndStart(Context context, String url) {
        boolean resolved = false;
        if (context == null || url == null) {
            Log.w(TAG, "NULL arguments: url = " + url + "; context = " + context);
        } else {
            // Null arguments are rejected here before Uri.parse, so a null url logs once and
            // returns false without reaching the Uri overload.
            resolved = resolveAndStart(context, Uri.parse(url));
        }
        return resolved;
    }

    /**
     * Resolves link into intent and start resolved activity
     *
     * @param context Context
     * @param url link which need to resolve
     * @return true if link was resolved false otherwise
     */
    public static boolean resolveAndStart(Context context, Uri url) {
        boolean resolved = false;
        // The Uri overload relies on resolveIntent for its null checks: a null context or url
        // comes back as a null intent and is logged as unresolved.
        Intent intent = resolveIntent(context, url);
        if (intent == null) {
            Log.e(TAG, "Could not resolve link: " + url + "; context = " + context);
        } else {
            Log.d(TAG, "Intent resolved: url = " + url + "; intent = " + intent + "; context = " + context);
            // Reached only with a non-null intent, which resolveIntent returns only after its own
            // null checks pass, so context is non-null here.
            context.startActivity(intent);
            resolved = true;
        }
        return resolved;
    }
}
