package ru.gartador.utils;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.stanfy.content.NotifyingAsyncQueryHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.InitPackData;
import ru.gartador.social.SocialFacade;

/**
 * Static helpers for this app; the private constructor keeps it from being instantiated.
 */
public final class AppUtils extends com.stanfy.views.utils.AppUtils {

  /** Tag for logging. */
  private static final String TAG = "AppUtils";
  /**
   * Scale between degrees and the integer microdegrees GeoPoint stores, e.g. 55.755831 degrees
   * becomes 55755831.
   */
  public static final double INT_E6_TO_DOUBLE = 1E6;

  /** Default date format. */
  private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
  
  /**
   * Only static members are used, so no instances are made.
   */
  private AppUtils() {}

  /**
   * Builds a CREATE TABLE statement whose id column is an autoincrement integer key; other columns
   * get their type from the map, or TEXT when absent. For table "t", id "_id" and columns
   * {"_id","name"} with no types the result is "CREATE TABLE IF NOT EXISTS t (_id INTEGER PRIMARY
   * KEY AUTOINCREMENT, name TEXT)".
   */
  public static String createTableSQL(final String table, final String idColumn, final String[] columns, 
      final Map<String, String> types) {
    final StringBuilder result = new StringBuilder()
        .append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
        .append(idColumn).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
    for (String col : columns) {
      // The id column was already written as the primary key, so repeating it in columns would
      // declare it twice.
      if (!idColumn.equals(col)) {
        result.append(", ").append(col).append(' ');
        String type = types.get(col);
        result.append(type != null ? type : "TEXT");
      }
    }
    result.append(')');
    return result.toString();
  }
  
  /**
   * Test whether an Intent of a particular action exists.
   * 
   * @param context application context
   * @param action action name
   * @return whether an Intent exists
   */
  public static boolean isIntentAvailable(final Context context, final String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    final List<?> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

    return list.size() > 0;
  }

  /**
   * Passing false to setDefaultValues writes defaults only on first run and keeps values the user
   * has already changed.
   */
  public static void ensureDefaultSettings(final Context context) {
    PreferenceManager.setDefaultValues(context, R.xml.app_preferences, false);
    SocialFacade.ensureDefaultValues(context);
  }
  
  private static Random random = new Random();
  
  public static int rand() {
    return random.nextInt();
  }
  
  /**
   * Casting truncates toward zero instead of rounding, so precision below one microdegree is
   * dropped.
   */
  public static GeoPoint toGeoPoint(double latitude, double longitude) {
    int lat = (int) (latitude * INT_E6_TO_DOUBLE);
    int lon = (int) (longitude * INT_E6_TO_DOUBLE);
    return new GeoPoint(lat, lon);
  }
  
  /**
   * The query runs asynchronously and its result goes to the listener; options become the query
   * projection.
   */
  public static void askForUserUrl(Context context, NotifyingAsyncQueryHandler.AsyncQueryListener listener, String ... options) {
    NotifyingAsyncQueryHandler nh = new NotifyingAsyncQueryHandler(context.getContentResolver(), listener);
    nh.startQuery(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, options);
  }
  
  /**
   * @param context application context
   * @return application version or null
   */
  public static String getAppVersionName(Context context) {
    // Stays null when the package lookup fails, and callers may receive that null.
    String versionName = null;
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      versionName = pi.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return versionName;
  }

  /**
   * @param context application context
   * @return locale + application version.
   */
  public static String getInitDashboardVersion(Context context) {
    final ContentResolver resolver = context.getContentResolver();
    String result;
    Cursor c = resolver.query(GartadorContentProvider.Helper.URI_INIT_DASHBOARD, null, "lang=?", new String[] { InitPackData.getLocale() }, null);
    try {
      if (c != null && c.moveToFirst()) {
        // Column 13 is expected to hold the package version for this query; changing the
        // provider's column order breaks this.
        result = c.getString(13) /* PKG_VERSION */;
      } else {
        // With no stored row the version falls back to locale and app version, e.g. "ru_1.2", or
        // "ru_null" when the app version is unknown.
        result = InitPackData.getLocale() + "_" + getAppVersionName(context);
      }
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }
    return result;
  }

  public static String getInitConstantsVersion(Context context) {
    final ContentResolver resolver = context.getContentResolver();
    String result;
    Cursor c = resolver.query(GartadorContentProvider.Helper.URI_INIT_CONSTANTS, null, null, null, null);
    try {
      if (c != null && c.moveToFirst()) {
        // Column 15 is expected to hold the package version in the constants table.
        result = c.getString(15) /* PKG_VERSION */;
      } else {
        result = getAppVersionName(context);
      }
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }
    
    // An empty stored version is handled like a missing one; a null column value is still returned
    // as null.
    if ("".equals(result)) {
      result = getAppVersionName(context);
    }

    return result;
  }
  
  public static Notification createEmptyNotification(final Context ctx, final CharSequence message) {
    // Message is the ticker text and the icon is the system upload icon; ctx is not used.
    return new Notification(android.R.drawable.stat_sys_upload, message, System.currentTimeMillis());
  }
  
