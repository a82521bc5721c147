/*
 * Chooses, for each request, a new ParserContext subtype that will collect that request's
 * response, keyed on the request's operation. Most cases only construct a context, and several
 * operations share one type. Two cases do more. GET_PLACES_FOR_CHECKIN registers an extra success
 * code, and LOGIN copies credentials out of the request's meta parameters. Any operation not
 * listed gets a plain ParserContext. Every call builds a new instance, so no parsing state is
 * shared between requests.
 */
package ru.gartador.response.parser;

import java.util.Collections;

import ru.gartador.request.Parameter;
import ru.gartador.request.ParameterValue;
import ru.gartador.request.RequestDescription;
import ru.gartador.response.ResultCodes;
import ru.gartador.response.parser.context.AddNewPlaceContext;
import ru.gartador.response.parser.context.AddUserPhotoContext;
import ru.gartador.response.parser.context.AddressLocationContext;
import ru.gartador.response.parser.context.AuthContext;
import ru.gartador.response.parser.context.AuthInfoContext;
import ru.gartador.response.parser.context.CheckinContext;
import ru.gartador.response.parser.context.CommentsCountContext;
import ru.gartador.response.parser.context.ConfirmPhoneContext;
import ru.gartador.response.parser.context.ContactDetailsContext;
import ru.gartador.response.parser.context.ContactsContext;
import ru.gartador.response.parser.context.EditProfileContext;
import ru.gartador.response.parser.context.EventsCountContext;
import ru.gartador.response.parser.context.EventsListContext;
import ru.gartador.response.parser.context.FriendsContext;
import ru.gartador.response.parser.context.FriendshipContext;
import ru.gartador.response.parser.context.GetTwitterAuthUrlContext;
import ru.gartador.response.parser.context.ListResultContext;
import ru.gartador.response.parser.context.LocationContext;
import ru.gartador.response.parser.context.PingoffListContext;
import ru.gartador.response.parser.context.PlaceRatingContext;
import ru.gartador.response.parser.context.PlaceTypesLocationContext;
import ru.gartador.response.parser.context.SelfInfoContext;
import ru.gartador.response.parser.context.SingleItemContext;
import ru.gartador.response.parser.context.SocialResponseContext;
import ru.gartador.response.parser.context.StatusContext;
import ru.gartador.response.parser.context.TasksListContext;
import ru.gartador.response.parser.context.UserAlbumContext;
import ru.gartador.response.parser.context.UserInfoContext;
import ru.gartador.response.parser.context.UserPlacesContext;
import ru.gartador.response.parser.context.WishOfferContext;
import ru.gartador.social.SocialConnection;

/**
 * A static-only helper; the private constructor prevents instances.
 */
public final class ParserContextHelper {
    private ParserContextHelper() {
    }

