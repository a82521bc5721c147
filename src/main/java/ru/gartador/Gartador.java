/*
 * Sets up process-wide state when the app starts and builds nearly every Intent the app uses to
 * move between screens or hand work to the background service. onCreate sets the image executor
 * count, creates the AuthManager and asks it to consider a session renewal, loads the init pack,
 * creates a request performer that is only bound and unbound, makes sure a C2DM registration
 * exists, and sends a cache cleanup request to GartadorIntentService. The init pack is shared
 * through getInitPack; it is rebuilt in the background after each configuration change and can
 * also be replaced through refreshInitPack or updateInitPack. lockApiService and unlockApiService
 * depend on the performer created in onCreate. The static factories only fill Intents with
 * string-keyed extras and actions, so each key and action must match what the receiving activity
 * or service reads.
 */
package ru.gartador;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;

import java.io.Serializable;
import java.util.ArrayList;

import ru.gartador.activity.AddAlbumActivity;
import ru.gartador.activity.AddPhotoActivity;
import ru.gartador.activity.AddPlaceActivity;
import ru.gartador.activity.AlbumListActivity;
import ru.gartador.activity.CheckinActivity;
import ru.gartador.activity.CouponsListActivity;
import ru.gartador.activity.CouponsTabActivity;
import ru.gartador.activity.DashboardActivity;
import ru.gartador.activity.EditProfileActivity;
import ru.gartador.activity.EventPeopleListActivity;
import ru.gartador.activity.EventTypesListActivity;
import ru.gartador.activity.EventsActivity;
import ru.gartador.activity.EventsFilterTabActivity;
import ru.gartador.activity.EventsTabActivity;
import ru.gartador.activity.FormActivity;
import ru.gartador.activity.FriendsTabActivity;
import ru.gartador.activity.GalleryActivity;
import ru.gartador.activity.ImportFriendsActivity;
import ru.gartador.activity.ImportFriendsOptionsA;
import ru.gartador.activity.LoginActivity;
import ru.gartador.activity.MapActivity;
import ru.gartador.activity.MySettingsActivity;
import ru.gartador.activity.NotificationSettingsActivity;
import ru.gartador.activity.PhotoListActivity;
import ru.gartador.activity.PlaceCommentsActivity;
import ru.gartador.activity.PlaceProfileTabActivity;
import ru.gartador.activity.PlacesTabActivity;
import ru.gartador.activity.PlanVisitActivity;
import ru.gartador.activity.ProfileTabActivity;
import ru.gartador.activity.RegisterActivity;
import ru.gartador.activity.RemindPasswordActivity;
import ru.gartador.activity.SearchActivity;
import ru.gartador.activity.SearchPlaceActivity;
import ru.gartador.activity.TasksListActivity;
import ru.gartador.activity.TasksTabActivity;
import ru.gartador.activity.UserSettingsActivity;
import ru.gartador.activity.ViewProfileActivity;
import ru.gartador.activity.VisitorsActivity;
import ru.gartador.activity.WebViewActivity;
import ru.gartador.data.ContactData;
import ru.gartador.data.InitPackData;
import ru.gartador.data.PhotoData;
import ru.gartador.data.ProfileData;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.RequestBuilderVisitor;
import ru.gartador.request.RequestDescription;
import ru.gartador.request.builder.AddPhotoActivityRequestBuilder;
import ru.gartador.request.builder.AddPlaceCommentRequestBuilder;
import ru.gartador.request.builder.CheckInRequestBuilder;
import ru.gartador.request.builder.PeopleSearchRequestBuilder;
import ru.gartador.request.builder.StatusRequestBuilder;
import ru.gartador.service.GartadorIntentService;
import ru.gartador.service.auth.AuthManager;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.ImagesManagerContext;
import ru.gartador.utils.MapObjectsProvider;
import ru.gartador.utils.RequestPerformer;
import ru.gartador.utils.WebViewController;

/**
 * Application for Gartador service.
 */
public final class Gartador extends Application {
  
