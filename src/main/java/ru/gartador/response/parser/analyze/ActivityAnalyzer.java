/*
 * Applies a general server response to local state through the service's ContentResolver. It adds
 * the response's notification counters to the stored totals, stores new notifications and queues
 * up to five of their texts as tips, and writes balances. It also clears a pending e-mail change,
 * refreshes the cached dashboard and constants when their version ids change or a reset is
 * requested, and starts logout if the server demands it. analyze runs these steps in that order
 * and always returns null. A null session cursor in the e-mail step returns early, so the
 * dashboard, constants and logout steps are skipped.
 */
package ru.gartador.response.parser.analyze;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.InitButtonData;
import ru.gartador.data.InitConstantsData;
import ru.gartador.data.InitDashboardData;
import ru.gartador.data.InitPackData;
import ru.gartador.data.NotificationCounters;
import ru.gartador.data.UserNotification;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.Response;
import ru.gartador.service.GartadorService;
import ru.gartador.utils.GUIUtils;

public class ActivityAnalyzer extends ContextAnalyzer<ParserContext> {
    private static final String TAG = "ActivityAnalyzer";
    private static final boolean DEBUG = Constants.DEBUG_UTILS;

    /**
     * Reads the first row of the counters URI, combines it with the given delta through
     * NotificationCounters.add and writes the result back. The update has no selection, so it
     * applies to whatever rows the provider maps to that URI. Both analyze here and other callers
     * can use it to accumulate counts.
     */
    public static void incrementNotificationsCount(ContentResolver resolver, NotificationCounters counters) {
        Cursor c = resolver.query(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS, null, null, null, null);

        NotificationCounters currentCounters;
        try {
            c.moveToFirst();

            currentCounters = NotificationCounters.Contract.fromCursor(c, new NotificationCounters());
        } finally {
            c.close();
        }

        currentCounters.add(counters);

        // The map is presized to the contract's column count and filled by toContentValues with
        // every counter field.
        ContentValues cv = new ContentValues(NotificationCounters.Contract.COLUMNS.length);
        cv = NotificationCounters.Contract.toContentValues(currentCounters, cv);

        resolver.update(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS, cv, null, null);
    }

