/*
 * Describes one API call and turns it into an HTTP POST. The data layer fills in the operation,
 * the parameter groups, an optional bitmap and the session fields. buildRequest then maps the
 * operation to a request type and action, renders the parameters into an XML document, and sends
 * that XML with the API version and language. The body is either a URL-encoded form or a multipart
 * entity with an optional JPEG part. Across a parcel only the token, operation, simple and meta
 * parameters, bitmap, bitmap name and language are carried, and destroy detaches the progress
 * listener from the last photo part.
 */
package ru.gartador.request;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import com.stanfy.http.multipart.ByteArrayPartSource;
import com.stanfy.http.multipart.FilePart;
import com.stanfy.http.multipart.MultipartEntity;
import com.stanfy.http.multipart.Part;
import com.stanfy.http.multipart.PartSource;
import com.stanfy.http.multipart.StringPart;
import com.stanfy.views.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlSerializer;

import ru.gartador.Constants;

/**
 * Description of a request.
 * No validation is made, data layer is responsible for providing necessary fields.
 */
public class RequestDescription implements Parcelable {

  /** Logging tag. */
  static final String TAG = "ReqDesc";
  /** Debug mode. */
  static final boolean DEBUG = Constants.DEBUG_API;

  /** Request token. */
  int token;
  /** Operation. */
  Operation operation;

  // simple values
  ParametersGroup simpleParameters;
  /**
   * Created lazily by addMetaInfo under the name "meta", so it stays null until the first call.
   */
  ParametersGroup metaParameters;

  // multipart data
  Bitmap uploadBitmap;
  /**
   * Used as the multipart part name of the photo when uploadBitmap is set.
   */
  String uploadBitmapName;

  // extra global values
  String contentLanguage;

  /**
   * Nothing is set here; fields are filled directly by code in this package or by CREATOR, so
   * operation and simpleParameters stay null until assigned.
   */
  public RequestDescription() {
  }

  @Override
  public int describeContents() {
    // No file descriptors are written into the parcel, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // The write order here must match the read order in CREATOR field for field. The operation
    // goes as its ordinal, so both sides need the same Operation enum order, and operation must be
    // non-null. sessionKey, currentLocation, density and the listener are not written, so a copy
    // made from the parcel has them null.
    dest.writeInt(token);
    dest.writeInt(operation.ordinal());
    dest.writeParcelable(simpleParameters, flags);
    dest.writeParcelable(uploadBitmap, flags);
    dest.writeString(uploadBitmapName);
    dest.writeString(contentLanguage);
    dest.writeParcelable(metaParameters, flags);
  }


  /** @return whether the operation is sent as a simple form request */
  public boolean isSimple() {
    // Type 1 selects the form-encoded path in buildRequest; operation must already be set.
    return operation.operationType == 1;
  }

  /** @return whether the operation is multipart and has a bitmap to upload */
  public boolean hasUpload() {
    // True only for multipart operations with a bitmap; a multipart operation without a bitmap
    // still sends the three text parts.
    return operation.operationType == 2 && uploadBitmap != null;
  }


  /**
   * Null if addMetaInfo was never called.
   */
  public ParametersGroup getMetaParameters() {
    return metaParameters;
  }

  /**
   * @param density Density string.
   */
  public void setDensity(final String density) {
    this.density = density;
  }

  /**
   * Every multipart request carries these three text parts; a photo adds a fourth.
   */
  private static final int DEFAULT_PARTS_COUNT = 3; // version, xml, lang

  /**
   * requestType and requestAction are filled by resolveTypeAndMethod from the operation and become
   * attributes of the request element.
   */
  private String requestType;
  private String requestAction;
  private String sessionKey;
  /**
   * When set, its latitude, longitude and accuracy are rendered as lat, lng and precision
   * elements.
   */
  private Location currentLocation; // TODO: serialize
  /**
   * Rendered as a display_type element when non-null.
   */
  private String density;

  /**
   * @param sessionKey Session key.
   */
  public void setSessionKey(final String sessionKey) {
    this.sessionKey = sessionKey;
  }