  /**
   * Sets text to the view and makes it visible or makes it invisible (if num <= 0).
   * @param view view to set value
   * @param num new value
   */
  public static void setNumOrHide(TextView view, int num) {
    if (view != null) {
      if (num > 0) {
        view.setText(String.valueOf(num));
        view.setVisibility(View.VISIBLE);
      } else {
        view.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Parse integer value from string without exception.
   * @param number number as string
   * @return integer value or 0 when error happened
   */
  public static int parseInt(String number) {
    // Returns 0 both for "0" and for null or malformed input, so callers cannot tell them apart.
    int result;
    try {
      result = Integer.parseInt(number);
    } catch (NumberFormatException e) {
      Log.d(TAG, "Bad int " + number, e);
      result = 0;
    }
    return result;
  }

  /**
   * Parse long value from string without exception.
   * @param number number as string
   * @return long value or 0 when error happened
   */
  public static long parseLong(String number) {
    long result;
    try {
      result = Long.parseLong(number);
    } catch (NumberFormatException e) {
      Log.d(TAG, "Bad long " + number, e);
      result = 0;
    }
    return result;
  }
  
  /**
   * Parses float value from string without exception.
   * @param number number as string
   * @return float value or 0 when error happened
   */
  public static float parseFloat(String number) {
    float result;
    try {
      result = Float.parseFloat(number);
    } catch (NumberFormatException e) {
      Log.d(TAG, "Bad float " + number, e);
      result = 0;
    }
    return result;
  }

  
  /**
   * Parses boolean value (using string with zero for false). 
   * @param number number as string
   * @return result
   */
  public static boolean parseBoolean(String number) {
    // Empty or null means false; any nonzero integer means true, and text that is not a number
    // parses to 0 and so gives false.
    return !TextUtils.isEmpty(number) && parseInt(number) != 0;
  }
  
  /**
   * @param date string date in default format
   * @return parsed date or null if error is present
   */
  public static synchronized Date parseDate(String date) {
    // SimpleDateFormat is not thread-safe; the synchronized methods keep the shared SDF to one
    // thread at a time.
    return parseDate(date, SDF);
  }
  
  /**
   * @param date string date
   * @param sdf date format
   * @return parsed date or null if error is present
   */
  public static synchronized Date parseDate(String date, SimpleDateFormat sdf) {
    // The lock is on the class, so a format passed in is only protected while every caller goes
    // through these methods.
    Date result;
    try {
      result = sdf.parse(date);
    } catch (ParseException pe) {
      result = null;
      Log.d(TAG, "Bad date " + date, pe);
    }
    return result;
  }

  /**
   * Only an app installed in the system image reads the key file under the system root; otherwise,
   * or on any failure, the result is null.
   */
  public static String getPreinstalledKey(Context context) {
    String result = null;
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
      if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) { 
        InputStream is = new FileInputStream(new File(Environment.getRootDirectory(), "etc/gartador.key"));
        InputStreamReader isReader = new InputStreamReader(is);
        BufferedReader bReader = new BufferedReader(isReader);
        StringBuilder tempResult = new StringBuilder();
        String line;
        try {
          while ((line = bReader.readLine()) != null) {
            // Lines are joined with no separator, so a key split across lines is read as one string.
            tempResult.append(line);
          }
        } finally {
          bReader.close();
        }
        result = tempResult.toString().trim();
        // the key is limited to 256 characters
        result = result.substring(0, result.length() > 256 ? 256 : result.length());
        if (Constants.DEBUG_GUI) {
          Log.i(TAG, "This is preinstalled application!");
        } 
      }
    } catch (Exception e) {
      Log.w(TAG, "Reading preinstalled key error." + e);
    }
    return result;
  }

  /**
   * Get Wi-Fi enabled status.
   * @param ctx application context
   * @return {@code true} if Wi-Fi is enabled
   */
  public static boolean isWifiEnabled(final Context ctx) {
    // Any exception from the Wi-Fi manager is reported as disabled instead of being thrown.
    WifiManager wfManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    boolean wifiEnabled = false;
    try {
      wifiEnabled = wfManager.isWifiEnabled();
    } catch (Exception ingored) {
    }
    return wifiEnabled;
  }
  
  /**
   * Get GPS enabled status.
   * @param ctx context
   * @return {@code true} if GPS is enabled
   */
  public static boolean isGpsEnabled(final Context ctx) {
    boolean result = false;
    try {
      // A missing location service or a failing provider query gives false.
      result = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ignored) {
    }
    return result;
  }
  
  /**
   * Get network enabled status.
   * @param ctx context
   * @return {@code true} if network location is enabled
   */
  public static boolean isNetworkEnabled(final Context ctx) {
    boolean result = false;
    try {
      result = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception ignored) {
    }
    return result;
  }

  public static int getCheckedItemCount(final ListView listView) {
    return getCheckedItemIds(listView).length;
  }
  
  /**
   * The platform's getCheckedItemIds is only used from API 8; earlier versions rebuild ids from
   * the checked positions.
   */
  public static long[] getCheckedItemIds(final ListView listView) {
    long[] ids;
    if (Build.VERSION.SDK_INT >= 8) {
      ids = listView.getCheckedItemIds();
    } else {
      ArrayList<Long> idsList = new ArrayList<Long>();
      final SparseBooleanArray array = listView.getCheckedItemPositions();
      for (int i = 0; i < array.size(); ++i) {
        // The sparse array also keeps positions that were unchecked, set to false, and they must
        // be skipped.
        if (array.valueAt(i)) {
          idsList.add(listView.getItemIdAtPosition(array.keyAt(i)));
        }
      }
      ids = new long[idsList.size()];
      for (int i = 0; i < idsList.size(); i++) {
        ids[i] = idsList.get(i);
      }
    }
    return ids;
  }
  


}
