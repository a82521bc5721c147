/*
 * Turns the current screen into an analytics event id and parameter map. A screen is keyed by its
 * activity class name followed directly by its parent activity's class name, or by the class name
 * alone when it has no parent. Static lookup tables are filled once at class load. resolveEventId
 * reads activityMap, but for a parentless WebViewActivity it decides by the URL's path and for a
 * FormActivity by its mode, falling back to "Unknown event". resolveEventParams starts from the
 * activity's own parameters and, for listed child screens, merges in the parent's parameters plus
 * a type entry.
 */
package ru.gartador.utils;

import android.app.Activity;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ru.gartador.activity.AddPlaceActivity;
import ru.gartador.activity.CheckinActivity;
import ru.gartador.activity.CouponsListActivity;
import ru.gartador.activity.CouponsTabActivity;
import ru.gartador.activity.DashboardActivity;
import ru.gartador.activity.EditProfileActivity;
import ru.gartador.activity.EventsActivity;
import ru.gartador.activity.EventsFilterTabActivity;
import ru.gartador.activity.EventsTabActivity;
import ru.gartador.activity.FormActivity;
import ru.gartador.activity.FriendsListActivity;
import ru.gartador.activity.FriendsTabActivity;
import ru.gartador.activity.ImportFriendsActivity;
import ru.gartador.activity.MapActivity;
import ru.gartador.activity.PhotoListActivity;
import ru.gartador.activity.PlaceCommentsActivity;
import ru.gartador.activity.PlaceProfileTabActivity;
import ru.gartador.activity.PlacesActivity;
import ru.gartador.activity.PlacesTabActivity;
import ru.gartador.activity.PlanVisitActivity;
import ru.gartador.activity.ProfileTabActivity;
import ru.gartador.activity.RegisterActivity;
import ru.gartador.activity.SearchActivity;
import ru.gartador.activity.TasksListActivity;
import ru.gartador.activity.TasksTabActivity;
import ru.gartador.activity.ViewProfileActivity;
import ru.gartador.activity.WebViewActivity;
import ru.gartador.data.CouponData;
import ru.gartador.data.PersonData;
import ru.gartador.data.PlaceData;

public final class FlurryEventStrategy {

    private static final String TAG = "FlurryEventStrategy";
    
    /**
     * Screen key to event id; keys are a bare class name or a class name joined to its parent's
     * class name.
     */
    private static Map<String, String> activityMap;
    /**
     * Screen key to the value stored under type by resolveEventParams; every key here includes a
     * parent.
     */
    private static Map<String, String> paramsMap;
    /**
     * First two path segments, written as /a/b/, mapped to event ids for web pages.
     */
    private static Map<String, String> urlMap;
    /**
     * Data class name to a type word, used by processMap.
     */
    private static Map<String, String> typeMap;
    
    public static final String EMPTY_STRING = "";
    
    /**
     * Results of the last resolve calls; each call overwrites them.
     */
    private String eventId;
    private Map<String, String> eventParams;
    private final Activity activity;
    private final String activityName;
    
    static {
        // Tables are filled once when the class loads and are not changed afterwards by this
        // class.
        init();
    }
    
    private FlurryEventStrategy(Activity activity) {
        this.activity = activity;
        // Example: FriendsListActivity hosted in ProfileTabActivity gives
        // ru.gartador.activity.FriendsListActivity followed directly by
        // ru.gartador.activity.ProfileTabActivity, with no separator, which matches the combined
        // key built in init.
        activityName = activity.getClass().getName().concat(
                activity.getParent() == null ? EMPTY_STRING : activity.getParent().getClass().getName()
                );
    }
    
    public static FlurryEventStrategy getInstance(Activity activity) {
        // Creates a new object on each call; nothing is cached between activities.
        return new FlurryEventStrategy(activity);
    }
    
    public String resolveEventId() {
        eventId = activityMap.get(activityName);
        // These checks compare the whole key, so they apply only when the activity has no parent.
        // A WebViewActivity inside PlaceProfileTabActivity keeps its table value, A:PlaceProfile.
        // The casts hold because an equal class name means the activity is exactly that class.
        if (activityName.equals(WebViewActivity.class.getName())) {
            eventId = processUrl(((WebViewActivity) activity).getUrl());
        } else if (activityName.equals(FormActivity.class.getName())) {
            eventId = processMode(((FormActivity) activity).getSpecialParams());
        }
        // A null from the table, the URL or the mode all end up as "Unknown event".
        return eventId == null? "Unknown event" : eventId;
    }
    
    public Map<String, String> resolveEventParams() {
        // The activity must implement CollectStatsActivity, otherwise the cast throws
        // ClassCastException. Its own parameters start the result and may be null.
        eventParams = ((CollectStatsActivity) activity).getEventParameters();
        final String paramValue = paramsMap.get(activityName);
        // Example: EventsActivity in PlaceProfileTabActivity has the value events, so the parent's
        // entries are copied in and type=events is put last, replacing any type from either map.
        if (paramValue != null && activity.getParent() != null) {
            if (eventParams == null) {
                eventParams = new HashMap<String, String>();
            }
            Map<String, String> parentParams = ((CollectStatsActivity) activity.getParent()).getEventParameters();
            eventParams.putAll(parentParams);
            eventParams.put("type", paramValue);
        }
        return eventParams;
    }
    