  /**
   * Assigned in onCreate, so getAuthManager returns null until the Application has been created.
   */
  private AuthManager authManager;
  
  
  /**
   * Parsed once; googleMapsIntent copies it with buildUpon, so each call adds its query parameters
   * to a fresh builder and the shared constant is never changed.
   */
  private static final Uri GOOGLE_MAPS_URI = Uri.parse("http://maps.google.com/maps");
  /**
   * Each point is read as {first, second} from indices 0 and 1, so a non-null array needs at least
   * two elements. A null point or a false isWalk simply leaves that parameter out. Example: source
   * {50.45f, 30.52f}, dest null and isWalk true give maps?saddr=50.45,30.52&dirflg=w.
   */
  public static Intent googleMapsIntent(Context context, float[] source, float[] dest, boolean isWalk) {
    Uri.Builder builder = GOOGLE_MAPS_URI.buildUpon();
    if(source != null){
      builder.appendQueryParameter("saddr", source[0]+","+source[1]);
    }
    if(dest != null){
      builder.appendQueryParameter("daddr", dest[0]+","+dest[1]);
    }
    if(isWalk){
      builder.appendQueryParameter("dirflg", "w");
    }
    return new Intent(Intent.ACTION_VIEW, builder.build());
    
  }
  
  /**
   * Switches to the application context first so the registration is tied to the process and not
   * to a short-lived activity. Logging happens only when Constants.DEBUG_UTILS is set.
   */
  public static void ensureC2DMRegistration(Context ctx) {
    ctx = ctx.getApplicationContext();
    String c2dmId = C2DMessaging.getRegistrationId(ctx);
    // TextUtils.isEmpty treats both null and "" as "not registered". Registration therefore starts
    // only when no id is stored, and later launches with a stored id just log it.
    if (TextUtils.isEmpty(c2dmId)) {
      if (Constants.DEBUG_UTILS) Log.i("Gartador", "Register for c2dm");
      C2DMessaging.register(ctx, "YOUR_C2DM_SENDER_ID");
    } else {
      if (Constants.DEBUG_UTILS) Log.i("Gartador", "c2dm id " + c2dmId);
    }
  }
  
  /** Application settings. */
  public static final String PREFERENCE_POS_UPDATE_INTERVAL = "pos_update_interval";
  /**
   * Preference key. It is kept separate from PREFERENCE_POS_UPDATE_INTERVAL and gets no Javadoc of
   * its own.
   */
  public static final String PREFERENCE_SOCIAL_DEFAULTS_SET = "_social_defaults_set_";
  
  
  @Override
  public void onCreate() {
    // Runs before super.onCreate and before any other setup in this method, so the executor count
    // is set before the image manager is used here.
    ImagesManagerContext.configureExecutorsCount(5);
    super.onCreate();
    
    authManager = new AuthManager(this);
    // The AuthManager must exist before this call, which is why it is created on the line above.
    authManager.considerSessionRenew();
    // Built synchronously on the main thread, so getInitPack already returns a value once onCreate
    // has finished.
    initPack = InitPackData.prepareInitPack(getApplicationContext());
    
    // This performer is kept only so it can be bound and unbound; doRequest is empty, so nothing
    // sent through it reaches the API. It also serves as the monitor for lockApiService and
    // unlockApiService, so those methods throw NullPointerException if called before onCreate.
    apiMethodsLock = new RequestPerformer<Serializable>(this, null) { @Override protected void doRequest(RequestDescription rq) { /* we won't do requests */ } };
    ensureC2DMRegistration(this);
    
    
    // Sent on every process start. GartadorIntentService handles the CLEANUP action off the main
    // thread.
    startCacheCleanup();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rebuilds the init pack on a background thread. Until onPostExecute runs, getInitPack keeps
    // returning the previous pack.
    new LoadInitPack().execute();
  }
  
  /**
   * Uses the explicit service class together with the action string, so only GartadorIntentService
   * receives it.
   */
  private void startCacheCleanup() {
    startService(new Intent(this, GartadorIntentService.class).setAction("com.stanfy.images.CLEANUP"));
  }
  
  
  
  /* ******** Auth ******* */
  
  /** @return the authManager */
  public AuthManager getAuthManager() {
    return authManager;
  }
  
  
  
  /* ******** Init pack ******* */
  
  /** init pack */
  private InitPackData initPack;
  
  /** @return the initPack */
  public InitPackData getInitPack() { return initPack; }  
  
