/*
 * Turns the key/value pairs describing one user into a PersonData object and hands it to the
 * parent context when the element ends. processValue maps each known key onto a setter and
 * converts numbers, booleans, gender, relation and the birth date on the way; unknown keys are
 * skipped. Nested social connection elements reach the same object through the context returned by
 * childContext. Latitude and longitude are buffered in fields and applied only in syncData, so
 * syncData must run after all values. VisitorsProcessor adds one extra key to list processing,
 * carrying a message for the list context.
 */
package ru.gartador.response.parser.processor;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import ru.gartador.data.Gender;
import ru.gartador.data.PersonData;
import ru.gartador.data.Relation;
import ru.gartador.data.SocialConnectionData;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.context.ListResultContext;
import ru.gartador.social.SocialConnection;

/**
 * Builds person data. 
 */
public class UserProcessor extends ElementProcessor {
  
  /** Elements descriptor. */
  public static final ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
    // Each call yields a fresh processor, so its coordinate counter and PersonData start empty.
    @Override
    public ElementProcessor createProcessor() {
      return new UserProcessor();
    }
  };
  
  /** Latitude. */
  double lat;
  /** Longitude. */
  double lon;
  /** Coordinates processed. */
  int coordsCount = 0;
  
  /**
   * Parses birth dates such as 1990-05-21. The instance is per processor because SimpleDateFormat
   * keeps mutable state while parsing.
   */
  private SimpleDateFormat dobF = new SimpleDateFormat("yyyy-MM-dd");

  /** Person data. */
  private PersonData data = new PersonData();
  
  @Override
  public ParserContext childContext() {
    // Child elements post their results here. Only SocialConnectionData is kept; any other object
    // is dropped.
    return new ParserContext() {
      @Override
      public void postData(final Object data) {
        if (data instanceof SocialConnectionData) {
          // UserProcessor.this is required because the parameter named data hides the field.
          ArrayList<SocialConnectionData> discons = UserProcessor.this.data.getSocialConnections();
          if (discons == null) {
            // The list is created lazily on the first connection and sized to the number of
            // SocialConnection constants.
            discons = new ArrayList<SocialConnectionData>(SocialConnection.values().length);
            UserProcessor.this.data.setSocialConnections(discons);
          }
          discons.add((SocialConnectionData) data);
        }
      }
    };
  }
  
  /**
   * Always returns true, whether or not the key is known, and unknown keys leave the data
   * unchanged. Numeric keys go through the base class's parseInt, parseLong and parseDouble.
   */
  @Override
  public boolean processValue(final String key, final String value) {
    // process an element
    if ("ping_off".equals(key)) {
      // Only the exact string 1 turns ping-off on; 0, empty or null give false.
      data.setPingoff("1".equals(value));
    } else if ("user_id".equals(key) || "id".equals(key)) {
      data.setId(parseLong(value));
    } else if ("imglink".equals(key)) {
      data.setImglink(value);
    } else if ("full_name".equals(key)) {
      data.setFullName(value);
    } else if ("rank_id".equals(key)) {
      data.setRankId(parseInt(value));
    } else if ("ranks_count".equals(key)) {
      data.setRankCount(parseInt(value));
    } else if ("rank_icon".equals(key)) {
      data.setRankIcon(value);
    } else if ("imglink44".equals(key)) {
      data.setImglink44(value);
    } else if ("imglink160".equals(key)) {
      data.setImglink160(value);
    } else if ("email".equals(key)) {
      data.setEmail(value);
    } else if ("email_message".equals(key)) {
      data.setEmailMessage(value);
    } else if ("phone".equals(key)) {
      data.setPhone(value);
    } else if ("phone_message".equals(key)) {
      data.setPhoneMessage(value);
    } else if ("first_name".equals(key)) {
      // Names are trimmed, so " Ann " is stored as "Ann"; null passes through untouched.
      data.setFirstName(value != null ? value.trim() : value);
    } else if ("last_name".equals(key)) {
      data.setLastName(value != null ? value.trim() : value);
    } else if ("gmap_icon".equals(key)) {
      data.setGmapIcon(value);
    } else if ("sex".equals(key)) {
      data.setGender(Gender.parse(value));
    } else if ("icq".equals(key)) {
      data.setIcq(value);
    } else if ("skype".equals(key)) {
      data.setSkype(value);
    } else if ("gtalk".equals(key)) {
      data.setGtalk(value);
    } else if ("site".equals(key)) {
      data.setSite(value);
    } else if ("blog".equals(key)) {
      data.setBlog(value);
    } else if ("vkontakte".equals(key)) {
      data.setVkontakte(value);
    } else if ("twitter".equals(key)) {
      data.setTwitter(value);
    } else if ("livejournal".equals(key)) {
      data.setLivejournal(value);
    } else if ("lat".equals(key)) {
      if (!TextUtils.isEmpty(value)) {
        // coordsCount counts accepted coordinate values and is capped at 2. With lat 55.75 and lng
        // 37.62 both present it reaches 2, and syncData then sets the position. Empty values are
        // not counted.
        if (coordsCount < 2) {
          ++coordsCount;
          lat = parseDouble(value);
        }
      }
    } else if ("lng".equals(key)) {
      if (!TextUtils.isEmpty(value)) {
        if (coordsCount < 2) {
          ++coordsCount;
          lon = parseDouble(value);
        }
      }
    } else if ("birth_date".equals(key)) {
      // An empty date is skipped. A non-empty one that is not in yyyy-MM-dd form, such as
      // 21.05.1990, aborts parsing with a RuntimeException that carries the raw value.
      if (value.length() > 0) {
        try {
          data.setBirthDate(dobF.parse(value));
        } catch (ParseException e) {
          throw new RuntimeException("Bad date <" + value + ">", e);
        }
      } 
    } else if ("postime_ago_text".equals(key)) {
      data.setPostimeAgoText(value);
    } else if ("address".equals(key)) {
      data.setAddress(value);
    } else if ("user_status_text".equals(key)) {
      data.setUserStatusText(value);
    } else if ("rating_score".equals(key)) {
      data.setRatingScore(value);
    } else if ("rating_place".equals(key)) {
      data.setRatingPlace(parseInt(value));
    } else if ("rank_id".equals(key)) {
      data.setRankId(parseInt(value));
    } else if ("rank_title".equals(key)) {
      data.setRankTitle(value);
    } else if ("badge_count".equals(key)) {
      data.setBadgeCount(parseInt(value));
    } else if ("checkin_count".equals(key)) {
      data.setCheckinCount(parseInt(value));
    } else if ("visibility_status".equals(key)) {
      data.setVisibilityStatus(value);
    } else if ("distance".equals(key)) {
      // A blank or whitespace-only distance leaves the previous value in place instead of reaching
      // parseInt.
      if (value.trim().length() > 0) {
        data.setDistance(parseInt(value));
      }
    } else if ("relation".equals(key)) {
      data.setRelation(Relation.parse(value));
    } else if ("badge_link".equals(key)) {
      data.setBadgeLink(value);
    } else if ("about".equals(key)) {
      data.setAbout(value);
    } else if ("imglink_original".equals(key)) {
      data.setImgLinkOriginal(value);
    } else if ("photos_count".equals(key)) {
      data.setPhotosCount(parseInt(value));
    } else if ("visitor_status_url".equals(key)) {
      // Empty values are ignored, so an empty field cannot clear a URL that was already set.
      if (!TextUtils.isEmpty(value)) {
        data.setVisitorsUrl(value);
      }
    } else if ("user_status_event_html".equals(key)) {
      data.setStatusEventUrl(value);
    } else if ("sort_group_id".equals(key)) {
      data.setGroupId(parseInt(value));
    } else if ("ranks_link".equals(key)) {
      data.setRanksUrl(value);
    } else if ("visitor_type".equals(key)) {
      if (!TextUtils.isEmpty(value)) {
        data.setVisitorTypeId(parseInt(value));
      }
    } else if ("rank_url".equals(key)) {
      if (!TextUtils.isEmpty(value)) {
        data.setRankUrl(value);
      }
    } else if ("address_hidden".equals(key)) {
      data.setAddressHidden(parseBoolean(value));
    } else if ("bonus_balance".equals(key) && !TextUtils.isEmpty(value)) {
      data.setBonusBalance(parseInt(value));
    } else if ("balance".equals(key) && !TextUtils.isEmpty(value)) {
      data.setBalance(parseInt(value));
    } else if ("friends_count".equals(key) && !TextUtils.isEmpty(value)) {
      data.setFriendsCount(parseInt(value));
    } else if ("checkin_text".equals(key)) {
      data.setCheckinText(value);
    } else if ("distance_text".equals(key)) {
      data.setDistanceText(value);
    } else if ("dt_text".equals(key)) {
      data.setDateString(value);
    } else if ("avatar_photo_album_id".equals(key) && !TextUtils.isEmpty(value)) {
      data.setUserAlbumId(parseLong(value));
    } else if ("client_user_name".equals(key)) {
      data.setClientUserName(value);
    } else if ("social_description".equals(key)) {
      data.setSocialDescription(value);
    } else if ("friendship_description".equals(key)) {
      data.setFriendshipDescription(value);
    }
    return true;
  }
  
  @Override
  public void syncData() {
    // The position is applied only when two coordinate values were accepted; with zero or one, the
    // person is marked hidden instead. For example, a present lat with an empty lng gives a count
    // of 1, so the person is hidden.
    if (coordsCount == 2) {
      data.setLatLon(lat, lon);
    } else {
      data.setHidden(true);
    }
    // Hands the finished PersonData to the context this processor is attached to.
    context.postData(data);
  }
  
  /**
   * A processor for visitors list.
   */
  public static class VisitorsProcessor extends ListProcessor {
    
    /** Elements descriptor. */
    public static final ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
      @Override
      public ElementProcessor createProcessor() {
        return new VisitorsProcessor();
      }
    };

    @Override
    public boolean processValue(final String key, final String value) {
      // other_text is consumed here and never reaches ListProcessor. The message is stored only
      // when the value is non-empty and the context is an ExtendedPersonsListContext; otherwise it
      // is dropped.
      if ("other_text".equals(key)) {
        if (!TextUtils.isEmpty(value) && this.context instanceof ListResultContext.ExtendedPersonsListContext) {
          ((ListResultContext.ExtendedPersonsListContext) this.context).setMessage(value);
        }
        return true;
      }
      // All other keys keep the ordinary list behaviour.
      return super.processValue(key, value);
    }
  }
  
}
