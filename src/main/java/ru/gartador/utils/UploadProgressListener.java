/*
 * Reports upload progress through status-bar notifications and optional handler messages. The
 * constructor builds three notifications up front: an ongoing one with a progress-bar layout, and
 * auto-cancelling finished and error ones. updateProgress maps each value it receives. Exactly 1
 * swaps the progress notification for the finished one, a negative value swaps it for the error
 * one, and any other value redraws the bar only once it has grown by at least STEP since the last
 * redraw. Handler messages use what 0 and carry the message text as obj.
 */
package ru.gartador.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import ru.gartador.Constants;
import ru.gartador.R;

/**
 * A listener for an image upload.
 * 
 */
public class UploadProgressListener implements com.stanfy.views.utils.AppUtils.ProgressListener {
    
    /** Logging tag. */
    static final String TAG = "UploadProgressListener";

    /** Id for progress notification. */
    static final int NOTIF_PROGRESS_ID = 101;
    /** Id for finished notification. */
    static final int NOTIF_FINISHED_ID = 102;
    /** Id for error notification. */
    static final int NOTIF_ERROR_ID = 103;
    /** Final number of max values possible. */
    static final int MAX_PROGRESS = 100;
    /** The single step. */
    private static final float STEP = 0.1f;
    /** The logging flag. */
    private static final boolean DEBUG = Constants.DEBUG_SERVICES;
    
    /** Message indexes. */
    private static final int GARTADOR_IMAGE = 0, UPLOAD_STARTED = 1,
            UPLOADING = 2, UPLOAD_FINISHED = 3, UPLOAD_ERROR = 4;

    /** Messages. */
    private String[] messages;
    /** Latest progress value showed on a screen. */
    private float lastProgress = -1;
    /** The progress notification. */
    private Notification progressNotif = null,
            finishedNotif = null,
            errorNotif = null;
    
    /** The notification manager. */
    private NotificationManager notificationManager = null;

    /** Handler. */
    private Handler handler = null;

    /**
     * Constructor.
     * @param context the context
     * @param handler a handler for text notification
     */
    public UploadProgressListener(Context context, Handler handler) {
        // With a null context every field stays null, and updateProgress then dereferences
        // notificationManager.
        if (context == null) {
            Log.e(TAG, "Context is NULL");
            return;
        }
        // The array needs at least five entries, read at the index constants declared above.
        messages = context.getResources().getStringArray(R.array.image_upload_listener);
        notificationManager = AppUtils.getNotficationManager(context);
        // Clears any error notification still showing under NOTIF_ERROR_ID before a new upload is
        // reported.
        notificationManager.cancel(NOTIF_ERROR_ID);
        progressNotif = AppUtils.createEmptyNotification(context, messages[GARTADOR_IMAGE]);
        // The user cannot clear an ongoing, no-clear notification; only the cancel calls in
        // updateProgress remove it.
        progressNotif.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        //empty intent
        final PendingIntent emptyContent = PendingIntent
                .getActivity(context, 0, new Intent(), 0);
        progressNotif.contentIntent = emptyContent;
        RemoteViews contentView;
        // API level 9 and above use the notification_upload layout, and older levels use the
        // legacy one.
        if (Build.VERSION.SDK_INT >= 9) {
            contentView = new RemoteViews(context.getPackageName(),
                    R.layout.notification_upload);
        } else {
            contentView = new RemoteViews(context.getPackageName(),
                    R.layout.notification_upload_legacy);
        }
        long time = System.currentTimeMillis();
        contentView.setTextViewText(R.id.status_title, messages[UPLOADING]);
        // %tR prints the 24-hour hour and minute, for example 14:05; it shows the start time and
        // is never updated.
        contentView.setTextViewText(R.id.status_time,
                String.format("%tR", time));
        // Determinate bar from 0 to MAX_PROGRESS, starting empty.
        contentView.setProgressBar(R.id.status_progress, MAX_PROGRESS, 0, false);
        progressNotif.contentView = contentView;
        finishedNotif = AppUtils.createNotification(
                context, messages[UPLOAD_FINISHED], emptyContent);
        finishedNotif.flags |= Notification.FLAG_AUTO_CANCEL;
        errorNotif = AppUtils.createNotification(
                context, messages[UPLOAD_ERROR], emptyContent);
        errorNotif.flags |= Notification.FLAG_AUTO_CANCEL;
        this.handler  = handler;
    }

    @Override
    public void updateProgress(float value) {
        // Exactly 1 means finished, and the finished notification is stamped and posted here.
        if (value == 1f) {
            // The progress notification is removed first, so finished and progress never show
            // together.
            notificationManager.cancel(NOTIF_PROGRESS_ID);
            finishedNotif.when = System.currentTimeMillis();
            notificationManager.notify(NOTIF_FINISHED_ID, finishedNotif);
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(0, messages[UPLOAD_FINISHED]));
            }
            if (DEBUG) {
                Log.d(TAG, "progress = " + value + "; upload finished");
            }
        } else if (value < 0) {
            // Every negative value counts as an error, whatever its size.
            notificationManager.cancel(NOTIF_PROGRESS_ID);
            errorNotif.when = System.currentTimeMillis();
            notificationManager.notify(NOTIF_ERROR_ID, errorNotif);
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(0, messages[UPLOAD_ERROR]));
            }
            if (DEBUG) {
                Log.d(TAG, "progress = " + value + "; upload error");
            }
        } else if (value - lastProgress >= STEP) {
            // lastProgress is -1 only before the first redraw, so the started message is sent
            // once, on the first drawn value.
            if (handler != null && lastProgress == -1) {
                handler.sendMessage(handler.obtainMessage(0, messages[UPLOAD_STARTED]));
            }
            progressNotif.contentView.setProgressBar(R.id.status_progress,
                    MAX_PROGRESS, (int) (value * MAX_PROGRESS), false);
            notificationManager.notify(NOTIF_PROGRESS_ID, progressNotif);
            // Gaps are measured from the last drawn value. After a draw at 0.05, a value of 0.12
            // is skipped (gap 0.07) and 0.2 is drawn (gap 0.15).
            lastProgress = value;
            if (DEBUG) {
                Log.d(TAG, "progress = " + value);
            }
        }
    }
    
}
