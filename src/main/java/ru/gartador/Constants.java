/*
 * Collects app-wide constants: validation limits and patterns, server and API settings, debug
 * switches, time and size multipliers, and UI state codes. Configurable values are resolved once,
 * during class initialisation, by the parseProperty and parseList overloads. These return the
 * supplied default whenever the given string still starts with "{@" and otherwise parse the
 * string. Derived values such as API3_BASE_URL and the periods are computed from those results, so
 * declaration order matters.
 */
package ru.gartador;

public final class Constants {

	public static final int MIN_QUERY_LENGTH = 3;

	public static final int FILTER_ACTION_CODE = 101;
	public static final int CONTACT_ACTION_CODE = 102;

	public static final double CUSTOMER_LON = 37.62274169921875;

	public static final double CUSTOMER_LAT = 55.747371673583984;

	/**
	 * Microdegrees: 37.62274169921875 × GEOPOINT_1E6_MULTIPLIER truncates to 37622741.
	 */
	public static final int CUSTOMER_LON_E6 = 37622741;
	public static final int CUSTOMER_LAT_E6 = 55747373;

	/** number value to multiply android GeoPoint coords */
	public static final int GEOPOINT_1E6_MULTIPLIER = 1000000;

	public static final String CONTENT_LANGUAGE = "en";
	public static final String TEXT_ENCODING = "UTF-8";

	public static final int PHONE_LENGTH_MAX = 14;
	public static final int PHONE_LENGTH_MIN = 10;

	public static final int FIRST_NAME_LENGTH_MAX = 30;
	public static final int LAST_NAME_LENGTH_MAX = 40;

	public static final int PASSWORD_LENGTH_MIN = 6;
	public static final int PASSWORD_LENGTH_MAX = 20;

	public static final String EMAIL_REG_EX = "^\\w[\\w\\.-]+@[\\w\\.-]+\\.\\w{2,4}$";
	/**
	 * Counts 10 to 12 groups, each holding exactly one digit with optional bracket-class separator
	 * characters around it: "+7 (495) 1234567" has 11 digits and matches.
	 */
	public static final String PHONE_REG_EX = "^([\\+\\s-\\(\\)]*[0-9][\\+\\s-\\(\\)]*){10,12}$";

	/** Entered version must match 3 dot delimited integers. */
	public static final String VERSION_REG_EX = "^[\\d]+\\.[\\d]+\\.[\\d]+$";

	public static final float GOOD_SERVER_PRECISION = 75f;

	/**
	 * The default 12 × 60 × 60 × 1000 = 43,200,000 ms is computed as an int and widened to long.
	 */
	public static final long SKEY_DURATION = parseProperty(
			"{@session.duration}", 12 * 60 * 60 * 1000); // by default 12
	// hours
	public static final boolean DEV_MODE = parseProperty("{@devMode}", false);
	public static final String SERVER_BASE_URL = parseProperty("{@api.url}",
			"http://mapsvc.example");
	public static final String API3_BASE_URL = SERVER_BASE_URL
			+ "/apihttpxml";
	public static final String API3_VERSION = parseProperty("{@api.version}",
			"3.5");
	public static final boolean API_AUTH_REQUIRED = parseProperty(
			"{@api.auth}", true);
	public static final String API_AUTH_HOST = parseProperty(
			"{@api.auth.host}", "mapsvc.example");
	public static final String API_AUTH_USER = parseProperty("{@api.auth.user}",
			"user01");
	public static final String API_AUTH_PASSWORD = parseProperty(
			"{@api.auth.password}", "YOUR_API_PASSWORD");
	public static final String GARTADOR_SECRET = parseProperty(
			"{@gartador.secret}", "YOUR_API_SECRET");
	public static final String FLURRY_KEY = parseProperty("{@flurry.key}",
			"YOUR_FLURRY_KEY");
	public static final boolean NOTIFICATIONS_HTML_SUPPORT = parseProperty(
			"{@notifications.html}", false);
	public static final boolean DEBUG_LOCATION = parseProperty(
			"{@devMode.debugLocation}", true);
	/**
	 * Flags reading the same devMode key each fall back to their own default while the key is
	 * unresolved.
	 */
	public static final boolean DEBUG_GUI = parseProperty("{@devMode}", true);
	public static final boolean DEBUG_API = parseProperty("{@devMode.debugApi}",
			true);
	public static final boolean DEBUG_LOGO = parseProperty("{@devMode}", true);
	public static final boolean DEBUG_SERVICES = parseProperty("{@devMode}", true);
	public static final boolean DEBUG_IMG_LOADER = parseProperty(
			"{@devMode.debugImgLoader}", false);
	/**
	 * Read by C2DMReceiver as its DEBUG switch for push logging.
	 */
	public static final boolean DEBUG_UTILS = parseProperty("{@devMode}", true);
	public static final boolean DEBUG_MAIN_MENU = parseProperty(
			"{@devMode.debugMenu}", false);
	public static final boolean DEBUG_FACEBOOK = parseProperty(
			"{@devMode.debugFB}", true);
	public static final boolean DEBUG_TWITTER = parseProperty(
			"{@devMode.debugTwitter}", true);
	public static final boolean DEBUG_VKONTAKTE = parseProperty(
			"{@devMode.debugVkontakte}", true);
	public static final boolean DEBUG_CONTENT_PROVIDER = parseProperty("{@devMode}", true);
	