  /**
   * Rebuilds the pack on the calling thread. Unlike LoadInitPack, this blocks the caller until
   * prepareInitPack returns.
   */
  public void refreshInitPack() {
    this.initPack = InitPackData.prepareInitPack(getApplicationContext());
  }
  
  /**
   * Holds the monitor of the passed object, not of this Application, while swapping the reference.
   * A null argument throws NullPointerException when it tries to take that monitor.
   */
  public void updateInitPack(InitPackData newInitPackData) {
    synchronized (newInitPackData) {
      this.initPack = newInitPackData;      
    }
  }
  
  /**
   * doInBackground runs prepareInitPack on a worker thread. onPostExecute then hands the result to
   * updateInitPack on the main thread, so the field is only replaced on the UI thread.
   */
  private class LoadInitPack extends AsyncTask<Void, Void, InitPackData> {
    @Override
    protected InitPackData doInBackground(Void... arg0) {
      return InitPackData.prepareInitPack(Gartador.this.getApplicationContext());
    }
    
    @Override
    protected void onPostExecute(InitPackData result) {
      updateInitPack(result);
    }  
  }  
  
  
  
  /* ***** Service lock ******* */  
  
  /** Flag that shows what performer is bound. */
  private volatile boolean serviceLocked = false;
  
  /** This binder will bind to API service. */
  private RequestPerformer<?> apiMethodsLock;
  
  /** @see #apiMethodsLock */
  public void lockApiService() {
    // Binding happens only on the first lock. Repeated calls do nothing while serviceLocked is
    // true, so a single unlockApiService releases the binding no matter how many locks came
    // before.
    synchronized (apiMethodsLock) {
      if(!serviceLocked) {
        apiMethodsLock.bind();
        serviceLocked = true;
      }
    }
  }
  
  /** @see #apiMethodsLock */
  public void unlockApiService() {
    // Does nothing unless a lock is in place, so an unlock without a matching lock never calls
    // unbind.
    synchronized (apiMethodsLock) {
      if(serviceLocked) {
        apiMethodsLock.unbind();
        serviceLocked = false;
      }
    }
  }
  
  
  
  
  /* ***** Intent factory ****** */
  
  /* Global actions for Altrgeo service. */
  
  /** Cleans up content. */
  public static Intent cleanupContentIntent(Context ctx) {
    // The service actions are spelled "ru.altrgeo", while the broadcast action is spelled
    // "ru.gartador". The receiving side must match these exact strings.
    return new Intent(ctx, GartadorIntentService.class).setAction("ru.altrgeo.CLEANUP_CONTENT");
  }
  
  /** Check session expiration date and renew session if needed. */
  public static Intent sessionRenewIntent(Context ctx) {
    // Handled by GartadorIntentService; the action string must match what the service compares
    // against.
    return new Intent(ctx, GartadorIntentService.class).setAction("ru.altrgeo.CONSIDER_SESSION_RENEW");
  }
  
  public static Intent logoutIntent(Context ctx) {
    // Same target service as the other service intents; only the action string differs.
    return new Intent(ctx, GartadorIntentService.class).setAction("ru.altrgeo.LOGOUT");
  }
  
  /* Activities factory. */
  

