/*
 * Holds the lifecycle logic shared by the app's activities. Each activity creates one instance
 * with itself and forwards create, start, stop, save, destroy and key callbacks to it. onCreate
 * must run first: it builds the action bar, the notification bar and the optional location helper
 * that later callbacks dereference, and it registers a child activity with a BaseTabActivity
 * parent. onStart binds the API and location helpers and logs Flurry session data. onStop ends the
 * session and unbinds, unless postponeApiUnbind was called, in which case API unbinding waits for
 * onDestroy. onDestroy releases the helpers and drops the activity reference.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.utils.ActionBarSupport;
import ru.gartador.utils.GartadorAware;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FlurryEventStrategy;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.ImagesManagerContext;
import ru.gartador.utils.ImagesManagerContextProvider;
import ru.gartador.utils.LocationMethodsSupport;
import ru.gartador.utils.NotificationBarSupport;
import ru.gartador.utils.SearchSupport;
import ru.gartador.utils.TabActionBarSupport;

class BaseActivityBehavior implements ImagesManagerContextProvider {

    /**
     * Bundle key under which onSaveInstanceState records whether the notification bar is shown, so
     * onCreate can force it open again after recreation.
     */
    private static final String STATE_NOTIFICATIONS = "notifications_shown";

    private Activity activity;

    /**
     * Package-visible so wrapping activities read it directly; null when the activity supplies no
     * API helper, and each use checks for that.
     */
    ApiMethodsSupport<?> apiMethodsSupport;

    private SearchSupport searchSupport;
    private LocationMethodsSupport locationMethodsSupport;

    private ImagesManagerContext imagesContext;

    private NotificationBarSupport notificationBarSupport;
    private ActionBarSupport actionBarSupport;

    private FlurryEventStrategy strategy;

    /**
     * Set by postponeApiUnbind and cleared by onRestart; while true, onStop keeps the API helper
     * bound and listening, and onDestroy unbinds it instead.
     */
    private boolean postponeApiUnbind;

    public BaseActivityBehavior(Activity activity) {
        this.activity = activity;
    }

    /**
     * Dereferences both bar helpers created in onCreate, so it must run after onCreate;
     * BaseMapActivity calls it after every setContentView.
     */
    void initGuiSupport() {
        actionBarSupport.initialize(true, false);
        notificationBarSupport.initialize();
    }

    /**
     * The child is registered, and the parent's action bar notified, only when the parent is a
     * BaseTabActivity; onCreate does not use the returned flag.
     */
    private static boolean registerInParent(Activity activity) {
        boolean result;
        Activity parent = activity.getParent();
        if (parent != null && parent instanceof BaseTabActivity) {
            BaseTabActivity btabActivity = (BaseTabActivity) parent;
            btabActivity.registerChild(activity);
            btabActivity.getActionBarSupport().onNewChild();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    protected void initSearchSupport(View contentView, SearchSupport.OnSearchListener listener) {
        searchSupport = new SearchSupport(contentView, listener);
    }

    protected void initSearchSupport(Activity activity,
            SearchSupport.OnSearchListener listener) {
        searchSupport = new SearchSupport(activity, listener);
    }

    void onCreate(Bundle savedInstanceState, ApiMethodsSupport<?> apiOperationsHelper,
            boolean isLocationMethods) {

        apiMethodsSupport = apiOperationsHelper;

        // A SearchActivity hosted in a parent gets location support bound to that parent, anything
        // else to itself. The helper is built either way but kept only when isLocationMethods is
        // true, so null means location is off and onStart/onStop skip it.
        LocationMethodsSupport locationMethodsSupport = activity instanceof SearchActivity
                && activity.getParent() != null ? new LocationMethodsSupport(
                activity.getParent()) : new LocationMethodsSupport(activity);
        this.locationMethodsSupport = isLocationMethods ? locationMethodsSupport : null;

        // A TabActivity gets the tab-aware action bar variant.
        if (activity instanceof TabActivity) {
            actionBarSupport = new TabActionBarSupport((TabActivity) activity);
        } else {
            actionBarSupport = new ActionBarSupport(activity);
        }

        // The user id comes through GartadorAware; any other activity is logged as an error and
        // falls back to id 0 instead of failing.
        long userId;
        if (activity instanceof GartadorAware) {
            userId = ((GartadorAware) activity).getGartador().getAuthManager().getUserId();
        } else {
            Log.e(getClass().getSimpleName(), "Invalid activity class: "
                    + activity.getClass().getName());
            userId = 0;
        }

        notificationBarSupport = new NotificationBarSupport(activity, this, userId);
        registerInParent(activity);

        // Reopens a bar that was shown when state was saved; a missing key reads as false.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_NOTIFICATIONS, false)) {
            notificationBarSupport.force();
        }
    }

    void onStart() {
        Gartador gartador = (Gartador) activity.getApplication();
        long id = gartador.getAuthManager().getUserId();

        FlurryHelper.onStartSession(activity, Constants.FLURRY_KEY, Long.toString(id));

        // Bind before registering the listener; onStop and onDestroy undo these in reverse order.
        if (apiMethodsSupport != null) {
            apiMethodsSupport.bind();
            apiMethodsSupport.registerListener();
        }

        if (locationMethodsSupport != null) {
            locationMethodsSupport.bind();
        }

        notificationBarSupport.renewNotifications();

        // Only CollectStatsActivity screens send an event; a null params map selects the
        // parameterless onEvent overload.
        if (activity instanceof CollectStatsActivity) {
            strategy = FlurryEventStrategy.getInstance(activity);
            String eventId = strategy.resolveEventId();
            Map<String, String> params = strategy.resolveEventParams();

            if (params == null) {
                FlurryHelper.onEvent(eventId);
            } else {
                FlurryHelper.onEvent(eventId, params);
            }

        }

        Intent intent = activity.getIntent();
        if (intent != null) {
            analyzeIntent(intent);
        }
    }

    /**
     * A notification id travels in the _notification_src_ extra; ids of 0 or less, including the
     * default -1 when the extra is absent, are ignored, otherwise that notification is marked with
     * false.
     */
    private void analyzeIntent(Intent intent) {
        long notificationId = intent.getLongExtra("_notification_src_", -1);
        if (notificationId > 0) {
            notificationBarSupport.markNotification(notificationId, false);
        }
    }

    /**
     * onRestart runs before onStart when returning from the stopped state; clearing the flag makes
     * the next onStop unbind as usual.
     */
    void onRestart() {
        postponeApiUnbind = false;
    }

    void onStop() {
        FlurryHelper.onEndSession(activity);
        // Skipped while unbinding is postponed; the helper then stays bound through the stop and
        // is released in onDestroy.
        if (apiMethodsSupport != null && !postponeApiUnbind) {
            apiMethodsSupport.removeListener();
            apiMethodsSupport.unbind();
        }

        if (locationMethodsSupport != null) {
            locationMethodsSupport.unbind();
        }
    }

    void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_NOTIFICATIONS,
                notificationBarSupport.isNotificationsShown());
    }

    void onDestroy() {
        // Counterpart of the skipped unbind in onStop: runs only if postponing was still in effect
        // at the last stop.
        if (apiMethodsSupport != null && postponeApiUnbind) {
            apiMethodsSupport.removeListener();
            apiMethodsSupport.unbind();
        }

        if (imagesContext != null) {
            imagesContext.flush();
        }

        if (notificationBarSupport != null) {
            notificationBarSupport.destroy();
        }

        if (actionBarSupport != null) {
            actionBarSupport.destroy();
        }

        // With the activity reference cleared, the bar getters below return null for a destroyed
        // behavior.
        apiMethodsSupport = null;
        locationMethodsSupport = null;
        imagesContext = null;
        notificationBarSupport = null;
        actionBarSupport = null;

        activity = null;
    }

    boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the notification bar reports it handled it; other keys and
        // unhandled Back return false so the activity can process them.
        return keyCode == KeyEvent.KEYCODE_BACK && notificationBarSupport.processBackButton();
    }

    protected void searchRequested() {
        if (searchSupport != null) {
            searchSupport.onSearchKeyPressed();
        }
    }

    /**
     * A child inside a NotificationBarActivity parent uses the parent's bar instead of its own;
     * returns null after onDestroy.
     */
    public NotificationBarSupport getNotificationBarSupport() {
        NotificationBarSupport result;
        if (activity == null) {
            result = null;
        } else {
            Activity parent = activity.getParent();
            if (parent != null && parent instanceof NotificationBarActivity) {
                result = ((NotificationBarActivity) parent).getNotificationBarSupport();
            } else {
                result = this.notificationBarSupport;
            }
        }
        return result;
    }

    /**
     * Same parent-first lookup as the notification bar, for ActionBarActivity parents.
     */
    public ActionBarSupport getActionBarSupport() {
        ActionBarSupport result;
        if (activity == null) {
            result = null;
        } else {
            Activity parent = activity.getParent();
            if (parent != null && parent instanceof ActionBarActivity) {
                result = ((ActionBarActivity) parent).getActionBarSupport();
            } else {
                result = this.actionBarSupport;
            }
        }
        return result;
    }

    public SearchSupport getSearchSupport() {
        return searchSupport;
    }

    /**
     * Created lazily on first request and kept until onDestroy flushes and drops it.
     */
    @Override
    public ImagesManagerContext getImagesContext() {
        if (imagesContext == null) {
            imagesContext = new ImagesManagerContext(activity);
        }
        return imagesContext;
    }

    LocationMethodsSupport getLocationMethodsSupport() {
        return this.locationMethodsSupport;
    }

    /**
     * Call before the activity stops to keep the API connection through onStop.
     */
    public void postponeApiUnbind() {
        this.postponeApiUnbind = true;
    }
}