    private static void init() {
        activityMap = new HashMap<String, String>();
        paramsMap = new HashMap<String, String>();
        urlMap = new HashMap<String, String>();
        typeMap = new HashMap<String, String>();
        
        activityMap.put(RegisterActivity.class.getName(), "M:Register");
        activityMap.put(DashboardActivity.class.getName(), "M:Dashboard");
        activityMap.put(CheckinActivity.class.getName(), "M:CheckinList");
        activityMap.put(EventsFilterTabActivity.class.getName(), "A:EventsFilter");
        // Keys built with concat match only when the activity is hosted in that particular parent.
        activityMap.put(EventsActivity.class.getName().concat(EventsTabActivity.class.getName()), "M:Events");
        activityMap.put(TasksListActivity.class.getName().concat(TasksTabActivity.class.getName()), "M:Tasks");
        activityMap.put(FriendsListActivity.class.getName().concat(FriendsTabActivity.class.getName()), "M:Friends");
        activityMap.put(CouponsListActivity.class.getName().concat(CouponsTabActivity.class.getName()), "M:Coupons");
        activityMap.put(PlacesActivity.class.getName().concat(PlacesTabActivity.class.getName()), "M:Places");
        activityMap.put(PlaceProfileTabActivity.class.getName(), "A:PlaceProfile");
        activityMap.put(EventsActivity.class.getName().concat(PlaceProfileTabActivity.class.getName()), "A:PlaceProfile");
        activityMap.put(WebViewActivity.class.getName().concat(PlaceProfileTabActivity.class.getName()), "A:PlaceProfile");
        activityMap.put(ProfileTabActivity.class.getName(), "A:UserProfile");
        activityMap.put(EventsActivity.class.getName().concat(ProfileTabActivity.class.getName()), "A:UserProfile");
        activityMap.put(FriendsListActivity.class.getName().concat(ProfileTabActivity.class.getName()), "A:UserProfile");
        activityMap.put(AddPlaceActivity.class.getName(), "A:AddPlace");
        activityMap.put(PhotoListActivity.class.getName(), "A:PhotoGallery");
        activityMap.put(MapActivity.class.getName(), "A:Map");
        // SearchActivity reports M:Places whether or not it is hosted in PlacesTabActivity.
        activityMap.put(SearchActivity.class.getName().concat(PlacesTabActivity.class.getName()), "M:Places");
        activityMap.put(SearchActivity.class.getName(), "M:Places");
        activityMap.put(ImportFriendsActivity.class.getName(), "A:InviteFriends");
        activityMap.put(EditProfileActivity.class.getName(), "A:EditProfile");
        activityMap.put(ViewProfileActivity.class.getName(), "A:ViewProfile");
        activityMap.put(PlanVisitActivity.class.getName(), "A:PlanVisit");
        activityMap.put(PlaceCommentsActivity.class.getName(), "A:PlaceComments");
        
        paramsMap.put(EventsActivity.class.getName().concat(ProfileTabActivity.class.getName()), "events");
        paramsMap.put(FriendsListActivity.class.getName().concat(ProfileTabActivity.class.getName()), "friends");
        paramsMap.put(EventsActivity.class.getName().concat(PlaceProfileTabActivity.class.getName()), "events");
        paramsMap.put(WebViewActivity.class.getName().concat(PlaceProfileTabActivity.class.getName()), "details");
        
        // Keys must have the exact /segment/segment/ form that processUrl builds, including both
        // slashes.
        urlMap.put("/apihtml/user_statistics/", "M:Statistics");
        urlMap.put("/apihtml/mobile_wallet/", "M:Wallet");
        urlMap.put("/apihtml/mobile_coupon/", "A:CouponProfile");
        urlMap.put("/apihtml/mobile_active/", "A:CouponProfile");
        urlMap.put("/apihtml/taskdescription/", "A:Task");
        urlMap.put("/apihtml/getuserranks/", "A:Ranks");
        urlMap.put("/apihtml/getbadges/", "A:Medals");
        urlMap.put("/apihtml/mobile_offers/", "A:WishOffers");
        urlMap.put("/apihtml/mobile_offer/", "A:WishOffers");
        urlMap.put("/apihtml/event_comment/", "A:EventComment");
        urlMap.put("/apihtml/postcheckin/", "A:PostCheckin");
        
        typeMap.put(PlaceData.class.getName(), "places");
        typeMap.put(PersonData.class.getName(), "users");
        typeMap.put(CouponData.class.getName(), "coupons");
    }
    
    /**
     * Example: a URL whose path is /apihtml/getbadges/42 splits into "", apihtml, getbadges and
     * 42, giving the key /apihtml/getbadges/ and the id A:Medals. A malformed URL, or a path with
     * fewer than two segments such as /apihtml/, leaves the key null, and get then returns null.
     */
    private String processUrl(final String urlString) {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.d(TAG, "Bad URL", e);
        }
        String[] path = null;
        if (url != null && url.getPath() != null) {
            path = url.getPath().split("/");
        }
        String key = null;
        if (path != null && path.length > 2) {
            key = "/".concat(path[1]).concat("/").concat(path[2]).concat("/");
        }
        return urlMap.get(key);
    }
    
    /**
     * Modes 0, 1 and 2 map to the check-in, status and comment events; any other mode returns
     * null, which resolveEventId reports as "Unknown event".
     */
    private String processMode(int mode) {
        String eventId = null;
        switch (mode) {
        case 0:
            eventId = "A:Checkin";
            break;
        case 1:
            eventId = "A:ChangeStatus";
            break;
        case 2:
            eventId = "A:AddComment";
            break;
        default:
            break;
        }
        return eventId;
    }

    /**
     * Example: PlaceData's full class name becomes "places"; a name with no entry is returned
     * unchanged.
     */
    public static String processMap(final String fullKey) {
        final String result = typeMap.get(fullKey);
        return result != null ? result : fullKey;
    }
}