  /**
   * Set current location.
   * @param currentLocation Location.
   */
  public void setCurrentLocation(final Location currentLocation) {
    this.currentLocation = currentLocation;
  }

  /** Charset used for request bodies. */
  private static final String CHARSET = "UTF-8";

  /** @return Simple parameters group. */
  public ParametersGroup getSimpleParameters() {
    // Returned directly, so children a caller adds to it are rendered by the next buildXML.
    return simpleParameters;
  }

  /** Upload progress listener. */
  private AppUtils.ProgressListener listener = null;


  /**
   * Add a value to the meta parameters group.
   * @param key Value name
   * @param value Value
   */
  public void addMetaInfo(final String key, final String value) {
    // Reuses the existing group or creates it on first use. A repeated key is appended as another
    // child rather than replacing the earlier value, so both are kept in insertion order.
    ParametersGroup metaParameters = this.metaParameters;
    if (metaParameters == null) {
      metaParameters = new ParametersGroup();
      metaParameters.name = "meta";
      this.metaParameters = metaParameters;
    }
    ParameterValue pv = new ParameterValue();
    pv.name = key;
    pv.value = value;
    metaParameters.children.add(pv);
  }


  ///////////////////////////////////////////////////////////////////////////
  // Serialization
  ///////////////////////////////////////////////////////////////////////////


  /**
   * @return API version.
   */
  private String getApiVersion() {
    // Sent as the version field in both the form and the multipart body.
    return Constants.API3_VERSION;
  }

  /**
   * Render group of parameters.
   * @param group Group to process
   * @param serializer Serializer to use
   * @throws IOException in case of exception
   */
  private static void renderParameters(final List<Parameter> group, final XmlSerializer serializer) throws IOException {
    // Each parameter becomes an element named after it. A value becomes the element's text, a
    // group recurses so nesting in the tree matches nesting in the XML, and any other Parameter
    // kind yields an empty element. For example, a group "filter" holding the value city=5 renders
    // as <filter><city>5</city></filter>.
    for (Parameter p : group) {
      serializer.startTag("", p.name);
      if (p instanceof ParameterValue) {
        String value = ((ParameterValue)p).value;
        if (value != null) {
          serializer.text(value);
        } else {
          // A null value still produces an empty element and is only logged, so the element
          // structure does not change.
          Log.w(TAG, "Null value for " + p.name);
        }
      } else if (p instanceof ParametersGroup) {
        renderParameters(((ParametersGroup)p).children, serializer);
      }
      serializer.endTag("", p.name);
    }
  }

  /**
   * Build XML representation of parameters.
   * @param requestId Request id
   * @return XML body
   */
  private String buildXML(final long requestId) {
    // Output goes to an in-memory writer, so an IOException can only come from the serializer
    // itself; it is rethrown unchecked below.
    StringWriter writer = new StringWriter();
    XmlSerializer serializer = Xml.newSerializer();
    try {
      serializer.setOutput(writer);

      // building xml document here
      {
        // Declares UTF-8 with standalone set, matching the charset used when the XML is placed
        // into the body.
        serializer.startDocument("UTF-8", Boolean.TRUE);

        serializer.startTag("", "query");
        {
          // skey, lat, lng, precision and display_type are written before the request end tag, so
          // they become children of request and follow the rendered parameters.
          serializer.startTag("", "request");
          {
            // The serializer accepts attributes only right after startTag and before any child or
            // text, which is why id, type and action come before the parameters. A missing type or
            // action is omitted rather than written empty.
            serializer.attribute("", "id", String.valueOf(requestId));
            if (requestType != null) {
              serializer.attribute("", "type", requestType);
            }
            if (requestAction != null) {
              serializer.attribute("", "action", requestAction);
            }
            // simpleParameters must be non-null here; a null group throws NullPointerException.
            renderParameters(simpleParameters.children, serializer);
          }

          if (sessionKey != null) {
            serializer.startTag("", "skey");
            serializer.text(sessionKey);
            serializer.endTag("", "skey");
          }

          if (currentLocation != null) {
            serializer.startTag("", "lat");
            // Coordinates are written with String.valueOf of the double, so 55.75 becomes "55.75";
            // precision is the float accuracy reported by Location.
            serializer.text(String.valueOf(currentLocation.getLatitude()));
            serializer.endTag("", "lat");
            serializer.startTag("", "lng");
            serializer.text(String.valueOf(currentLocation.getLongitude()));
            serializer.endTag("", "lng");
            serializer.startTag("", "precision");
            serializer.text(String.valueOf(currentLocation.getAccuracy()));
            serializer.endTag("", "precision");
          }

          if (density != null) {
            serializer.startTag("", "display_type");
            serializer.text(density);
            serializer.endTag("", "display_type");
          }

          serializer.endTag("", "request");
        }
        serializer.endTag("", "query");

        serializer.endDocument();

      }
    } catch (IOException e) {
      // Turns the checked serializer failure into an unchecked one, so buildRequest callers do not
      // handle it.
      throw new RuntimeException("Cannot serialize XML", e);
    }

    return writer.toString();
  }