	public static final boolean DEBUG_PARSER = parseProperty("{@devMode}", false);
	
	public static final boolean FLAG_SEND_NETWORK_POSITION = parseProperty(
			"{@location.sendNetwork}", true);
	public static final boolean FLAG_SEND_WIFI = parseProperty(
			"{@location.sendWifi}", true);
	public static final boolean FLAG_SEND_GSM = parseProperty(
			"{@location.sendGSM}", true);

	

	public static final int ERROR_CODE_CONNECTION = -100;
	public static final int ERROR_CODE_SERVER_COMUNICATION = -200;

	public static final boolean TELL_FRIENDS = true;
	public static final boolean TELL_FACEBOOK = false;
	public static final boolean TELL_TWITTER = false;
	public static final boolean TELL_LIVEJOURNAL = false;

	public static final String FACEBOOK_APPLICATION_ID = parseProperty(
			"{@facebook.appId}", "YOUR_FACEBOOK_APP_ID");
	public static final String USERS_AGREEMENT_URL = "http://mapsvc.example/apihtml/agreement/";
	public static final String ACCOUNT_TYPE = "ru.gartador";
	/**
	 * By default this splits into three entries: email, offline_access and publish_stream.
	 */
	public static final String[] FACEBOOK_PERMISSIONS = parseList(
			"{@facebook.permissions}", "email,offline_access,publish_stream");

	public static final int MAX_NOTIFICATIONS_COUNT = 99;

	public static final int PLACE_TYPE_NEARBY = parseProperty(
			"{@placeType.nearby}", -1);

	public static final String PROVIDER_GARTADOR = "GARTADOR_GENERAL";
	public static final String PROVIDER_GARTADOR_IP = "GARTADOR_IP";

	public static final int DISTANCE_DEFAULT = 10000;

	/**
	 * Bytes multiplication
	 */
	public static final int KB = 0x400;

	public static final long INVALID_ID = Long.MIN_VALUE;

	/**
	 * Configured in minutes: the default 1 becomes 1 × 60 × 1000 = 60,000 ms.
	 */
	public static final long ADS_PERIOD = parseProperty(
			"{@gartador.ads.period}", 1) * 60 * 1000;

	/**
	 * Same minute-to-millisecond conversion as ADS_PERIOD.
	 */
	public static final long NOTIFICATIONS_PERIOD = parseProperty(
			"{@gartador.notifications.period}", 1) * 60 * 1000;

	/**
	 * Handed to C2DMBaseReceiver by the C2DMReceiver constructor.
	 */
	public static final String C2DM_SENDER_ID = "YOUR_C2DM_SENDER_ID";

	public static final String USER_STATISTIC_URL = "apihtml/user_statistics/";

	public static final String DEFAULT_UPDATE_TIME = "5";

	public static final int GROUP_IMPORT_CONTACTS = 2;
	public static final int GROUP_IMPORT_USERS = 1;

	public static final String DB_TEXT = "TEXT";
	public static final String DB_REAL = "REAL";
	public static final String DB_INTEGER = "INTEGER";
	public static final String DB_BLOB = "BLOB";