    /**
     * The switch is over an enum, so a null operation throws NullPointerException before any
     * context is made. The result is never null.
     */
    public static ParserContext resolveParserContext(RequestDescription request) {
        ParserContext parserContext;
        switch (request.getOperation()) {
            case GET_USER_ALBUMS:
                parserContext = new ListResultContext.AlbumListContext();
                break;
            // User and place photo counts both use PhotosCountContext.
            case USER_PHOTOS_COUNT:
            case PLACE_PHOTOS_COUNT:
                parserContext = new SingleItemContext.PhotosCountContext();
                break;
            case GET_NEW_TASK:
                parserContext = new SingleItemContext.NewTasksCountContext();
                break;
            // Adding and deleting an album share UserAlbumContext.
            case ADD_USER_ALBUM:
            case DELETE_USER_ALBUM:
                parserContext = new UserAlbumContext();
                break;
            // Album photos and place photos are both listed through PhotoListContext.
            case GET_USER_ALBUM_PHOTOS:
            case GET_PLACE_PHOTOS:
                parserContext = new ListResultContext.PhotoListContext();
                break;
            // Deleting and uploading a user photo both use AddUserPhotoContext.
            case DELETE_USER_PHOTO:
            case UPLOAD_USER_PHOTO:
                parserContext = new AddUserPhotoContext();
                break;
            // A place photo upload gets the base SingleItemContext, not the context used for user
            // photo uploads.
            case UPLOAD_PLACE_PHOTO:
                parserContext = new SingleItemContext();
                break;
            case ADD_PLACE_COMMENT:
                parserContext = new CommentsCountContext();
                break;
            // Five friend and contact lookups share ContactsContext.
            case GET_SOCIAL_FRIENDS:
            case GET_FACEBOOK_FRIENDS:
            case GET_TWITTER_FRIENDS:
            case SEARCH_BY_CONTACTS:
            case CHECK_CONTACTS:
                parserContext = new ContactsContext();
                break;
            case GET_PLACE_COMMENTS:
                parserContext = new ListResultContext.CommentsListContext();
                break;
            case POSITIONING_REQUEST:
                parserContext = new LocationContext();
                break;
            case GET_SELF_INFO:
                parserContext = new SelfInfoContext();
                break;
            case GET_USER_INFO:
                parserContext = new UserInfoContext();
                break;
            case CHECKIN:
                parserContext = new CheckinContext();
                break;
            // All five event-list operations share EventsListContext.
            case GET_EVENTS:
            case GET_FP_EVENTS:
            case GET_PLACE_EVENTS:
            case GET_USER_EVENTS:
            case GET_NEAR_EVENTS:
                parserContext = new EventsListContext();
                break;
            // Every friendship action uses FriendshipContext.
            case FRIENDSHIP_ACCEPT:
            case FRIENDSHIP_CANCEL:
            case FRIENDSHIP_DELETE:
            case FRIENDSHIP_DENY:
            case FRIENDSHIP_PROPOSE:
                parserContext = new FriendshipContext();
                break;
            // Reading and setting the status share StatusContext.
            case GET_STATUS:
            case SET_STATUS:
                parserContext = new StatusContext();
                break;
            case GET_EVENTS_COUNT:
                parserContext = new EventsCountContext();
                break;
            case GET_USER_PLACES:
                parserContext = new UserPlacesContext();
                break;
            // Visitor groups use the extended persons list, while friend and people searches below
            // use the plain one.
            case GET_VISITORS_GROUPS:
                parserContext = new ListResultContext.ExtendedPersonsListContext();
                break;
            case GET_PINGOFF_LIST:
                parserContext = new PingoffListContext();
                break;
            // Both searches share PersonsListContext, whereas MY_FRIENDS has its own
            // FriendsContext.
            case FIND_FRIENDS:
            case FIND_PEOPLE:
                parserContext = new ListResultContext.PersonsListContext();
                break;
            case MY_FRIENDS:
                parserContext = new FriendsContext();
                break;
            // This uses the same context type as GET_PLACES, but here 0x28 also counts as success.
            // With error code 0x28, isSuccessful returns true for this operation and false for
            // GET_PLACES.
            case GET_PLACES_FOR_CHECKIN:
                parserContext = new ListResultContext.ExtendedPlacesListContext();
                // This must run before parsing, because defineResponse reads the success codes
                // when the result code arrives. The singleton set is only queried through
                // contains.
                parserContext.defineSuccessCodes(Collections.singleton(ResultCodes.RC_TOO_OFTEN_CHECKIN));
                break;
            // No extra success codes are set, so only RC_OK succeeds.
            case GET_PLACES:
                parserContext = new ListResultContext.ExtendedPlacesListContext();
                break;
            case PLACE_TYPES_LOCATION:
                parserContext = new PlaceTypesLocationContext();
                break;
            case GET_LOC_BY_COORDS:
                parserContext = new AddressLocationContext();
                break;
            case ADD_PLACE:
                parserContext = new AddNewPlaceContext();
                break;
            // Each meta parameter is matched by name: auth goes to setPassword, resolver to
            // setResolver and id to setIdentifier. Other names are ignored. If a name repeats, the
            // last value wins. If a name is absent, its setter is never called.
            case LOGIN:
                AuthContext authContext = new AuthContext();
                // getMetaParameters must not return null, or the loop throws NullPointerException.
                for (Parameter parameter : request.getMetaParameters().getChildren()) {
                    String paramName = parameter.getName();
                    if ("auth".equals(paramName)) {
                        // The cast assumes matching children are ParameterValue instances;
                        // anything else throws ClassCastException.
                        authContext.setPassword(((ParameterValue) parameter).getValue());
                    } else if ("resolver".equals(paramName)) {
                        authContext.setResolver(((ParameterValue) parameter).getValue());
                    } else if ("id".equals(paramName)) {
                        authContext.setIdentifier(((ParameterValue) parameter).getValue());
                    }
                }
                parserContext = authContext;
                break;
            // The VK auth URL request reuses the same context as the Twitter one.
            case GET_VK_AUTH_URL:
            case GET_TWITTER_AUTH_URL:
                parserContext = new GetTwitterAuthUrlContext();
                break;
            case GET_EVENT_TYPES:
                parserContext = new ListResultContext.EventTypesContext();
                break;
            case RATE_PLACE:
                parserContext = new PlaceRatingContext();
                break;
            case GET_PLACE_TYPES:
                parserContext = new ListResultContext.PlacesTypesContext();
                break;
            // Used coupons and all coupons share one list context.
            case COUPONS_USED_LIST:
            case COUPONS_LIST:
                parserContext = new ListResultContext.CouponsListContext();
                break;
            // Active and completed tasks share TasksListContext.
            case GET_ACTIVE_TASKS:
            case GET_COMPLETED_TASKS:
                parserContext = new TasksListContext();
                break;
            // The three credential operations share SocialResponseContext and differ only by the
            // SocialConnection constant passed in.
            case SET_FACEBOOK_CREDS:
                parserContext = new SocialResponseContext(SocialConnection.FACEBOOK);
                break;
            case SET_LIVE_JOURNAL_CREDS:
                parserContext = new SocialResponseContext(SocialConnection.LIVEJOURNAL);
                break;
            case SET_VKONTAKTE_CREDS:
                parserContext = new SocialResponseContext(SocialConnection.VKONTAKTE);
                break;
            // Adding and removing offer wishes share WishOfferContext.
            case ADD_OFFER_WISHES:
            case REMOVE_OFFER_WISHES:
                parserContext = new WishOfferContext();
                break;
            case CONFIRM_PHONE:
                parserContext = new ConfirmPhoneContext();
                break;
            case GET_AUTH_INFO:
                parserContext = new AuthInfoContext();
                break;
            case GET_NOTIFY_SETTINGS:
                parserContext = new ListResultContext.NotificationSettingsContext();
                break;
            case CREATE_MEETING:
                parserContext = new SingleItemContext.PlanVisitContext();
                break;
            case GET_MEETINGS:
                parserContext = new ListResultContext.MeetingsContext();
                break;
            case EDIT_SELF_INFO:
                parserContext = new EditProfileContext();
                break;
            case GET_CONTACT_DETAILS:
                parserContext = new ContactDetailsContext();
                break;
            // A plain context has no analyzer and a null model, so processResults runs only
            // activity analysis, and only RC_OK counts as success.
            default:
                parserContext = new ParserContext();
                break;
        }
        return parserContext;
    }
}
