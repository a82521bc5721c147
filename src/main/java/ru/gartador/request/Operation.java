/*
 * Lists every server request the client can make, and gives each one two settings: whether it is a
 * simple request or an upload, and whether it needs coordinates. Most constants take no arguments
 * and keep the defaults, simple with no coordinates. RequestBuilder reads getOperationType and
 * only stores a bitmap for operations that are not simple.
 */
package ru.gartador.request;

public enum Operation {
    POSITIONING_REQUEST,
    ADD_PLACE_COMMENT,
    ADD_PLACE,
    INVITE,
    CHANGE_PASS,
    /**
     * CHECKIN is one of four upload operations, along with UPLOAD_USER_AVATAR, UPLOAD_PLACE_PHOTO
     * and UPLOAD_USER_PHOTO, and none of them asks for coordinates.
     */
    CHECKIN(Type.UPLOAD, false),
    CONFIRM_FRIENDSHIP,
    DENY_FRIENDSHIP,

    GET_EVENTS, GET_EVENTS_COUNT,
    GET_FP_EVENTS, GET_NEAR_EVENTS,
    GET_EVENT_TYPES, GET_LOC_BY_COORDS,
    GET_PLACE_CHECKEDIN_USERS, GET_PLACE_COMMENTS,
    GET_PLACE_TYPES, GET_PLACE_EVENTS,
    /**
     * These two are the only constants that set needCoordinates to true; their type stays SIMPLE.
     */
    GET_PLACES(Type.SIMPLE, true), GET_PLACES_FOR_CHECKIN(Type.SIMPLE, true),
    GET_USER_PLACES,
    GET_USER_EVENTS,
    GET_STATUS,
    GET_USER_CHECKINS,
    GET_USER_INFO,
    GET_VISIBILITY_STATUS,

    LOGIN,
    RATE_PLACE,
    REGISTER,
    SET_STATUS,
    SET_VISIBILITY_STATUS,
    EDIT_SELF_INFO,
    GET_SELF_INFO,

    FIND_PEOPLE,
    MY_FRIENDS,
    SEND_LOCATION_SMS,
    CHECK_FOR_UPDATE,
    FIND_FRIENDS,

    SET_FACEBOOK_CREDS, DEL_FACEBOOK_CREDS,
    DEL_TWITTER_CREDS,
    DEL_LIVEJOURAML_CREDS,
    SET_VKONTAKTE_CREDS, DEL_VKONTAKTE_CREDS,
    UPLOAD_USER_AVATAR(Type.UPLOAD, false),
    CHECK_CONTACTS,

    SET_LIVE_JOURNAL_CREDS,
    GET_TWITTER_FRIENDS, GET_FACEBOOK_FRIENDS,
    GET_TWITTER_AUTH_URL,
    GET_PLACE_PHOTOS, UPLOAD_PLACE_PHOTO(Type.UPLOAD, false),
    ADD_PHOTO_COMMENT,
    GET_PHOTO_COMMENTS,
    GET_USER_ALBUMS, GET_USER_ALBUM_PHOTOS,
    GET_VISITORS_GROUPS,
    ADD_USER_ALBUM, DELETE_USER_ALBUM, DELETE_USER_PHOTO,
    UPLOAD_USER_PHOTO(Type.UPLOAD, false),

    GET_PINGOFF_LIST, UPDATE_EVENT_TYPES, ADD_TO_PING_OFF, REMOVE_FROM_PING_OFF,
    UPDATE_EVENT_PEOPLE,
    COUPONS_LIST,
    COUPONS_USED_LIST,
    MARK_VISITED, UNMARK_VISITED,

    // shopping wish list
    ADD_OFFER_WISHES, REMOVE_OFFER_WISHES,

    GET_ACTIVE_TASKS, GET_COMPLETED_TASKS, SET_TASK_HIDDEN, UNSET_TASK_HIDDEN,
    GET_NEW_TASK,
    // location based place type calculation
    PLACE_TYPES_LOCATION,
    FRIENDSHIP_PROPOSE, FRIENDSHIP_ACCEPT,
    FRIENDSHIP_DENY, FRIENDSHIP_DELETE,
    FRIENDSHIP_CANCEL,
    // photo counts (photos & places)
    USER_PHOTOS_COUNT, PLACE_PHOTOS_COUNT,
    // meetings
    CREATE_MEETING, GET_MEETINGS,
    // auth
    CHANGE_PHONE, CHANGE_MAIL, CONFIRM_PHONE, GET_AUTH_INFO,
    REVOKE_AUTH_CHANGE,
    FEEDBACK_SUBMIT,
    GET_VK_AUTH_URL,
    GET_NOTIFY_SETTINGS, SET_NOTIFY_SETTINGS,
    GET_SOCIAL_FRIENDS, INVITE_SOCIAL_CONTACT, GET_CONTACT_DETAILS, INVITE_CONTACT_DETAILS,
    SEARCH_BY_CONTACTS,
    INVITE_SOCIAL_ALL;

    /**
     * These defaults cover every constant declared without arguments, because the no-argument
     * constructor does not change them.
     */
    int operationType = Type.SIMPLE;
    boolean needCoordinates = false;

    Operation() {
    }

    /**
     * Field initializers run before this body, so these arguments replace the SIMPLE and false
     * defaults.
     */
    Operation(int operationType, boolean needCoordinates) {
        this.operationType = operationType;
        this.needCoordinates = needCoordinates;
    }

    public int getOperationType() {
        return operationType;
    }

    public boolean isNeedCoordinates() {
        return needCoordinates;
    }

    /**
     * Type holds plain int codes rather than an enum, and its private constructor stops it from
     * being instantiated; a new kind of operation needs a new distinct code here.
     */
    final static class Type {
        public final static int SIMPLE = 1;
        public final static int UPLOAD = 2;

        private Type() {
        }
    }
}