  /**
   * Resolve simple description.
   * @param request Request to manage
   * @param requestId Request Id, will be placed into XML
   * @throws UnsupportedEncodingException in case of encoding exception
   */
  private void resolveSimpleRequest(final HttpPost request, final long requestId) throws UnsupportedEncodingException {
    // Builds a form body with three fields in the order version, xml, lang, URL-encoded as UTF-8;
    // the whole XML document travels as the value of the xml field.
    final BasicNameValuePair vp = new BasicNameValuePair("version", getApiVersion());
    final String xml = buildXML(requestId);

    final BasicNameValuePair xmlP = new BasicNameValuePair("xml", xml);
    final BasicNameValuePair langP = new BasicNameValuePair("lang", contentLanguage);

    final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(vp, xmlP, langP), CHARSET);
    request.setEntity(entity);

    if (DEBUG) {
      // The XML is logged only when API debugging is on in Constants.
      Log.d(TAG, xml);
    }
  }

  /**
   * Photo part.
   */
  private FilePart photoPart = null;

  /**
   * Resolve multipart description.
   * @param request Request to manage
   * @param requestId Request id
   * @throws UnsupportedEncodingException in case of encoding exception
   */
  private void resolveMultipartRequest(final HttpPost request, final long requestId) throws UnsupportedEncodingException {
    // Same three fields as the form path, but each is sent as a UTF-8 text part of a multipart
    // body.
    final StringPart vp = new StringPart("version", getApiVersion(), CHARSET);
    final StringPart langV = new StringPart("lang", contentLanguage, CHARSET);

    final String xml = buildXML(requestId);
    final StringPart xmlP = new StringPart("xml", xml, CHARSET);

    // With a bitmap, partsCount becomes 4 and the photo goes to index 3, after version, xml and
    // lang. Without one, the array holds exactly the three text parts.
    int partsCount = DEFAULT_PARTS_COUNT;
    if (uploadBitmap != null) {
      partsCount++;
      // The initial capacity is only a sizing hint, and the stream grows as needed; a 100 px wide
      // bitmap starts it at 9000 bytes. The bitmap is then compressed as JPEG at quality 90.
      ByteArrayOutputStream baos = new ByteArrayOutputStream((int) (uploadBitmap.getWidth() * uploadBitmap.getWidth() * 0.9f));
      uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
      // The fixed string is the file name reported for the part, while uploadBitmapName below is
      // the part's field name.
      PartSource source = new ByteArrayPartSource("gartador-android-photo", baos.toByteArray());
      // Kept in a field so destroy can detach the listener later; each multipart build replaces
      // the previous part.
      photoPart = new FilePart(uploadBitmapName, source, "image/jpeg", null);
      // Takes the listener current at build time, so a listener set afterwards does not reach this
      // part.
      photoPart.setProgressListener(listener);
    }

    Part[] parts = new Part[partsCount];
    int i = 0;
    parts[i++] = vp;
    parts[i++] = xmlP;
    parts[i++] = langV;
    if (partsCount > DEFAULT_PARTS_COUNT) {
      parts[i] = photoPart;
    }

    final MultipartEntity mpe = new MultipartEntity(parts);
    request.setEntity(mpe);

    if (DEBUG) {
      Log.d(TAG, xml);
    }
  }


  /**
   * Set request type and action.
   */
  private void resolveTypeAndMethod() {
    // Maps each supported operation to the type and optional action attributes of the request
    // element. Cases that set only requestType, such as REGISTER, INVITE or POSITIONING_REQUEST,
    // leave requestAction unchanged, which is null on a fresh description, so no action attribute
    // is written. Some operations share a pair: MY_FRIENDS and FIND_PEOPLE both send
    // apisearch/people, and SET_STATUS and GET_STATUS both send apistatus.
    switch (operation) {
      case LOGIN:
        requestType = "apiauth";
        requestAction = "login";
        break;
      case REGISTER:
        requestType = "apiregistration";
        break;
      case SET_STATUS:
      case GET_STATUS:
        requestType = "apistatus";
        break;
      case CHANGE_PASS:
        requestType = "apiuser";
        requestAction = "changepass";
        break;
      case GET_VISIBILITY_STATUS:
        requestType = "apiuser";
        requestAction = "getvisibilitystatus";
        break;
      case SET_VISIBILITY_STATUS:
        requestType = "apiuser";
        requestAction = "setvisibilitystatus";
        break;
      case GET_USER_PLACES:
        requestType = "apiuser";
        requestAction = "myplaces";
        break;
      case GET_PLACES_FOR_CHECKIN:
        requestType = "apisearch";
        requestAction = "place_check_in";
        break;
      case CHECKIN:
        requestType = "apiplace";
        requestAction = "checkin";
        break;


      case DEL_TWITTER_CREDS:
        requestType = "apiusersettings";
        requestAction = "unset_twitter";
        break;
      case DEL_LIVEJOURAML_CREDS:
        requestType = "apiusersettings";
        requestAction = "unset_livejournal";
        break;
      case SET_VKONTAKTE_CREDS:
        requestType = "apiusersettings";
        requestAction = "set_vkontakte";
        break;
      case DEL_VKONTAKTE_CREDS:
        requestType = "apiusersettings";
        requestAction = "unset_vkontakte";
        break;


      case RATE_PLACE:
        requestType = "apiplace";
        requestAction = "rate";
        break;
      case ADD_PLACE_COMMENT:
        requestType = "apiplace";
        requestAction = "addcomment";
        break;
      case GET_PLACE_COMMENTS:
        requestType = "apiplace";
        requestAction = "comments";
        break;
      case GET_PLACES:
        requestType = "apisearch";
        requestAction = "places";
        break;
      case INVITE:
        requestType = "apiinvite";
        break;
      case GET_USER_INFO:
        requestType = "apisearch";
        requestAction = "user";
        break;
      case GET_USER_CHECKINS:
        requestType = "apiuser";
        requestAction = "getcheckins";
        break;
      case GET_PLACE_CHECKEDIN_USERS:
        requestType = "apiplace";
        requestAction = "who_checkin";
        break;
      case EDIT_SELF_INFO:
        requestType = "apiuser";
        requestAction = "editinfo";
        break;
      case GET_PLACE_TYPES:
        requestType = "apisearch";
        requestAction = "place_types";
        break;
      case GET_LOC_BY_COORDS:
        requestType = "apilocation";
        requestAction = "getlocbycoords";
        break;
      case ADD_PLACE:
        requestType = "apiplace";
        requestAction = "add";
        break;
      case GET_EVENTS:
        requestType = "apievents";
        requestAction = "geteventlist";
        break;
      case GET_EVENTS_COUNT:
        requestType = "apievents";
        requestAction = "eventscount";
        break;
      case GET_FP_EVENTS:
        requestType = "apievents";
        requestAction = "getfriendsandplaceseventlist";
        break;
      case GET_NEAR_EVENTS:
        requestType = "apievents";
        requestAction = "getnearevents";
        break;
      case GET_EVENT_TYPES:
        requestType = "apievents";
        requestAction = "geteventtypes";
        break;

      case MY_FRIENDS:
      case FIND_PEOPLE:
        requestType = "apisearch";
        requestAction = "people";
        break;
      case FIND_FRIENDS:
        requestType = "apisearch";
        requestAction = "friend";
        break;

      case GET_SELF_INFO:
        requestType = "apiuser";
        requestAction = "getinfo";
        break;
      case SEND_LOCATION_SMS:
        requestType = "apiplace";
        requestAction = "sendlink";
        break;
      case POSITIONING_REQUEST:
        requestType = "apiposition";
        break;
      case CHECK_FOR_UPDATE:
        requestType = "apisystem";
        requestAction = "check_new_version";
        break;
      case SET_FACEBOOK_CREDS:
        requestType = "apiusersettings";
        requestAction = "set_facebook_uid";
        break;
      case DEL_FACEBOOK_CREDS:
        requestType = "apiusersettings";
        requestAction = "unset_facebook_uid";
        break;


      case UPLOAD_USER_AVATAR:
        requestType = "apiuser";
        requestAction = "updateavatarbinary";
        break;
      case SET_LIVE_JOURNAL_CREDS:
        requestType = "apiusersettings";
        requestAction = "update_livejournal";
        break;
      case CHECK_CONTACTS:
        requestType = "apiinvite";
        requestAction = "check";
        break;

      case GET_TWITTER_FRIENDS:
        requestType = "apiinvite";
        requestAction = "twitterfirends";
        break;
      case GET_FACEBOOK_FRIENDS:
        requestType = "apiinvite";
        requestAction = "facebookfirends";
        break;
      case GET_SOCIAL_FRIENDS:
        requestType = "apiinvite";
        requestAction = "getsocialfriends";
        break;

      case GET_TWITTER_AUTH_URL:
        requestType = "apiusersettings";
        requestAction = "get_twitter_auth_url";
        break;

      // photos
      case GET_PLACE_PHOTOS:
        requestType = "apiplace";
        requestAction = "getphotosfromalbum";
        break;
      case UPLOAD_PLACE_PHOTO:
        requestType = "apiplace";
        requestAction = "addphototoalbum";
        break;
      case ADD_PHOTO_COMMENT:
        requestType = "apiphoto";
        requestAction = "add_comment";
        break;
      case GET_PHOTO_COMMENTS:
        requestType = "apiphoto";
        requestAction = "get_image_comments";
        break;

      case GET_USER_ALBUMS:
        requestType = "apiuser";
        requestAction = "getphotoalbums";
        break;
      case GET_USER_ALBUM_PHOTOS:
        requestType = "apiuser";
        requestAction = "getphotosfromalbum";
        break;
      case ADD_USER_ALBUM:
        requestType = "apiuser";
        requestAction = "addphotoalbum";
        break;
      case DELETE_USER_ALBUM:
        requestType = "apiuser";
        requestAction = "delphotoalbum";
        break;
      case DELETE_USER_PHOTO:
        requestType = "apiuser";
        requestAction = "delphotofromalbum";
        break;
      case UPLOAD_USER_PHOTO:
        requestType = "apiuser";
        requestAction = "addphototoalbum";
        break;

      // event blacklist
      case GET_PINGOFF_LIST:
        requestType = "apiuser";
        requestAction = "getpingofflist";
        break;
      case UPDATE_EVENT_PEOPLE:
        requestType = "apiuser";
        requestAction = "actionwithpingoff";
        break;
      case ADD_TO_PING_OFF:
        requestType = "apiuser";
        requestAction = "addtopingoff";
        break;
      case REMOVE_FROM_PING_OFF:
        requestType = "apiuser";
        requestAction = "removefrompingoff";
        break;

      case UPDATE_EVENT_TYPES:
        requestType = "apievents";
        requestAction = "actionwithtypeblacklist";
        break;

      case GET_PLACE_EVENTS:
        requestType = "apievents";
        requestAction = "getplaceevents";
        break;
      case GET_USER_EVENTS:
        requestType = "apievents";
        requestAction = "getuserevents";
        break;

      // coupons
      case COUPONS_LIST:
        requestType = "apioffer";
        requestAction = "active";
        break;
      case COUPONS_USED_LIST:
        requestType = "apioffer";
        requestAction = "closed";
        break;

      case GET_VISITORS_GROUPS:
        requestType = "apiplace";
        requestAction = "visitors_group";
        break;

      // Visiting
      case MARK_VISITED:
        requestType = "apiplace";
        requestAction = "mark_visited";
        break;
      case UNMARK_VISITED:
        requestType = "apiplace";
        requestAction = "unmark_visited";
        break;
      case ADD_OFFER_WISHES:
        requestType = "apiplace";
        requestAction = "add_offer_wishes";
        break;
      case REMOVE_OFFER_WISHES:
        requestType = "apiplace";
        requestAction = "remove_offer_wishes";
        break;

      // tasks
      case GET_ACTIVE_TASKS:
        requestType = "apiusertasks";
        requestAction = "get_active";
        break;
      case GET_COMPLETED_TASKS:
        requestType = "apiusertasks";
        requestAction = "get_completed";
        break;
      case SET_TASK_HIDDEN:
        requestType = "apiusertasks";
        requestAction = "set_hidden";
        break;
      case UNSET_TASK_HIDDEN:
        requestType = "apiusertasks";
        requestAction = "unset_hidden";
        break;
      case GET_NEW_TASK:
        requestType = "apiusertasks";
        requestAction = "want_new_task";
        break;


      case PLACE_TYPES_LOCATION:
        requestType = "apisearch";
        requestAction = "place_types_for_add_and_location";
        break;


      ////////////////////////////////////////////////////
      // Now for friendship requests
      ////////////////////////////////////////////////////

      case FRIENDSHIP_ACCEPT:
        requestType = "apiuser";
        requestAction = "acceptfriendship";
        break;
      case FRIENDSHIP_DELETE:
        requestType = "apiuser";
        requestAction = "deletefromfriends";
        break;
      case FRIENDSHIP_DENY:
        requestType = "apiuser";
        requestAction = "denyfriendship";
        break;
      case FRIENDSHIP_PROPOSE:
        requestType = "apiuser";
        requestAction = "proposefriendship";
        break;
      case FRIENDSHIP_CANCEL:
        requestType = "apiuser";
        requestAction = "cancelfriendship";
        break;

      // photoscount
      case USER_PHOTOS_COUNT:
        requestType = "apiuser";
        requestAction = "getphotoscount";
        break;
      case PLACE_PHOTOS_COUNT:
        requestType = "apiplace";
        requestAction = "getphotoscount";
        break;

      // meet up
      case CREATE_MEETING:
        requestType = "apiplace";
        requestAction = "create_meeting";
        break;
      case GET_MEETINGS:
        requestType = "apiplace";
        requestAction = "get_user_meetings";
        break;

      case CHANGE_PHONE:
        requestType = "apiuser";
        requestAction = "changephone";
        break;
      case CHANGE_MAIL: 
        requestType = "apiuser";
        requestAction = "changeemail";
        break;
      case CONFIRM_PHONE: 
        requestType = "apiuser";
        requestAction = "confirm_phone";
        break;
      case GET_AUTH_INFO:
        requestType = "apiuser";
        requestAction = "authinfo";
        break;
      case REVOKE_AUTH_CHANGE:
        requestType = "apiuser";
        requestAction = "revokeconfirmation";
        break;
      case FEEDBACK_SUBMIT:
        requestType = "apiplace";
        requestAction = "feedbackforms";
        break;
      case GET_VK_AUTH_URL:
        requestType = "apisystem";
        requestAction = "get_vkontakte_auth_url";
        break;
      case GET_NOTIFY_SETTINGS:
        requestType = "apiusersettings";
        requestAction = "get_notify_settings";
        break;
      case SET_NOTIFY_SETTINGS:
        requestType = "apiusersettings";
        requestAction = "set_notify_settings";
        break;
      case INVITE_SOCIAL_CONTACT:
          requestType = "apiinvite";
          requestAction = "invitesocnetuser";
          break;
      case INVITE_SOCIAL_ALL:
          requestType = "apiinvite";
          requestAction = "invitesocialall";
          break;
      case GET_CONTACT_DETAILS:
          requestType = "apiinvite";
          requestAction = "getsocialfriendscontacts";
          break;
      case INVITE_CONTACT_DETAILS:
          requestType = "apiinvite";
          requestAction = "sendinvitetousercontact";
          break;
      case SEARCH_BY_CONTACTS:
          requestType = "apiinvite";
          requestAction = "usersearchbycontacts";
          break;
      default:
        // Any operation not listed fails here, naming the operation, before any body is built.
        throw new UnsupportedOperationException(operation.toString());
    }

  }


  /**
   * Build an HttpClient request.
   * @param requestId Request Id
   * @return Http client request
   */
  HttpUriRequest buildRequest(final long requestId) {
    // Every operation is posted to the same base URL; only the body differs between operations.
    HttpPost result = new HttpPost(Constants.API3_BASE_URL);


    // resolve request attributes
    resolveTypeAndMethod();

    // Type and action are resolved first because buildXML reads them while rendering the request
    // element.
    try {

      // 1 - simple form request, 2 - multipart request
      switch (operation.operationType) {
        case 1:
          resolveSimpleRequest(result, requestId);
          break;
        case 2:
          resolveMultipartRequest(result, requestId);
          break;
        default:
          // Operation types other than 1 and 2 are rejected.
          throw new IllegalArgumentException("Bad operation type for " + operation);
      }
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, and the checked exception is wrapped so the method
      // signature stays unchecked.
      throw new RuntimeException(e);
    }
    return result;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Getters
  ///////////////////////////////////////////////////////////////////////////

  public Operation getOperation() {
    return operation;
  }

  public int getToken() {
    return token;
  }

  /**
   * Set the progress listener instance.
   * @param listener Listener
   */
  public void setProgressListener(final AppUtils.ProgressListener listener) {
    // Affects only photo parts created by later buildRequest calls.
    this.listener = listener;
  }

  /**
   * Drops the listener reference and detaches it from the photo part built by the last multipart
   * request; a later build creates a new part with whatever listener is set then.
   */
  public void destroy() {
    listener = null;
    if (photoPart != null) {
      photoPart.setProgressListener(null);
      photoPart = null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Parcelable support
  ///////////////////////////////////////////////////////////////////////////



  public static final Parcelable.Creator<RequestDescription> CREATOR = new Parcelable.Creator<RequestDescription>() {
    public RequestDescription createFromParcel(final Parcel source) {
      final RequestDescription result = new RequestDescription();
      result.token = source.readInt();
      // Reads in the same order writeToParcel writes. The ordinal is mapped back through
      // Operation.values(), so an index outside the enum throws ArrayIndexOutOfBoundsException.
      result.operation = Operation.values()[source.readInt()];
      result.simpleParameters = source.readParcelable(ParametersGroup.class.getClassLoader());
      // Fields that are not in the parcel keep their defaults on the new instance.
      result.uploadBitmap = source.readParcelable(Bitmap.class.getClassLoader());
      result.uploadBitmapName = source.readString();
      result.contentLanguage = source.readString();
      result.metaParameters = source.readParcelable(ParametersGroup.class.getClassLoader());
      return result;
    }

    // Returns an array of nulls of the requested size, as the Parcelable contract expects.
    public RequestDescription[] newArray(final int size) {
      return new RequestDescription[size];
    }
  };

}
