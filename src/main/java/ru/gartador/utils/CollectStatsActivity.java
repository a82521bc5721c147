package ru.gartador.utils;

import java.util.Map;

/**
 * Interface for activities which collect statistics.
 *
 */
public interface CollectStatsActivity {
  
  //Map.
  /** Parameter for (web view) activity with map. */
  public static final String PARAM_MAP_USERS = "users";
  /** Parameter for (web view) activity with map. */
  public static final String PARAM_MAP_PLACES = "places";
  /** Parameter for (web view) activity with map. */
  public static final String PARAM_MAP_CHECKIN = "checkin";
  /** Parameter for (web view) activity with map. */
  public static final String PARAM_MAP_COUPONS = "coupons";

  // Friends.
  /**  Parameter for activity which display friends. */
  public static final String PARAM_FRIENDS_ONLY = "friends only";
  /**  Parameter for activity which display friends. */
  public static final String PARAM_FRIENDS_INVITED_ME = "me added";
  /**  Parameter for activity which display friends. */
  public static final String PARAM_FRIENDS_INVITED_BY_ME = "I added";
  /**  Parameter for activity which display friends. */
  public static final String PARAM_FRIENDS_MY = "my"; 
  
  //Invitation
  /** Parameter for invitation. */
  public static final String PARAM_INVITATION_DIRECT = "direct";
  /** Parameter for invitation. */
  public static final String PARAM_INVITATION_NAME = "byName";
  /** Parameter for invitation.  */
  public static final String PARAM_INVITATION_PHONE = "phone";
  /** Parameter for invitation.  */
  public static final String PARAM_INVITATION_CONTACTS = "contacts";
  /** Parameter for invitation.  */
  public static final String PARAM_INVITATION_FACEBOOK = "facebook";
  /** Parameter for invitation.  */
  public static final String PARAM_INVITATION_TWITTER = "twitter";

  //Events
  /**  Parameter for activity which display events info. */
  public static final String PARAM_INFO = "info";
  /**  Parameter for activity which display events info. */
  public static final String PARAM_DETAILS = "details";
  /**  Parameter for activity which display friends coupons. */
  public static final String PARAM_ALL = "all";
  /**  Parameter for activity which display friends events. */
  public static final String PARAM_FRIENDS = "friends";
  /**  Parameter for activity which display offers from selected sub-category. */
  public static final String WITH_COUPON = "withCoupon";
  
  //Statistics
  /**  Parameter for WebViewActivity. */
  public static final String PARAM_WEB_TASK = "task";
  /**  Parameter for WebViewActivity. */
  public static final String PARAM_WEB_STATISTICS = "statistics";
  /**  Parameter for WebViewActivity. */
  public static final String PARAM_WEB_RANKS = "ranks";
  /**  Parameter for WebViewActivity. */
  public static final String PARAM_WEB_MEDALS = "medals";
  /**  Parameter for WebViewActivity. */
  public static final String PARAM_WEB_COUPON = "coupon";
  /**  Parameter for WebViewActivity. */
  public static final String PARAM_WEB_WALLET = "wallet";

  /**  Parameter for activity which display specific events. */
  public static final String PARAM_EVENTS = "events";
  
  //Add place
  /**  Parameter for adding place. */
  public static final String IS_MINE = "ismine";
  /**  Parameter for adding place. */
  public static final String STEP = "step";
  
  //Coupons
  /**  Parameter for coupons activity. */
  public static final String CATEGORY_NAME = "categoryName";

  /**  Parameter for EventsWebActivity. */
  public static final String TYPE = "type";
  
  /**  Parameter for LiveSearchActivity. */
  public static final String QUERY = "query";

  /**
   * The following values name screens and actions for statistics; the prefixes A: and M: are part
   * of each value.
   */
  public static final String EVENT_COMMENT = "A:EventComment";

  public static final String CHANGE_STATUS = "A:ChangeStatus";

  public static final String PHOTO_GALLERY = "A:PhotoGallery";

  public static final String FIND_PLACE_A = "A:FindPlace";

  public static final String EVENTS = "M:Events";

  public static final String PLACES = "M:Places";

  public static final String STATISTICS = "M:Statistics";

  public static final String TASKS = "M:Tasks";

  public static final String TASK_PROFILE = "A:Task";

  public static final String RANKS = "A:Ranks";

  public static final String MEDALS = "A:Medals"; 

  public static final String REGISTER = "M:Register";

  public static final String FRIENDS = "M:Friends";

  public static final String SETTINGS = "M:Settings";

  public static final String DASHBOARD = "M:Dashboard";

  public static final String COUPONS = "M:Coupons";

  public static final String MAP = "A:Map";

  public static final String PLAN_VISIT = "A:PlanVisit";

  public static final String ADD_PLACE = "A:AddPlace";

  public static final String INVITE_FRIENDS = "A:InviteFriends"; 

  public static final String POST_CHECKIN = "A:PostCheckin";

  public static final String VISITORS = "A:Legend";

  public static final String EVENTS_FILTER = "A:EventsFilter";

  public static final String WEB_VIEW_ACTIVITY = "WebView";

  public static final String INVITATION_USAGE = "A:InvitationUsage";

  public static final String COUPON_PROFILE = "A:CouponProfile";

  public static final String COUPON_BOUGHT = "A:CouponBought";

  public static final String WALLET = "M:Wallet";

  public static final String CHECKIN = "A:Checkin";

  public static final String FIND_PLACE_BY_CATEGORY = "A:FindPlaceByCategory";

  public static final String FIND_PLACE = "M:FindPlace";

  public static final String WISH_OFFERS = "A:WishOffers";

  public static final String CHECKIN_LIST = "M:CheckinList";

  public static final String PLACE_PROFILE = "A:PlaceProfile";

  public static final String ADD_PLACE_DONE = "A:AddPlaceDone";

  public static final String SEARCH_FRIENDS = "A:SearchFriends";

  public static final String EDIT_PROFILE = "A:EditProfile";

  public static final String VIEW_PROFILE = "A:ViewProfile";

  public static final String USER_PROFILE = "A:UserProfile";

  public static final String PLACE_COMMENTS = "A:PlaceComments";

  /**
   * Used for an event that fits no other name.
   */
  public static final String UNKNOWN = "Unknown event";

  public static final String ADD_COMMENT = "A:AddComment";

  public static final String NOTIFICATIONS = "M:Notifications";

  public static final String FORM_ACTIVITY = "FormActivity";
  
  /**
   * Extra parameters reported with the statistics event of the implementing activity.
   */
  Map<String, String> getEventParameters();

}
