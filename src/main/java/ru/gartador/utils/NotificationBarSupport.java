package ru.gartador.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.stanfy.content.NotifyingAsyncQueryHandler;

import java.lang.ref.WeakReference;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.NotificationCounters;
import ru.gartador.data.UserNotification;

/**
 * Helps to manage notifications.
 */
public class NotificationBarSupport implements
    View.OnClickListener,
    NotifyingAsyncQueryHandler.AsyncQueryListener,
    AdapterView.OnItemClickListener,
    AbsListView.OnScrollListener,
    Destroyable {

  /** Delimiter animation duration. */
  public static final int ANIMATION_DURATION = 400;

  /** ID of a view with main items. */
  public static final int MAIN_VIEW_ID = 0;
  /** ID of a view with notifications. */
  public static final int NOTIF_VIEW_ID = 1;

  /** Logging tag. */
  private static final String TAG = "NotificationsBar";

  /** Token notifications. */
  private static final int TOKEN_NOTIFICATIONS = 2;
  /** Token notification count. */
  private static final int TOKEN_NOTIFICATION_COUNT = 1;
  /** Token notification read. */
  private static final int TOKEN_NOTIFICATION_UNREAD = 7;
  /** Token system tip. */
  private static final int TOKEN_SYSTEM_TIP = 4;
  /** Token notification clear */
  private static final int TOKEN_NOTIFICATIONS_CLEAR = 5;
  /** Token notification read all. */
  private static final int TOKEN_NOTIFICATIONS_UNREAD_ALL = 6;
  /** Token count update. */
  private static final int TOKEN_NOTIFICATIONS_UPDATE = 3;
  /** Events plurals. */
  private static final int[] EVENTS_PLURALS = new int[] {R.string.notifications, R.string.notifications1, R.string.notifications2};
  /** Selection for uid. */
  private static final String UID_SELECTION = "uid = ?";

  /** Layout flipper. */
  private ViewFlipper flipper;
  /** Fake notification bar. */
  private View fakeNotifBar;
  /** Real notification bar. */
  private View realNotifBar;
  /** Counter of  notifications in fake bar. */
  private TextView fakeNotifCounter;
  /** Counter of  notifications in real bar. */
  private TextView realNotifCounter;
  /** Plural header of all notifications. */
  private TextView fakeNotifText;
  /** Header of all notifications. */
  private TextView realNotifText;
  /** Items. */
  private ListView notificationsList;
  /** Placeholder for situations with nothing to show item. */
  private View noNotifications;
  /** Spinner showing while waiting. */
  private View waitSpinner;
  /** Clear button showing near items. */
  private View clearButton;
  /** Adapter for list of notifications. */
  private NotificationsAdapter listAdapter = null;
  /** Async handler to perform queries. */
  private NotifyingAsyncQueryHandler queryHandler;

  private Activity activity;

  /**
   * Held weakly so this helper does not keep the images context provider alive; it may return
   * null, and the adapter is then built without an images context.
   */
  private final WeakReference<ImagesManagerContextProvider> imagesManagerProviderRef;

  /** Helps to determine when data is ready to show. */
  private boolean isListReady = false;
  /** Indicates that notifications should be shown right after initialization. */
  private boolean force = false;
  /** Inflate flag. */
  private boolean inited = false;
  /** User Id. */
  private String uid = null;

  /** Broadcast receiver. */
  private BroadcastReceiver broadcastReceiver;

  /** Moving in from the top. */
  private Animation sInFromTop;
  /** Moving out to the top. */
  private Animation sOutToTop;
  /** Moving in from the bottom. */
  private Animation sInFromBottom;
  /** Moving out to the bottom. */
  private Animation sOutToBottom;

  /**
   * Constructor.
   * @param activity activity
   * @param contextProvider image manager context provider
   * @param uid user identifier
   */
  public NotificationBarSupport(final Activity activity, final ImagesManagerContextProvider contextProvider, final long uid) {
    this.activity = activity;
    this.uid = String.valueOf(uid);
    queryHandler = new NotifyingAsyncQueryHandler(activity.getContentResolver(), this);
    imagesManagerProviderRef = new WeakReference<ImagesManagerContextProvider>(contextProvider);
  }

  /**
   * Force showing notifications on the next initialization.
   */
  public void force() {
    this.force = true;
  }

  /**
   * @return inflated and ready yes/no
   */
  public boolean barIsEnable() {
    return inited;
  }

  /**
   * @return whether the notifications bar is shown or not
   */
  public boolean isNotificationsShown() {
    // This is false before initialization and after destroy, because flipper is null then.
    return flipper != null && flipper.getDisplayedChild() == NOTIF_VIEW_ID;
  }

  public void initialize() {

    // Init views.
    final Activity a = activity;
    flipper = (ViewFlipper) a.findViewById(R.id.notifications_flipper);
    // Without the flipper nothing else is looked up; inited stays false, so renewNotifications,
    // the broadcast receiver and the view cleanup in destroy are all skipped.
    if (flipper == null) {
      inited = false;
    } else {

      // Buttons, texts, counters
      fakeNotifBar = flipper.findViewById(R.id.notification_bar_banner);
      fakeNotifBar.setOnClickListener(this);
      realNotifBar = flipper.findViewById(R.id.notif_bar);
      realNotifBar.setOnClickListener(this);
      fakeNotifCounter = (TextView) flipper.findViewById(R.id.button_notification);
      realNotifCounter = (TextView) flipper.findViewById(R.id.button_notif);
      fakeNotifText = (TextView) flipper.findViewById(R.id.notification);
      realNotifText  = (TextView) flipper.findViewById(R.id.notif);
      clearButton = flipper.findViewById(R.id.notif_clear_button);
      clearButton.setOnClickListener(this);

      // List of items
      notificationsList = (ListView) flipper.findViewById(R.id.notifications_list);
      notificationsList.setOnItemClickListener(this);
      notificationsList.setOnScrollListener(this);
      notificationsList.setItemsCanFocus(true);
      
      final View container = flipper.findViewById(R.id.notifications_container);
      waitSpinner = container.findViewById(R.id.state_progress);
      noNotifications = container.findViewById(R.id.notifications_none);

      sInFromTop = AnimationUtils.loadAnimation(a, R.anim.slidein_from_top);
      sInFromTop.setDuration(ANIMATION_DURATION);
      sOutToTop = AnimationUtils.loadAnimation(a, R.anim.slideout_to_top);
      sOutToTop.setDuration(ANIMATION_DURATION);
      sInFromBottom = AnimationUtils.loadAnimation(a, R.anim.slidein_from_bottom);
      sInFromBottom.setDuration(ANIMATION_DURATION);
      sOutToBottom = AnimationUtils.loadAnimation(a, R.anim.slideout_to_bottom);
      sOutToBottom.setDuration(ANIMATION_DURATION);

      // When forced, notifications are shown without animation
      if (force) {
        showNotifications(false);
      }
      // The flag is reset even when the views are missing, but in that case this line is not
      // reached and force stays set for the next initialize call.
      force = false;
      // The bar inflated correctly
      inited = true;
    }

    // This call does nothing unless initialization succeeded, and it also does nothing if a
    // receiver is already registered, so calling initialize again does not register a second one.
    setupBroadcastReceiver();

    // Do not fill other items. Create on demand.

  }

  /** Setups BroadcastReceiver for new notifications if needed. */
  private void setupBroadcastReceiver() {

    final BroadcastReceiver r = broadcastReceiver;
    final Context ctx = activity;
    // The receiver is saved only after registration succeeds, so removeBroadcastReceiver never
    // unregisters a receiver that was never registered.
    if (inited && ctx != null && r == null) {
      final BroadcastReceiver r2 = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
          renewNotifications();
        }
      };
      try {
        ctx.registerReceiver(r2, Gartador.updateNotificationsGUIFilter());
        broadcastReceiver = r2;
      } catch (Exception e) {
        Log.e(TAG, "Cannot register broadcast receiver", e);
      }
    }

  }

  /** Remove existing BroadcastReceiver if needed. */
  private void removeBroadcastReceiver() {
    final Context ctx = activity;
    final BroadcastReceiver r = broadcastReceiver;
    if (ctx != null && r != null) {
      ctx.unregisterReceiver(r);
      broadcastReceiver = null;
    }
  }

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.notification_bar_banner:
        showNotifications(true);
        break;
      case R.id.notif_bar:
          hideNotifications();
        break;
      case R.id.notif_clear_button:
        // Only for non empty list
        GUIUtils.confirm(activity, R.string.notifications_delete_confirm,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                // Counters are not reset here because clearNotifications zeroes them itself, and
                // marking rows read just before deleting them would be wasted work.
                hideNotifications(true, false);
                clearNotifications();
              }
            }
            );
        break;
      default:
        break;
    }
  }

  @Override
  public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
    TargetLinksHelper.onItemClick(listAdapter, view, position, true);

    // The clicked row is read from the adapter's cursor, and the update runs only for unread rows
    // so items already read cause no database write.
    final UserNotification n = UserNotification.Contract.fromCursor((Cursor) adapter.getItemAtPosition(position), new UserNotification(), false);
    if (n.isUnread()) {
      markNotification(id, false);
    }
  }

  @Override
  public void onDeleteComplete(final int token, final Object cookie, final int resultCount) {
    switch (token) {
      case TOKEN_NOTIFICATIONS_CLEAR:
        // The list is reloaded only once the delete has finished, so the rows just removed are not
        // read back.
        renewNotifications();
        break;
      default:
        break;
    }
  }

  @Override
  public void onInsertComplete(final int token, final Object cookie, final Uri uri) {
    // nop
  }

  @Override
  public void onUpdateComplete(final int token, final Object cookie, final int resultCount) {
    switch (token) {
      case TOKEN_NOTIFICATIONS_UPDATE:
        // Count was updated.
        setNotificationNumber(0);
        break;
      case TOKEN_NOTIFICATIONS_UNREAD_ALL:
        // mark read all
        renewNotifications();
        break;
      // Marking a single item is answered with a count reload and an in-place requery, not a full
      // renewNotifications, so the adapter and scroll position are kept.
      case TOKEN_NOTIFICATION_UNREAD: {
        // mark read
        if (listAdapter != null) {
          reloadNotificationsCount();
          // Rebuild list.
          final Cursor c = listAdapter.getCursor();
          if (c != null) {
            c.requery();
          }
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {

    // The cursor is used without a null check and is positioned on its first row before any branch
    // reads it, so the count and tip branches can read column values straight away.
    cursor.moveToFirst();

    switch (token) {
      case TOKEN_NOTIFICATION_COUNT: {
        final NotificationCounters j = new NotificationCounters();
        // Set notification number.
        final int notificationsCount = NotificationCounters.Contract.fromCursor(cursor, j).getNotificationsCount();
        setNotificationNumber(notificationsCount);
        cursor.close();
      } break;
      case TOKEN_NOTIFICATIONS:
        // An empty result drops the adapter entirely, and showList then treats a null adapter as
        // the "no notifications" state, so the adapter being null is what signals an empty list.
        if (cursor.getCount() == 0) {
          // Nothing to do.
          cursor.close();
          if (listAdapter != null) {
            // The old cursor is closed by hand because the adapter is discarded rather than given
            // a new cursor through changeCursor.
            listAdapter.getCursor().close();
            listAdapter = null;
          }
        } else {
          // New data
          if (listAdapter == null) {
            final ImagesManagerContextProvider p = imagesManagerProviderRef.get();
            listAdapter = new NotificationsAdapter(activity, cursor, p != null ? p.getImagesContext() : null);
            notificationsList.setAdapter(listAdapter);
          } else {
            // changeCursor closes the previous cursor, so only the newest query result stays open.
            listAdapter.changeCursor(cursor);
          }
        }
        // The list is marked ready in both the empty and non-empty branches, so the spinner is
        // replaced even when nothing is returned.
        isListReady = true;
        showList();
        break;

      case TOKEN_SYSTEM_TIP:
        while (!cursor.isAfterLast()) {
          final String text = cursor.getString(0);
          // Rows holding the literal text "null" in any letter case are skipped, as well as real
          // nulls.
          if (text != null && !"null".equalsIgnoreCase(text)) {
            GUIUtils.showToast(activity, text);
          }
          cursor.moveToNext();
        }
        cursor.close();
        break;
      default:
        break;
    }
  }

  @Override
  public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
    TargetLinksHelper.onScroll(listAdapter);
  }

  @Override
  public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    // nop
  }

  /**
   * @return true if back event was processed
   */
  public boolean processBackButton() {
    // close notification
    final boolean closed = isNotificationsShown();
    if (closed) {
      hideNotifications();
    }

    return closed;
  }


  /**
   * Hide notifications bars and reset notification counters.
   */
  public void hideNotifications() {
    hideNotifications(true, true);
  }

  /**
   * Hide notifications bars and optionally reset notification counters.
   * @param isAnimated is replace animated
   * @param resetCounters whether we should reset values of counters or not
   */
  public void hideNotifications(final boolean isAnimated, boolean resetCounters) {
    // The bar is hidden before the counters are reset, so marking all as read, which ends in
    // renewNotifications, refreshes a list that is no longer on screen.
    hideBar(isAnimated);
    cleanLinks();
    if (resetCounters) {
      resetNotificationsCount();
      markAllReaded();
    }
  }
 
  /**
   * Show notifications bars.
   * @param isAnimated is replace animated
   */
  public void showNotifications(final boolean isAnimated) {
    showList();
    showBar(isAnimated);
    FlurryHelper.onEvent("M:Notifications");
  }

  /**
   * loads and renew notifications.
   */
  public void renewNotifications() {
    if (barIsEnable()) {
      reloadNotificationsCount();
      reloadNotificationsData();
    }
  }

  /**
   * Cleans internal target links collection.
   */
  private void cleanLinks() {
    if (listAdapter != null) {
      TargetLinksHelper.clean(listAdapter);
    }
  }

  /**
   * makes notification's discription as read or unreaded.
   * @param id notification identifier
   * @param isUnread is unreaded
   */
  public void markNotification(final long id, final boolean isUnread) {

    final ContentValues cv = new ContentValues();
    cv.put("unread", isUnread);

    // The id is built into the selection string because it is a long supplied by the adapter, not
    // user text.
    queryHandler.startUpdate(TOKEN_NOTIFICATION_UNREAD, null,
        GartadorContentProvider.Helper.URI_NOTIFICATION,
        cv, "_ID = " + String.valueOf(id), null);

  }

  /**
   * makes all notification's discription as read.
   */
  private void markAllReaded() {

    final ContentValues cv = new ContentValues();
    cv.put("unread", false);

    queryHandler.startUpdate(TOKEN_NOTIFICATIONS_UNREAD_ALL, null,
        GartadorContentProvider.Helper.URI_NOTIFICATION,
        cv, UID_SELECTION, new String[] {uid});

  }

  /**
   * reloads notifications count only.
   */
  private void reloadNotificationsCount() {
    queryHandler.startQuery(TOKEN_NOTIFICATION_COUNT,
        GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS, null);
  }

  /**
   * Resets notifications count.
   */
  private void resetNotificationsCount() {
    final NotificationCounters c = new NotificationCounters();
    c.setNotificationsCount(0);
    final ContentValues cv = new ContentValues(NotificationCounters.Contract.COLUMNS.length);
    queryHandler.startUpdate(TOKEN_NOTIFICATIONS_UPDATE, null,
        GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS,
        NotificationCounters.Contract.toContentValues(c, cv), null, null);
  }

  /**
   * Reloads notifications (and system tip) data.
   */
  private void reloadNotificationsData() {
    // This flag is cleared before the query starts, so a showList call in the meantime shows the
    // spinner and not stale rows.
    isListReady = false;
    queryHandler.startQuery(TOKEN_NOTIFICATIONS, null,
        GartadorContentProvider.Helper.URI_NOTIFICATION,
        null, UID_SELECTION,
        new String[]{uid}, "cdate DESC");

    queryHandler.startQuery(TOKEN_SYSTEM_TIP, 
        GartadorContentProvider.Helper.URI_SYSTEM_TIP,
        null);

  }

  /**
   *  clears user notifications.
   */
  private void clearNotifications() {

    // The counter is zeroed at once without waiting for the delete; the counters update below uses
    // the handler's short form, so its completion reaches no token branch here.
    isListReady = false;
    queryHandler.startDelete(TOKEN_NOTIFICATIONS_CLEAR, null,
        GartadorContentProvider.Helper.URI_NOTIFICATION_DELETE,
        UID_SELECTION,
        new String[]{uid});

    // Set number of notifications to 0
    setNotificationNumber(0);
    final NotificationCounters c = new NotificationCounters();
    c.setNotificationsCount(0);
    final ContentValues cv = new ContentValues(NotificationCounters.Contract.COLUMNS.length);
    queryHandler.startUpdate(GartadorContentProvider.Helper.URI_NOTIFICATION_COUNTERS,
        NotificationCounters.Contract.toContentValues(c, cv));

  }

  /** Hide notifications delimiter. */
  private void hideBar(final boolean isAnimated) {

    if (isAnimated) {
      flipper.setInAnimation(sInFromTop);
      flipper.setOutAnimation(sOutToBottom);
    } else {
      flipper.setInAnimation(null);
      flipper.setOutAnimation(null);
    }

    fakeNotifBar.setVisibility(View.VISIBLE);
    realNotifBar.setVisibility(View.GONE);

    flipper.setDisplayedChild(MAIN_VIEW_ID);
  }

  /** Show notifications delimiter. */
  private void showBar(final boolean isAnimated) {

    if (isAnimated) {
      flipper.setInAnimation(sInFromBottom);
      flipper.setOutAnimation(sOutToTop);
    } else {
      flipper.setInAnimation(null);
      flipper.setOutAnimation(null);
    }

    fakeNotifBar.setVisibility(View.GONE);
    realNotifBar.setVisibility(View.VISIBLE);

    flipper.setDisplayedChild(NOTIF_VIEW_ID);

  }

  private void showList() {

    // Notifications list and message of empty list.
    if (isListReady) {
      waitSpinner.setVisibility(View.GONE);
      if (listAdapter == null) {
        notificationsList.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        noNotifications.setVisibility(View.VISIBLE);
      } else {
        notificationsList.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        noNotifications.setVisibility(View.GONE);
      }
    } else {
      waitSpinner.setVisibility(View.VISIBLE);
      notificationsList.setVisibility(View.GONE);
      clearButton.setVisibility(View.GONE);
      noNotifications.setVisibility(View.GONE);
    }



  }

  /** Set notification number to UI components. */
  private void setNotificationNumber(final int number) {

    // Zero or a negative value shows an empty counter and the singular-form header text.
    final String textNumber = number > 0 ? String.valueOf(number) : "";
    fakeNotifCounter.setText(textNumber);
    realNotifCounter.setText(textNumber);

    final String string = number > 0 
        ? activity.getString(Format.getPlural(number, EVENTS_PLURALS))
            : activity.getString(R.string.notifications1);
        fakeNotifText.setText(string);
        realNotifText.setText(string);

  }

  /** Does some cleanup. */
  @Override
  public void destroy() {

    // Prevent calls and memory leaks.
    queryHandler.cancelOperation(TOKEN_NOTIFICATIONS);
    queryHandler.cancelOperation(TOKEN_NOTIFICATION_COUNT);
    queryHandler.cancelOperation(TOKEN_NOTIFICATION_UNREAD);
    queryHandler.cancelOperation(TOKEN_NOTIFICATIONS_CLEAR);
    queryHandler.cancelOperation(TOKEN_NOTIFICATIONS_UNREAD_ALL);
    queryHandler.cancelOperation(TOKEN_NOTIFICATIONS_UPDATE);
    queryHandler.cancelOperation(TOKEN_SYSTEM_TIP);
    queryHandler.clearQueryListener();

    // List.
    if (listAdapter != null && listAdapter.getCursor() != null) {
      // This cursor is closed by hand because the adapter is dropped without changeCursor.
      listAdapter.getCursor().close();
    }
    listAdapter = null;

    // View fields are only set when initialization succeeded, so dereferencing them is limited to
    // that case.
    if (inited) {

      removeBroadcastReceiver();

      // Listeners
      imagesManagerProviderRef.clear();
      notificationsList.setOnItemClickListener(null);
      notificationsList.setOnScrollListener(null);
      realNotifBar.setOnClickListener(null);
      fakeNotifBar.setOnClickListener(null);
      clearButton.setOnClickListener(null);

      flipper.clearAnimation();

      flipper = null;
      notificationsList = null;

      sInFromTop = null;
      sOutToTop = null;
      sInFromBottom = null;
      sOutToBottom = null;
    }

    // activity is cleared last, after removeBroadcastReceiver has used it to unregister.
    activity = null;

    inited = false;
  }

}