    @Override
    public Uri analyze(ParserContext parserContext, GartadorService context) {
        Response r = parserContext.getResponse();

        ContentResolver resolver = context.getContentResolver();

        // Counters are stored first, so they are kept even when a later step returns early.
        incrementNotificationsCount(resolver, r.getCounters());

        List<UserNotification> notifications;
        // The current user id stamps each stored notification and forms the "id=" selection used
        // for balance and e-mail updates.
        long uid = context.getGartador().getAuthManager().getUserId();

        notifications = r.getNotifications();

        ContentValues cv = new ContentValues();
        if (notifications != null && !notifications.isEmpty()) {
            ArrayList<String> toastMessages = new ArrayList<String>();

            // One map is reused for every insert, and the clear after each insert makes every
            // notification start from an empty map.
            cv = new ContentValues(UserNotification.Contract.COLUMNS.length);

            for (int i = 0; i < notifications.size(); i++) {
                UserNotification currNotif = notifications.get(i);

                // At most five texts are collected, skipping notifications marked hide-toast or
                // without text. With eight notifications where only the second is hidden, the
                // texts of the first and third to sixth are taken, and all eight are still
                // inserted.
                if (toastMessages.size() < 5 && !currNotif.isHideToast() && currNotif.getText() != null) {
                    toastMessages.add(currNotif.getText());
                }

                currNotif.setUserId(uid);
                cv = UserNotification.Contract.toContentValues(currNotif, cv);
                resolver.insert(GartadorContentProvider.Helper.URI_NOTIFICATION, cv);
                cv.clear();
            }

            // The cleanup service is started once per batch, after all inserts.
            context.startService(Gartador.cleanupNotificationsIntent(context));

            // The tip texts travel as query parameters tip_to_show0 to tip_to_show4 on the system
            // tip URI, and the update passes no values. If every notification was filtered out,
            // the URI is still updated with no parameters.
            Uri.Builder builder = GartadorContentProvider.Helper.URI_SYSTEM_TIP.buildUpon();

            for (int j = 0; j < toastMessages.size(); j++) {
                builder.appendQueryParameter("tip_to_show" + j, toastMessages.get(j));
            }

            Uri uri = builder.build();
            resolver.update(uri, null, null, null);
        }

        if (DEBUG) {
            Log.d(TAG, "balance " + r.getBalance() + "/" + r.getBonusBalance());
        }

        // Balances are written only when both are non-negative. For example, a balance of 150 with
        // a bonus of -1 writes neither value and logs a warning instead.
        if (r.getBalance() >= 0 && r.getBonusBalance() >= 0) {
            String selection = "id=" + uid;
            cv = new ContentValues(2);
            cv.put("balance", r.getBalance());
            cv.put("bonus_balance", r.getBonusBalance());
            resolver.update(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv, selection, null);
        } else {
            Log.w(TAG, "Wrong balance value!. B: " + r.getBalance() + " BB: " + r.getBonusBalance() + " uid: " + uid + "\nPosted to wrong context?");
        }

        // A non-null new e-mail means the change was confirmed. The pending fields are reset to ""
        // and 0 on the current user row before the session identifier is examined.
        if (r.getNewEmail() != null) {
            if (DEBUG) {
                Log.d("EditProfileA", "got new e-mail: " + r.getNewEmail());
            }

            String selection = "id=" + uid;
            cv = new ContentValues(2);
            cv.put("new_email", "");
            cv.put("confirm_email", 0);
            resolver.update(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv, selection, null);

            Cursor c = resolver.query(GartadorContentProvider.Helper.URI_SESSION_INFO, new String[]{"id"}, null, null, null);
            if (c == null) {
                return null;
            }
            try {
                c.moveToFirst();

                String identifier = c.getString(3);

                // Only an identifier containing "@" is replaced by the new address, so other
                // identifiers stay unchanged. The map is cleared first, so only the "id" column is
                // sent.
                if (identifier.contains("@")) {
                    cv.clear();

                    cv.put("id", r.getNewEmail());
                    resolver.update(GartadorContentProvider.Helper.URI_USER_IDENTIFIER, cv, null, null);
                }
            } finally {
                c.close();
            }

            // The toast is shown even when the identifier was not replaced.
            GUIUtils.showToast(context.getApplicationContext(), context.getApplicationContext().getString(R.string.email_confirmed, r.getNewEmail()));
        }

        // Dashboard rows are stored per locale and stamped with a version id. A changed version
        // deletes the rows of the old version and inserts the new buttons. A matching version
        // leaves both the rows and the init pack untouched. No stored row inserts the buttons
        // without a delete.
        InitDashboardData dData = r.getInitDashboard();
        if (dData != null) {
            if (!dData.isResetAll()) {
                Cursor cursor = resolver.query(GartadorContentProvider.Helper.URI_INIT_DASHBOARD, null, "lang=?", new String[]{InitPackData.getLocale()}, null);

                try {
                    String newDVersionId = dData.getDashboardVersionId();
                    String lang = InitPackData.getLocale();
                    if (cursor != null && cursor.moveToFirst()) {
                        // The value read at index 13 is compared with the incoming version id. An
                        // equal value skips the whole refresh.
                        String savedDVersionId = cursor.getString(13);
                        if (!savedDVersionId.equals(newDVersionId)) {
                            context.getGartador().getInitPack().setDashboard(dData);
                            resolver.delete(GartadorContentProvider.Helper.URI_INIT_DASHBOARD, "dashboard_version=?", new String[]{savedDVersionId});
                            HashMap<Integer, InitButtonData> buttons = dData.getDashboardButtons();

                            // The head button is put into the same map under its own index, so it
                            // is stored as one more row. It replaces any dashboard button that
                            // already uses that index.
                            buttons.put(dData.getHeadButton().getIndex(), dData.getHeadButton());

                            for (InitButtonData b : buttons.values()) {
                                b.setVersion(newDVersionId);
                                b.setLang(lang);
                                resolver.insert(GartadorContentProvider.Helper.URI_INIT_DASHBOARD, InitButtonData.Contract.toContentValues(b, new ContentValues()));
                            }
                        }
                    } else {
                        context.getGartador().getInitPack().setDashboard(dData);
                        HashMap<Integer, InitButtonData> buttons = dData.getDashboardButtons();
                        buttons.put(dData.getHeadButton().getIndex(), dData.getHeadButton());

                        for (InitButtonData b : buttons.values()) {
                            b.setVersion(newDVersionId);
                            b.setLang(lang);
                            resolver.insert(GartadorContentProvider.Helper.URI_INIT_DASHBOARD, InitButtonData.Contract.toContentValues(b, new ContentValues()));
                        }
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } else {
                // Only rows of the current locale are removed, so dashboards cached for other
                // languages remain.
                resolver.delete(GartadorContentProvider.Helper.URI_INIT_DASHBOARD, "lang=?", new String[]{InitPackData.getLocale()});
                // The empty dashboard replaces the one held by the init pack.
                dData = new InitDashboardData(context);
                context.getGartador().getInitPack().setDashboard(dData);
            }
        }

        // Constants are kept as one stored row. They are rewritten only when the version read at
        // index 15 differs from the incoming one. If no row exists, nothing is written and the
        // init pack keeps its current constants.
        InitConstantsData cData = r.getInitConstants();
        if (cData != null) {
            if (DEBUG) {
                Log.i(TAG, cData.toString());
            }
            if (!cData.isResetAll()) {
                Cursor cursor = resolver.query(GartadorContentProvider.Helper.URI_INIT_CONSTANTS, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            String newCVersionId = cData.getConstantsVersionId();

                            String savedCVersionId = cursor.getString(15);

                            if (!savedCVersionId.equals(newCVersionId)) {
                                context.getGartador().getInitPack().setConstants(cData);
                                resolver.update(GartadorContentProvider.Helper.URI_INIT_CONSTANTS, InitConstantsData.Contract.toContentValues(cData, new ContentValues()), null, null);
                            }
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } else {
                // A reset deletes every stored constants row and gives the init pack a freshly
                // constructed InitConstantsData.
                resolver.delete(GartadorContentProvider.Helper.URI_INIT_CONSTANTS, null, null);
                cData = new InitConstantsData();
                context.getGartador().getInitPack().setConstants(cData);
            }
        }

        // Logout is started through a service intent. The server's message is shown only when it
        // is non-empty.
        if (r.isForceLogout()) {
            context.startService(Gartador.logoutIntent(context));
            if (!TextUtils.isEmpty(r.getForceLogoutMessage())) {
                GUIUtils.showToast(context.getApplicationContext(), r.getForceLogoutMessage());
            }
        }

        return null;
    }
}
