/*
 * Maps each content URI under one authority to an int code, so a content provider can dispatch a
 * request with a switch on the code. Each Uri constant is the root plus one path segment, and the
 * static block registers that same segment with MATCHER, which keeps every constant paired with
 * its code. Static fields initialize in textual order, so every Uri exists before the static block
 * reads it.
 */
package ru.gartador.content;

import android.content.UriMatcher;
import android.net.Uri;

final class Uris {
    /**
     * Each registered path needs its own code, or a switch on MATCHER's result could not tell two
     * paths apart. The values jump from 14 to 20, so new codes cannot be assumed to follow on
     * without a gap.
     */
    static final int SESSION_INFO = 1;
    static final int LOCATION_INFO =2;
    static final int CURRENT_USER_INFO = 3;
    static final int HELP_MESSAGES=4;
    static final int NOTIFICATION_COUNTERS_INFO = 5;
    static final int CACHED_IMAGE_INFO = 6;
    static final int NOTIFICATION_INFO = 7;
    static final int SYSTEM_TIP = 8;
    static final int NOTIFICATION_DELETE = 9;
    static final int NOTIFICATION_COUNTERS_PERSIST = 10;
    static final int MAP_MODE = 11;
    static final int USER_IDENTIFIER = 12;
    static final int INIT_DASHBOARD = 13;
    static final int INIT_CONSTANTS = 14;
    static final int CACHED_IMAGES_SET = 20;
    static final int CONTACT_ERROR_MESSAGE = 21;

    static final String AUTHORITY = "ru.gartador";
    /**
     * Every Uri below is derived from this root, so changing AUTHORITY moves all of them and the
     * matcher registrations together.
     */
    static final Uri URI_ROOT = Uri.parse("content://" + AUTHORITY);
    static final Uri URI_SESSION = Uri.withAppendedPath(URI_ROOT, "session");
    static final Uri URI_LOCATION = Uri.withAppendedPath(URI_ROOT, "location");
    static final Uri URI_CURRENT_USER = Uri.withAppendedPath(URI_ROOT, "current-user");
    static final Uri URI_HELP_MESSAGES = Uri.withAppendedPath(URI_ROOT, "help-messages");
    static final Uri URI_NOTIFICATION_COUNTERS = Uri.withAppendedPath(URI_ROOT, "counters");
    static final Uri URI_CACHED_IMAGE = Uri.withAppendedPath(URI_ROOT, "cached-image");
    static final Uri URI_CACHED_IMAGES_SET = Uri.withAppendedPath(URI_ROOT, "cached-images-set");
    static final Uri URI_NOTIFICATION = Uri.withAppendedPath(URI_ROOT, "notification");
    static final Uri URI_SYSTEM_TIP = Uri.withAppendedPath(URI_ROOT, "systip");
    static final Uri URI_NOTIFICATION_DELETE = Uri.withAppendedPath(URI_ROOT, "notification-delete");
    static final Uri URI_NOTIFICATION_COUNTERS_PERSIST = Uri.withAppendedPath(URI_ROOT, "notification-counters-persist");
    static final Uri URI_MAP_MODE = Uri.withAppendedPath(URI_ROOT, "map-mode");
    static final Uri URI_USER_IDENTIFIER = Uri.withAppendedPath(URI_ROOT, "user-identifier");
    static final Uri URI_INIT_DASHBOARD = Uri.withAppendedPath(URI_ROOT, "init-dashboard");
    static final Uri URI_INIT_CONSTANTS = Uri.withAppendedPath(URI_ROOT, "init-constants");
    static final Uri URI_CONTACT_ERROR_MESSAGE = Uri.withAppendedPath(URI_ROOT, "contact-error-message");

    static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // getLastPathSegment returns the single segment appended above, for example "session" for
        // URI_SESSION, so each path string is written in one place only.
        MATCHER.addURI(AUTHORITY, Uris.URI_SESSION.getLastPathSegment(), SESSION_INFO);
        MATCHER.addURI(AUTHORITY, Uris.URI_LOCATION.getLastPathSegment(), LOCATION_INFO);
        MATCHER.addURI(AUTHORITY, Uris.URI_CURRENT_USER.getLastPathSegment(), CURRENT_USER_INFO);
        MATCHER.addURI(AUTHORITY, Uris.URI_HELP_MESSAGES.getLastPathSegment(), HELP_MESSAGES);
        MATCHER.addURI(AUTHORITY, Uris.URI_NOTIFICATION_COUNTERS.getLastPathSegment(), NOTIFICATION_COUNTERS_INFO);
        MATCHER.addURI(AUTHORITY, Uris.URI_CACHED_IMAGE.getLastPathSegment(), CACHED_IMAGE_INFO);
        MATCHER.addURI(AUTHORITY, Uris.URI_CACHED_IMAGES_SET.getLastPathSegment(), CACHED_IMAGES_SET);
        MATCHER.addURI(AUTHORITY, Uris.URI_NOTIFICATION.getLastPathSegment(), NOTIFICATION_INFO);
        MATCHER.addURI(AUTHORITY, Uris.URI_SYSTEM_TIP.getLastPathSegment(), SYSTEM_TIP);
        MATCHER.addURI(AUTHORITY, Uris.URI_NOTIFICATION_DELETE.getLastPathSegment(), NOTIFICATION_DELETE);
        MATCHER.addURI(AUTHORITY, Uris.URI_NOTIFICATION_COUNTERS_PERSIST.getLastPathSegment(), NOTIFICATION_COUNTERS_PERSIST);
        MATCHER.addURI(AUTHORITY, Uris.URI_MAP_MODE.getLastPathSegment(), MAP_MODE);
        MATCHER.addURI(AUTHORITY, Uris.URI_USER_IDENTIFIER.getLastPathSegment(), USER_IDENTIFIER);
        MATCHER.addURI(AUTHORITY, Uris.URI_INIT_DASHBOARD.getLastPathSegment(), INIT_DASHBOARD);
        MATCHER.addURI(AUTHORITY, Uris.URI_INIT_CONSTANTS.getLastPathSegment(), INIT_CONSTANTS);
        MATCHER.addURI(AUTHORITY, Uris.URI_CONTACT_ERROR_MESSAGE.getLastPathSegment(), CONTACT_ERROR_MESSAGE);
    }

    /**
     * Private so the class is never instantiated; it only carries constants.
     */
    private Uris() {}
}