  /** Starts dashboard. */
  public static Intent dashboardIntent(Context ctx) {
    // CLEAR_TOP brings an existing dashboard to the front and finishes the activities above it.
    // NEW_TASK lets this be started from a non-activity context such as the service.
    return new Intent(ctx, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
  }
  
  /** Just login without animation. */
  public static Intent loginIntent(Context ctx) {
    // NO_ANIMATION suppresses the window transition when the login screen opens.
    return new Intent(ctx, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  }
  
  /** Register. */
  public static Intent registerIntent(Context ctx) {
    return new Intent(ctx, RegisterActivity.class);
  }
  
  /** Intent for password reminder. */
  public static Intent remindPasswordIntent(Context ctx, String defaultLogin) {
    // The "login" extra can be null; the receiving activity then gets no default login.
    return new Intent(ctx, RemindPasswordActivity.class)
      .putExtra("login", defaultLogin);
  }
  
  /** Shows my settings. */
  public static Intent mySettingsIntent(Context ctx) {
    return new Intent(ctx, MySettingsActivity.class);
  }
  
  /** Shows user settings */
  public static Intent userSettingsIntent(Context ctx, long userId) {
    // Stores the id as a long under "profile_data". editProfileIntent and viewProfileIntent use
    // the same key for a ProfileData object, so UserSettingsActivity has to read a long.
    return new Intent(ctx, UserSettingsActivity.class).putExtra("profile_data", userId);
  }
  
  /** Shows search tab. */
  public static Intent searchIntent(Context ctx) {
    // Defaults to a search without the discount option.
    return searchIntent(ctx, false);
  }
  
  /** Shows search tab with or without discount option. */
  public static Intent searchIntent(Context ctx, boolean discount) {
    return new Intent(ctx, SearchActivity.class)
      .putExtra("discount", discount);
  }
  
  /** Shows events tab. */
  public static Intent eventsIntent(Context ctx) {
    return new Intent(ctx, EventsActivity.class);
  }
  
  /** Shows event tab. */
  public static Intent eventsTabIntent(Context ctx, String tabToOpen) {
    // The tab to open is passed as a string under "event_tab_resolver".
    return new Intent(ctx, EventsTabActivity.class).putExtra("event_tab_resolver", tabToOpen);
  }
  
  /** Starts check-in flow. */
  public static Intent checkinIntent(Context ctx) {
    return new Intent(ctx, CheckinActivity.class);
  }
  
  /** Starts image capturing activity. */
  public static Intent imageCaptureIntent(Context ctx, Uri outputFile) {
    // EXTRA_OUTPUT asks the camera app to write the full-size image to the given Uri. The photo
    // then has to be read from that Uri and not from the returned data.
    return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, outputFile);
  }
  
  /** Starts image pick activity. */
  public static Intent imagePickIntent(String title) {
    // Wrapped in a chooser, so the user picks an image app each time under the given title.
    return Intent.createChooser(new Intent(Intent.ACTION_PICK).setType("image/*"), title);
  }
  
  /** Starts form for establishing a check in. */
  public static Intent checkinFormIntent(Context ctx,
      RequestBuilderVisitor<CheckInRequestBuilder> rbVisitorProvider, boolean discount) {
    // The visitor goes in as a Serializable under "rq_get". "checkin" and the discount flag go
    // with it, so FormActivity can tell which form it is showing.
    return new Intent(ctx, FormActivity.class)
      .putExtra("rq_get", rbVisitorProvider)
      .putExtra("broadcast", "checkin")
      .putExtra("want_discount", discount);
  }

  /** Starts form for publishing a status. */
  public static Intent statusFormIntent(Context ctx,
      RequestBuilderVisitor<StatusRequestBuilder> rbVisitorProvider) {
    // Same FormActivity as the check-in form, but with the "status" broadcast and no discount
    // extra.
    return new Intent(ctx, FormActivity.class)
      .putExtra("rq_get", rbVisitorProvider)
      .putExtra("broadcast", "status");
  }

  /** Cleans up notifications. */
  public static Intent cleanupNotificationsIntent(Context ctx) {
    // Another action for GartadorIntentService; cleanupNotificationCountersIntent also adds an
    // index.
    return new Intent(ctx, GartadorIntentService.class).setAction("ru.altrgeo.CLEANUP_NOTIFICATION");
  }
  
  /** Starts activity for event types selection. */
  public static Intent eventTypesIntent(Context ctx) {
    return new Intent(ctx, EventTypesListActivity.class);
  }

  /** Starts activity that selects people. */
  public static Intent eventPeopleIntent(Context ctx) {
    return new Intent(ctx, EventPeopleListActivity.class);
  }
  
  /** Starts activity that configures events filter. */
  public static Intent eventFilterIntent(Context ctx) {
    return new Intent(ctx, EventsFilterTabActivity.class);
  }
  
  /** Displays given URI in specialized app. */
  public static Intent displayIntent(Uri uri) {
    // Leaves it to the system to pick whatever app handles the Uri's scheme and type.
    return new Intent(Intent.ACTION_VIEW, uri);
  }
  
  
  /** Starts map. */
  public static Intent mapIntent(Context ctx, MapObjectsProvider itemsProvider, boolean getResult, boolean alternativePins) {
    // Passes a null request description and builder class, token 0 and endless scrolling on.
    return mapIntent(ctx, itemsProvider, null, null, 0, getResult, alternativePins, true);
  }
  
  /** Starts map. */
  public static Intent mapIntent(Context ctx, MapObjectsProvider itemsProvider, RequestDescription rd, Class<? extends RequestBuilder> clazz, int activity, boolean getResult, boolean alternativePins, boolean endlessScroll) {
    // REORDER_TO_FRONT reuses a running MapActivity. If no result is wanted, FORWARD_RESULT passes
    // any result on to the caller's own caller. Example: getResult false gives REORDER_TO_FRONT |
    // FORWARD_RESULT.
    int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
    if(!getResult){
      flags |= Intent.FLAG_ACTIVITY_FORWARD_RESULT;
    }
    
    final Intent result =  new Intent(ctx, MapActivity.class)
      .putExtra("provider", itemsProvider)
      .setFlags(flags);
    // The extra is only added when true, so the receiver has to treat a missing key as false.
    if(alternativePins) {
      result.putExtra("alternative_icons", true);
    }
    // These four extras are always added, even when null or 0. The short overload therefore sends
    // null "builder" and "clazz" values and a "token" of 0.
    result.putExtra("builder", rd);
    result.putExtra("token", activity);
    result.putExtra("clazz", clazz);
    result.putExtra("loadMore", endlessScroll);
    return result;
  }
  
  /** Starts add place activity. */
  public static Intent addPlaceIntent(Context ctx) {
    // REORDER_TO_FRONT brings an existing AddPlaceActivity forward instead of stacking a second
    // one.
    return new Intent(ctx, AddPlaceActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  }
  
  /** Starts new coupons list activity (actual coupons). */
  public static Intent couponsActualListIntent(Context ctx) {
    // Both coupon lists use the same activity; only the "mode" extra, 1 here and 2 for used
    // coupons, tells them apart.
    return new Intent(ctx, CouponsListActivity.class).putExtra("mode", 1);
  }
  
  /** Starts new coupons list activity (used coupons). */
  public static Intent couponsUsedListIntent(Context ctx) {
    return new Intent(ctx, CouponsListActivity.class).putExtra("mode", 2);
  }
  
  /** Coupons tab. */
  public static Intent couponsTabIntent(Context ctx) {
    return new Intent(ctx, CouponsTabActivity.class);
  }
  
  /** Coupons tab starting from other tab. */
  public static Intent couponsTabIntent(Context ctx, int tab) {
    // The "selection" extra holds a tab index. The overload without it leaves the activity on its
    // default tab.
    return new Intent(ctx, CouponsTabActivity.class).putExtra("selection", tab);
  }
  
  /** Displays given uri in the web view. */
  public static Intent webViewIntent(Context ctx, Uri uri, WebViewController<?> viewController) {
    // Adds a cv parameter made of "a" plus the app version name. Example: with version name 3.13,
    // .../page becomes .../page?cv=a3.13. A null uri throws NullPointerException here.
    return new Intent(ctx, WebViewActivity.class).setData(uri.buildUpon().appendQueryParameter("cv", "a" + AppUtils.getAppVersionName(ctx)).build())
        .putExtra("controller", viewController);
  }
  
  /** Displays given uri in the web view. */
  public static Intent webViewIntent(Context ctx, Uri uri) {
    // Stores a null "controller" extra, so WebViewActivity receives no controller.
    return webViewIntent(ctx, uri, null);
  }
  
  /** Displays given uri in the web view. */
  public static Intent webViewPlainIntent(Context ctx, Uri uri) {
    // Unlike webViewIntent, this leaves the Uri as it is with no cv parameter, and it always uses
    // the general controller.
    return new Intent(ctx, WebViewActivity.class).setData(uri).putExtra("controller", WebViewController.GeneralActivityWebViewController.INSTANCE);
  }
  
  /** Displays coupon in the web view. */
  public static Intent couponIntent(Context ctx, Uri couponUri) {
    // Goes through webViewIntent, so coupon pages also get the cv version parameter.
    return webViewIntent(ctx, couponUri, WebViewController.CouponsController.INSTANCE);
  }
 
  /** Displays task in the web view. */
  public static Intent taskIntent(Context ctx, Uri taskUri) {
    // Same as couponIntent but with the tasks controller.
    return webViewIntent(ctx, taskUri, WebViewController.TasksController.INSTANCE);
  }
  
  
  /** Places tab intent. */
  public static Intent placesTabIntent(Context ctx) {
    return new Intent(ctx, PlacesTabActivity.class);
  }
  
  public static Intent placesTabIntent(Context ctx, int tabNumber) {
    // Passes a null query, which is still stored under "query".
    return placesTabIntent(ctx, tabNumber, null);
  }
  
  /** Places tab with tab selection intent. */
  public static Intent placesTabIntent(Context ctx, int tabNumber, String query) {
    // "selection" chooses the tab and "query" can carry search text, including null.
    return new Intent(ctx, PlacesTabActivity.class).putExtra("selection", tabNumber).putExtra("query", query);
  }
  
  /** Places tab with discounts filtering */
  public static Intent placesTabIntent(Context ctx, boolean withDiscounts) {
    // Always opens tab 1 and passes the discount filter flag.
    return new Intent(ctx, PlacesTabActivity.class).putExtra("selection", 1).putExtra("discount", withDiscounts);
  }
  
  /** Photo gallery. */
  public static Intent galleryIntent(Context ctx, ArrayList<PhotoData> displayPhotos, int selection) {
    // "position" is an index into the photo list that is passed with it.
    return new Intent(ctx, GalleryActivity.class)
        .putParcelableArrayListExtra("photos_array", displayPhotos)
        .putExtra("position", selection);
  }
  
  /** Photo list for the specified photo visitor. */
  public static Intent photosIntent(Context ctx, RequestBuilderVisitor<?> photoDataVisitor, boolean canUpload, boolean canEdit) {
    // Leaves out the "forced" extra, so PhotoListActivity falls back to whatever default it reads
    // for it.
    return new Intent(ctx, PhotoListActivity.class)
        .putExtra("visitor", photoDataVisitor)
        .putExtra("can_upload", canUpload)
        .putExtra("can_edit", canEdit);
  }
  
  /** Photo list for the specified photo visitor. */
  public static Intent photosIntent(Context ctx, RequestBuilderVisitor<?> photoDataVisitor, boolean canUpload, boolean canEdit, boolean allPhotosForced) {
    // Adds the "forced" flag on top of the basic photo list extras.
    return new Intent(ctx, PhotoListActivity.class)
        .putExtra("visitor", photoDataVisitor)
        .putExtra("can_upload", canUpload)
        .putExtra("can_edit", canEdit)
        .putExtra("forced", allPhotosForced);
  }
  
  /** Photo list for the specified album visitor. */
  public static Intent photosIntent(Context ctx, RequestBuilderVisitor<?> albumVisitor, boolean canUpload, boolean canEdit, boolean allPhotoForced, long selectedPhotoId) {
    // Also sends "photo_id" so a specific photo can be preselected in the album.
    return new Intent(ctx, PhotoListActivity.class)
    .putExtra("visitor", albumVisitor)
    .putExtra("can_upload", canUpload)
    .putExtra("can_edit", canEdit)
    .putExtra("forced", allPhotoForced)
    .putExtra("photo_id", selectedPhotoId);
  }

  /** Albums list for the specified user. */
  public static Intent albumsIntent(Context ctx, long id, int relation) {
    // Sends the user id and the relation value as they are; this method does not check them.
    return new Intent(ctx, AlbumListActivity.class).putExtra("user_id", id).putExtra("relation", relation);       
  }
  
  /**
   * Paths relative to the server base. USER_STATISTIC_URL and USER_WALLET_URL are joined with
   * Constants.SERVER_BASE_URL in statisticsIntent and walletIntent.
   */
  public static final String POST_CHECKIN_URL = "/apihtml/postcheckin/";
  public static final String EVENT_COMMENT_URL = "/apihtml/event_comment/";
  public static final String COUPON_PROFILE_URL = "/apihtml/mobile_coupon/";
  public static final String TASK_PROFILE_URL = "/apihtml/taskdescription/";
  public static final String COUPON_PROFILE_ACTIVE_URL = "/apihtml/mobile_active/";
  public static final String COUPON_BUY_COMPLETE_URL = "/apihtml/mobile_buy_complete";
  public static final String WISH_OFFER_URL = "/apihtml/mobile_offer/";
  public static final String WISH_OFFERS_URL = "/apihtml/mobile_offers/";
  public static final String USER_RANKS_URL = "/apihtml/getuserranks/";
  public static final String USER_BADGES_URL = "/apihtml/getbadges/";
  public static final String USER_STATISTIC_URL = "/apihtml/user_statistics/";
  public static final String USER_WALLET_URL = "/apihtml/mobile_wallet/";
  
  
  /** Starts place profile activity. */
  public static Intent placeProfileTabIntent(Context ctx, long placeId) {
    // Uses the same "id" key as profileTabIntent; the target activity decides whether it is a
    // place or a user.
    return new Intent(ctx, PlaceProfileTabActivity.class).putExtra("id", placeId);
  }
  
  /** Starts user profile activity. */
  public static Intent profileTabIntent(Context ctx, long userId) {
    return new Intent(ctx, ProfileTabActivity.class).putExtra("id", userId);
  }
  
  /** Starts search place activity. */
  public static Intent searchPlaceIntent(Context ctx, String searchQuery, Long placeType, boolean discounts, String categoryString) {
    // The discount flag is always set. A non-null placeType wins and searchQuery is then ignored,
    // and the long is narrowed with intValue, for example 300L becomes 300. With both null, only
    // the discount extra is sent.
    final Intent intent = new Intent(ctx, SearchPlaceActivity.class);
    intent.putExtra("discount", discounts);
    if (placeType != null) {
      intent.putExtra("place_type", placeType.intValue());
      intent.putExtra("category_name", categoryString);
    } else if (searchQuery != null) {
      intent.putExtra("rq_str", searchQuery);
    }
    return intent;
  }
  
  /** Starts visitors activity. */
  public static Intent visitorsIntent(Context ctx, long placeId) {
    // Both place-scoped screens read the id from "place_id".
    return new Intent(ctx, VisitorsActivity.class).putExtra("place_id", placeId);
  }

  /* Starts place comments activity. */
  public static Intent placeCommentsIntent(Context ctx, long placeId) {
    return new Intent(ctx, PlaceCommentsActivity.class).putExtra("place_id", placeId);
  }
  
  /** Starts new tasks list activity (actual tasks). */
  public static Intent tasksActiveListIntent(Context ctx) {
    // Same mode scheme as the coupon lists: 1 for active tasks, 2 for history.
    return new Intent(ctx, TasksListActivity.class).putExtra("mode", 1);
  }
  
  /** Starts new tasks list activity (tasks history). */
  public static Intent tasksHistoryListIntent(Context ctx) {
    return new Intent(ctx, TasksListActivity.class).putExtra("mode", 2);
  }
  
  /** Tasks tab. */
  public static Intent tasksTabIntent(Context ctx) {
    return new Intent(ctx, TasksTabActivity.class);
  }
  
  /** Tasks tab starting from other tab. */
  public static Intent tasksTabIntent(Context ctx, int tab) {
    return new Intent(ctx, TasksTabActivity.class).putExtra("selection", tab);
  }
  
  /** Starts SMS */
  public static Intent smsIntent(String to, String body){
    // The MMS/SMS MIME type, together with the address and sms_body extras, opens the messaging
    // app with the recipient and text filled in.
    return new Intent(Intent.ACTION_VIEW)
    .putExtra("address", to)
    .putExtra("sms_body", body)
    .setType("vnd.android-dir/mms-sms");
  }
  
  /** Starts sendto */
  public static Intent sendtoIntent(Uri uri){
    // ACTION_SENDTO sends to the app that handles the Uri's scheme, for example mailto: or smsto:.
    return new Intent(Intent.ACTION_SENDTO, uri);
  }
  
  /** Starts friends activity. */
  public static Intent friendsIntent(Context ctx) {
    return new Intent(ctx, FriendsTabActivity.class);
  }
  
  /** Starts friends activity. */
  public static Intent friendsIntent(Context ctx, PeopleSearchRequestBuilder.Type mode) {
    // The mode is a PeopleSearchRequestBuilder.Type and travels as a Serializable under
    // "selection", unlike the int used by the other tab intents.
    return new Intent(ctx, FriendsTabActivity.class).putExtra("selection", mode);
  }

  /** Starts statistics activity. */
  public static Intent statisticsIntent(Context ctx) {
    // The absolute page Uri is built by appending the path to the server base. webViewIntent then
    // adds the cv parameter.
    return webViewIntent(ctx, Uri.parse(Constants.SERVER_BASE_URL.concat(USER_STATISTIC_URL)), WebViewController.GeneralActivityWebViewController.INSTANCE);
  }
  
  /** Starts wallet activity. */
  public static Intent walletIntent(Context ctx) {
    return webViewIntent(ctx, Uri.parse(Constants.SERVER_BASE_URL.concat(USER_WALLET_URL)), WebViewController.GeneralActivityWebViewController.INSTANCE);
  }
  
  /** Broadcast intent for nofitications GUI update. */
  public static Intent updateNotificationsGUIBroadcast() {
    // No component is set, so the broadcast reaches every receiver registered with
    // updateNotificationsGUIFilter.
    return new Intent().setAction(BROADCAST_NOTIFICATIONS_UPDATED);
  }
  /**
   * Used by both the broadcast and its filter, so senders and receivers always match.
   */
  public static final String BROADCAST_NOTIFICATIONS_UPDATED = "ru.gartador.updatenotifications";
  public static IntentFilter updateNotificationsGUIFilter() {
    return new IntentFilter(BROADCAST_NOTIFICATIONS_UPDATED);
  }
  
  /** Starts place comments form. */
  public static Intent commentFormIntent(Context ctx, RequestBuilderVisitor<AddPlaceCommentRequestBuilder> rbVisitorProvider) {
    // Uses the same FormActivity and the same "status" broadcast value as statusFormIntent, but
    // with a visitor that builds a place comment request.
    return new Intent(ctx, FormActivity.class)
    .putExtra("rq_get", rbVisitorProvider)
    .putExtra("broadcast", "status");
  }

  /** Starts add photo place activity. */
  public static Intent addPlacePhotoIntent(Context ctx, RequestBuilderVisitor<AddPhotoActivityRequestBuilder> rbVisitorProvider) {
    // "photo" is sent as the broadcast value to AddPhotoActivity together with the request
    // visitor.
    return new Intent(ctx, AddPhotoActivity.class)
        .putExtra("rq_get", rbVisitorProvider)
        .putExtra("broadcast", "photo");
  }

  /** Starts add album activity. */
  public static Intent addPhotoAlbumIntent(Context ctx) {
    return new Intent(ctx, AddAlbumActivity.class);
  }

  /** Starts edit profile activity. */
  public static Intent editProfileIntent(Context ctx, ProfileData profile) {
    // The whole ProfileData object is passed as an extra, so the edit screen starts from the
    // caller's copy.
    return new Intent(ctx, EditProfileActivity.class).putExtra("profile_data", profile);
  }

  /** Starts view profile activity. */
  public static Intent viewProfileIntent(Context ctx, ProfileData profile) {
    return new Intent(ctx, ViewProfileActivity.class).putExtra("profile_data", profile);
  }

  /** Starts import friends options activity for the given contact. */
  public static Intent importFriendsOptionsIntent(Context ctx, ContactData contact) {
    // The chosen contact is passed under "contact_data".
    return new Intent(ctx, ImportFriendsOptionsA.class).putExtra("contact_data", contact);
  }
  

  /** Starts activity that lets user import friends. */
  public static Intent importFriendsIntent(Context ctx) {
    return new Intent(ctx, ImportFriendsActivity.class);
  }
  
  public static Intent planVisitIntent(Context ctx, long placeId) {
    // The place id is sent under "extra_id", not the "place_id" key the other place screens use.
    return new Intent(ctx, PlanVisitActivity.class).putExtra("extra_id", placeId);
  }

  public static Intent cleanupNotificationCountersIntent(Context ctx, int id) {
    // "index" tells the service which notification counter to reset.
    return new Intent(ctx, GartadorIntentService.class).setAction("ru.altrgeo.CLEANUP_NOTIFICATION_COUNTERS").putExtra("index", id);
  }

  
  
  /** Extra that marks the notification source. */
  public static final String EXTRA_NOTIFICATION_SOURCE = "_notification_src_";
  
  /** @return Notification settings intent. */
  public static Intent notificationSettingsIntent(Context ctx) {
    // Opens the notification settings with no extras.
    return new Intent(ctx, NotificationSettingsActivity.class);
  }

  


}