	public static final int CLICK_AGAIN_DELAY = 1000;

	public static final String KEY_RETURN_EXTRAS_NAMES_ARRAY = "return_extras_names_array";
	public static final int PLACE_MODEL_CATEGORY_EXTENDED = 1;

	public static final int DEFAULT_PREFERENCES_CATEGORY = 0;

	public static final int DEFAULT_PLACE_TYPE = 4;
	public static final int DEFAULT_PLACE_SUB_TYPE = 10;

	/**
	 * average value to convert milliseconds to seconds
	 */
	public static final int SECONDS = 1000;

	/**
	 * average value to convert seconds to minutes
	 */
	public static final int MINUTES = 60 * 1000;

	/**
	 * average value to convert minutes to hours
	 */
	public static final int HOURS = 60 * MINUTES;

	/**
	 * average value to convert hours to days
	 */
	public static final int DAYS = 24 * HOURS;

	public static final int PERCENT = 100;

	/**
	 * quality of image for saving
	 */
	public static final int IMAGE_QUALITY = 90;

	/**
	 * quality of image for compressing before uploading
	 */
	public static final float UPLOAD_IMAGE_QUALITY = (float) 0.9;

	/**
	 * state if there was an connection problems
	 */
	public static final int STATE_CONNECTION_ERROR = 0;
	/**
	 * state if there is no places nearby, at least with filter applied
	 */
	public static final int STATE_NOTHING_FOUND = 1;
	/**
	 * state if there is no tasks nearby
	 */
	public static final int STATE_NOTASKS = 2;
	/**
	 * state if there is no friends nearby
	 */
	public static final int STATE_NOFRIENDS = 3;
	/**
	 * state if there is an error during checkin
	 */
	public static final int STATE_CHECKIN_ERROR = 4;
	/**
	 * state if there is no coupons for user nearby
	 */
	public static final int STATE_NOCOUPONS = 5;

	/**
	 * state for non concrete errors
	 */
	public static final int STATE_OOPS = 6;

	/**
	 * state if there is an no comments for particular place
	 */
	public static final int STATE_NO_COMMENTS = 7;

	/**
	 * state if there is an no photo for particular place
	 */
	public static final int STATE_NO_PHOTO = 8;

	/**
	 * default user type, when all information missed
	 */
	public static final long USER_TYPE_ID = 14;
	public static final int POSITION_TYPE_GPS = 0;
	public static final int POSITION_TYPE_IP = 3;
	public static final int POSITION_TYPE_PHONE = 8;

	public static final String NPE_MAP_ACTIVITY = "NPE in MapActivity";
	public static final String NPE_PROFILE = "NPE in ProfileTabActivity";
	public static final String NPE_PLACE_PROFILE = "NPE in PlaceProfileTabActivity";
	public static final String NPE_PHOTO_TASK = "NPE in PhotoTask";

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; "yes" or "1" give
	 * false.
	 */
	public static boolean parseProperty(String str, boolean defaultValue) {
		if (str.startsWith("{@")) {
			return defaultValue;
		} else {
			return Boolean.parseBoolean(str);
		}
	}

	/**
	 * A non-numeric string makes Integer.parseInt throw NumberFormatException; during static
	 * initialisation this surfaces as ExceptionInInitializerError and Constants fails to load.
	 */
	public static int parseProperty(String str, int defaultValue) {
		if (str.startsWith("{@")) {
			return defaultValue;
		} else {
			return Integer.parseInt(str);
		}
	}

	/**
	 * Splits on commas and drops whitespace around them, so "a , b" gives "a" and "b"; whitespace
	 * at the very start or end of the string is kept.
	 */
	private static String[] parseList(String str) {
		return str.split("\\s*,\\s*");
	}

	/**
	 * The "{@" check runs before splitting, so the default list is split the same way as a
	 * resolved one.
	 */
	private static String[] parseList(String str, String defaultValue) {
		return parseList(str.startsWith("{@") ? defaultValue : str);
	}

	/**
	 * No instances; every member is static.
	 */
	private Constants() {
	};

	/**
	 * Returns a resolved string unchanged, without trimming.
	 */
	public static String parseProperty(String str, String defaultValue) {
		if (str.startsWith("{@")) {
			return defaultValue;
		} else {
			return str;
		}
	}
}
