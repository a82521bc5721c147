package ru.gartador.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.PositionData;

/**
 * Some useful methods for debugging.
 *
 */
public final class DebugUtils {

  /** User coords notification id. */
  private static final int SELF_COORDS_MSG_ID = 1000;
  /** Server coords notification id. */
  private static final int SERVER_COORDS_MSG_ID = 1001;
  /** Incoming network coords notification id. */
  private static final int IN_COORDS_MSG_ID = 1002;
  /** Provided information notification id. */
  private static final int PROVIDED_INFO = 1003;
  /** Delta notification id. */
  private static final int LOC_DELTA_MSG_ID = 1004;

  /** Utility methods are private. */
  private DebugUtils() {
  }

  /**
   * Write message to SD.
   * 
   * @param message Message to write
   */
  private static void writeToSDLog(String message) {
    // Each call opens, appends and closes the file, and an IO failure is logged without stopping
    // the caller.
    try {
      File log = new File(Environment.getExternalStorageDirectory(), "gartador-location-log.txt");
      // A new file is created on first write; after that lines are appended.
      boolean append = log.exists();
      OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(log, append), "UTF-8");
      try {
        osw.append(new Date() + " --> " + message + "\n");
      } finally {
        osw.close();
      }
    } catch (IOException e) {
      Log.w("DebugUtils", "Cannot write to file", e);
    }
  }

  /**
   * Displays debug message.
   * 
   * @param context Application context
   * @param tickerText Ticker text
   * @param contentTitle Content title
   * @param contentText Content text message
   * @param messageId Message id
   */
  private static void displayDebugMessage(Context context, String tickerText, String contentTitle, String contentText, int messageId) {
    // Each message id keeps one notification, so a new message replaces the earlier one with the
    // same id.
    if (Constants.DEV_MODE) {
      NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      long when = System.currentTimeMillis();
      Notification notification = new Notification(R.drawable.icon, tickerText, when);
      PendingIntent pentent = PendingIntent.getActivity(context, 0, Gartador.dashboardIntent(context), 0);
      notification.setLatestEventInfo(context, contentTitle, contentText, pentent);
      // Setting flags replaces all of them, so the notification stays ongoing and cannot be swiped
      // away.
      notification.flags = Notification.FLAG_ONGOING_EVENT;
      nManager.notify(messageId, notification);
    }
  }

  /**
   * Displays user self coordinates.
   * 
   * @param context Application context
   * @param data Position data
   */
  public static void displaySelfCoords(Context context, Location data) {
    if (Constants.DEV_MODE) {
      final String timeStr = String.format("%tT", data.getTime());
      final StringBuilder sb = new StringBuilder()
          .append(Format.coordinates(context, data.getLatitude(), data.getLongitude()))
          .append('\n').append(data.getAccuracy()).append(" (").append(data.getProvider()).append(") ").append(timeStr);
      displayDebugMessage(context, "App location", "App location " + timeStr, sb.toString(), SELF_COORDS_MSG_ID);
      writeToSDLog("App location: " + sb.toString());
    }
  }

  /**
   * Displays last received server data in notification bar.
   * 
   * @param context Application context
   * @param pos Position response
   */
  public static void displayServerCoords(Context context, PositionData pos) {
    if (Constants.DEV_MODE) {
      final StringBuilder sb = new StringBuilder()
          .append(Format.coordinates(context, pos.getLatitude(), pos.getLongitude()))
          .append('\n').append(pos.getPrecision()).append(" - ").append(pos.getPosTypeName());
      displayDebugMessage(context, "Server location", String.format("Server location %1$tH:%1$tM:%1$tS",
          System.currentTimeMillis()), sb.toString(), SERVER_COORDS_MSG_ID);
      writeToSDLog("Server location: " + sb.toString());
    }
  }

  /**
   * Displays data incoming by Android LocationProvider.
   * 
   * @param context Application context
   * @param data Position data
   */
  public static void displayGoogleCoords(Context context, Location data) {
    // Only locations from the network provider are shown; other providers are ignored.
    if (Constants.DEV_MODE && "network".equals(data.getProvider())) {
      final String timeStr = String.format("%tT", data.getTime());
      final StringBuilder sb = new StringBuilder()
          .append(Format.coordinates(context, data.getLatitude(), data.getLongitude()))
          .append('\n').append(data.getAccuracy()).append('\t').append(timeStr);
      displayDebugMessage(context, "Incoming location", String.format("Google location %1$tH:%1$tM:%1$tS",
          System.currentTimeMillis()), sb.toString(), IN_COORDS_MSG_ID);
      writeToSDLog("Google location: " + sb.toString());
    }
  }

  /**
   * Displays distance between two locations.
   * 
   * @param context Application context
   * @param data1 First location
   * @param data2 Second location
   */
  public static void displayDelta(Context context, Location data1, Location data2) {
    if (Constants.DEV_MODE) {
      // Distance in meters between the two locations.
      float d = data1.distanceTo(data2);
      final StringBuilder sb = new StringBuilder(String.valueOf(d));
      displayDebugMessage(context, "Location delta", String.format("Location delta %1$tH:%1$tM:%1$tS",
          System.currentTimeMillis()), sb.toString(), LOC_DELTA_MSG_ID);
      writeToSDLog("Location delta: " + sb.toString());
    }
  }

  /**
   * Displays message about information on this device that was sent to Gartador server.
   * 
   * @param ctx Application context
   * @param wifi Wi-Fi was sent
   * @param gsm GSM info was sent
   * @param location Location info was sent
   * @param gps GPS info was sent
   */
  public static void displayProvidedInfo(Context ctx, boolean wifi, boolean gsm, boolean location, boolean gps) {
    if (Constants.DEV_MODE) {
      StringBuilder sb = new StringBuilder();
      sb.append(wifi ? "Wi-Fi, " : "");
      sb.append(gsm ? "GSM, " : "");
      sb.append(location ? "network loc, " : "");
      sb.append(gps ? "GPS, " : "");
      displayDebugMessage(ctx, "Provided info", "Sent information about", sb.toString(), PROVIDED_INFO);
      writeToSDLog("Sent info: " + sb.toString());
    }
  }

  /**
   * Logs a message about position request.
   * @param data request data
   */
  public static void positionRequest(String data) {
    if (Constants.DEV_MODE) {
      writeToSDLog("API request: " + data);
    }
  }
  
}
