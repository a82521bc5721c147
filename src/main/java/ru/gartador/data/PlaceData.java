/*
 * Holds what the app knows about one place: its type, ratings, counters, address, urls, mayor,
 * meetings and the flags shown in the places feed. Objects are filled either through the setters
 * or by Contract.fromCursor, which reads a database row whose columns follow Contract.COLUMNS by
 * position, except the recommend url, which it finds by name. The image, icons and offer url
 * strings are parsed into Uri objects only on first request and cached in transient fields, and
 * the matching setters clear that cache. A static counter shared by all instances hands out ids to
 * places whose type title is google. Equality and hashing add the title to whatever ProfileData
 * compares.
 */
package ru.gartador.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.gartador.Gartador;
import ru.gartador.utils.Format;

/**
 * Extends ProfileData, which supplies the id, distance, address and coordinates used here; the
 * nested Contract holds the database mapping for this class.
 */
public class PlaceData extends ProfileData {

	private static final long serialVersionUID = -4692015725607640918L;

	/**
	 * Shared by every instance and guarded by the class lock in setTypeTitle; it only counts down,
	 * and the decrement comes before the read, so MAX_VALUE itself is never handed out, only the
	 * numbers below it.
	 */
	private static Integer globalGoogleId = Integer.MAX_VALUE;
	
    private Integer typeId = 0;
    private String typeTitle = "";
    private String subtypeTitle;
	private String title = "";
	private Integer rating = 0;
	private Integer userRating = 0;
	private Integer commentCount = 0;
	private Integer userRatingTotalCount = 0;
	private Integer ratingPlace = 0;
	/**
	 * Kept as text, unlike checkinCount; fromCursor reads chekin_users_count with getString.
	 */
	private String usersCount = "";
	private Integer checkinCount = 0;
	private String imageUrl = "";
	/**
	 * Parsed form of imageUrl, built on demand by getImageUri and reset by setImageUrl; being
	 * transient, it is skipped by Java serialization and comes back null, so the getter parses the
	 * string again.
	 */
	private transient Uri imageUri = null;
	private String typeLogo = "";
	private String logo = "";
	private String detailsUrl = "";
	private String avgBill = "";
	private Boolean wifi = false;
	private String descr = "";
	private String addrCity = "";
	/**
	 * Filled by setAddressStreet and fillLocation; fromCursor writes the street column to the
	 * inherited address field instead, so a cursor load leaves this as it was.
	 */
	private String addrStreet;
	private String worktime = "";
	private Date timeDate;
	private String nextCheckinText = "";
	private Boolean canCheckinNow = false;
	/** Количество. */
	private Integer visitorsCount = 0;
	/** Страна, например: Russian Federation. */
	private String country;
	/** ИД "специального предложения" места. */
	private Integer specialNearbyPlaceId;
	/**
	 * Its presence alone, even as an empty string, makes hasSpecialOffer return true.
	 */
	private String specialNearbyUrl;
	/** Дата + время последнего визита мэра. */
	private Date mayorDate;
	/** Url к изображению "оригинального" размера. Бывает что пустое. */
	private String imageOriginal;
	/** Количество фоток на данном заведении. */
	private int photosCount;
	/** Используется для получения иконок. */
	private String iconsUrl;	
	/** Персонаж, сейчас только мэр. */
	private PersonData legend;
	/**
	 * Null until setMeetings is called; getMeetingsCount counts this list when no explicit count
	 * has been set.
	 */
	private ArrayList<MeetingData> meetings = null;
	/** Страница с расширенным описанием. */
	private String descriptionUrl;
	/**
	 * Parsed cache of iconsUrl, handled like imageUri: filled by getIconsUri, cleared by
	 * setIconsUrl, lost on serialization.
	 */
	private transient Uri iconsUri;
	//==============================Для Places Feed(Изволение)================================
	/** Признак что места посещено. */
	private boolean isVisited = false;
	/** Признак того что в планах. */
	private boolean isPlanned = false;
	/** Признак есть ли у нас пожелание для ачивки. */
	private boolean isOfferWishes = false;
	private boolean showOfferUrl = false;
	/** Пожелание  - сколько нужно визитов для получения ачивки. */
	private int offerWishesCount = -1;
	/** Пожелание  - текст пожелания для ачивки. */
	private String offerText = null;
	/** Пожелание  - Url пожелания для ачивки. */
	private String offerUrl = null;
	/**
	 * Parsed cache of offerUrl, filled by getOfferUri and cleared by setOfferUrl.
	 */
	private transient Uri offerUri = null;
	/** Ссылка что заведение рекомендуется посетить (зеленый попугаец). */
	private String recommendedUrl = null;
	/**
	 * Kept apart from recommendedUrl: setting the url, including from a cursor, leaves this flag
	 * unchanged.
	 */
	private boolean recommended = false;
	/** Поставил ли пользователь чекин до этого в этот день. */
	private boolean checkined = false;
	/** Сообщение для мэра. */
	private String legendMessage = null;
	/** Url для мэра. */
	private String legendUrl = null;
	/** Расстояние и время до места. */
	private String distanceText = "";
	/** Дата и время до/после чекина. */
	private String dateString = "";
	/** Надо ли подсвечивать время со времмени/до времени. */
	private boolean highLightTime = false;
	/** Url пиктограммы справа для Mayor-а. */
	private String legendIcon = null;
	/** Сколько всего митингов. */
	private int meetingsCount = -1;
	//==============================Для Places Feed(Окончание изменений)=======================
	
	public static final class Contract {
		/**
		 * Projection for fromCursor: the index constants TYPE_ID through ICONS_URL equal each
		 * name's position here, and fromCursor reads those columns by position, so a query must
		 * return exactly this order; there are 36 names, at positions 0 to 35.
		 */
		public static final String[] COLUMNS = {
				"type_id",
				"type_title",
				"title",
				"distance",
				"rating",
				"user_rating",
				"comment_count",
				"user_rating_total_count",
				"rating_place",
				"chekin_users_count",
				"chekin_count",
				"image",
				"type_logo",
				"logo",
				"details_url",
				"avg_bill",
				"wifi",
				"descr",
				"addr_city",
				"addr_street",
				"worktime",
				"next_chekin_text",
				"can_chekin_now",
				"visitors_count",
				"phones",
				"mayor",
				"mayor_date",
				"nearby_url",
				"nearby_place_id",
				"photos_count",
				"country",
				"image_original",
				"id",
				"description_url", 	// 33
				"icons_url",
				"recommend_url" };
		public static final int TYPE_ID = 0;
		public static final int TYPE_TITLE = 1;
		public static final int TITLE = 2;
		public static final int DISTANCE = 3;
		public static final int RATING = 4;
		public static final int USER_RATING = 5;
		public static final int COMMENT_COUNT = 6;
		public static final int USER_RATING_TOTAL_COUNT = 7;
		public static final int RATING_PLACE = 8;
		public static final int CHEKIN_USERS_COUNT = 9;
		public static final int CHEKIN_COUNT = 10;
		public static final int IMAGE = 11;
		public static final int TYPE_LOGO = 12;
		public static final int LOGO = 13;
		public static final int DETAILS_URL = 14;
		public static final int AVG_BILL = 15;
		public static final int WIFI = 16;
		public static final int DESCR = 17;
		public static final int ADDR_CITY = 18;
		public static final int ADDR_STREET = 19;
		public static final int WORKTIME = 20;
		public static final int NEXT_CHEKIN_TEXT = 21;
		public static final int CAN_CHEKIN_NOW = 22;
		public static final int VISITORS_COUNT = 23;
		public static final int PHONES = 24;
		public static final int MAYOR = 25;
		public static final int MAYOR_DATE = 26;
		public static final int SPECIAL_NEARBY_URL = 27;
		public static final int SPECIAL_NEARBY_PLACE_ID = 28;
		public static final int PHOTOS_COUNT = 29;
		public static final int COUNTRY = 30;
		public static final int IMAGE_ORIGINAL = 31;
		/** Site Id. */
		public static final int ID = 32;
		public static final int DESCRIPTION_URL = 33;
		public static final int ICONS_URL = 34;
		public static final int IS_VISITED = 35;
		public static final int OFFER_WISHES_COUNTER = 36;
		public static final int IS_OFFER_WISHES = 37;
		public static final int OFFER_TEXT = 38;
		public static final int RECOMMEND_URL = 39;
		public static final String COLUMN_TYPE_ID = "type_id";
		public static final String COLUMN_TYPE_TITLE = "type_title";
		public static final String COLUMN_TITLE = "title";
		public static final String COLUMN_DISTANCE = "distance";
		public static final String COLUMN_RATING = "rating";
		public static final String COLUMN_USER_RATING = "user_rating";
		public static final String COLUMN_COMMENT_COUNT = "comment_count";
		public static final String COLUMN_USER_RATING_TOTAL_COUNT = "user_rating_total_count";
		public static final String COLUMN_RATING_PLACE = "rating_place";
		public static final String COLUMN_CHEKIN_USERS_COUNT = "chekin_users_count";
		public static final String COLUMN_CHEKIN_COUNT = "chekin_count";
		public static final String COLUMN_IMAGE = "image";
		public static final String COLUMN_TYPE_LOGO = "type_logo";
		public static final String COLUMN_LOGO = "logo";
		public static final String COLUMN_DETAILS_URL = "details_url";
		public static final String COLUMN_AVG_BILL = "avg_bill";
		public static final String COLUMN_WIFI = "wifi";
		public static final String COLUMN_DESCR = "descr";
		public static final String COLUMN_ADDR_CITY = "addr_city";
		public static final String COLUMN_ADDR_STREET = "addr_street";
		public static final String COLUMN_WORKTIME = "worktime";
		public static final String COLUMN_NEXT_CHEKIN_TEXT = "next_chekin_text";
		public static final String COLUMN_CAN_CHEKIN_NOW = "can_chekin_now";
		public static final String COLUMN_VISITORS_COUNT = "visitors_count";
		public static final String COLUMN_PHONES = "phones";
		public static final String COLUMN_MAYOR = "mayor";
		public static final String COLUMN_MAYOR_DATE = "mayor_date";
		public static final String COLUMN_SPECIAL_NEARBY_URL = "nearby_url";
		public static final String COLUMN_SPECIAL_NEARBY_PLACE_ID = "nearby_place_id";
		public static final String COLUMN_PHOTOS_COUNT = "photos_count";
		public static final String COLUMN_COUNTRY = "country";
		public static final String COLUMN_IMAGE_ORIGINAL = "image_original";
		/** Site Id. */
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_DESCRIPTION_URL = "description_url";
		public static final String COLUMN_ICONS_URL = "icons_url";
		public static final String COLUMN_IS_VISITED = "is_visited";
		public static final String COLUMN_OFFER_WISHES_COUNTER = "offer_wishes_counter";
		public static final String COLUMN_IS_OFFER_WISHES = "is_offer_wishes";
		public static final String COLUMN_OFFER_TEXT = "offer_text";
		public static final String COLUMN_RECOMMEND = "recommend_url";
		/** Удобство для парсинга даты. */
		private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		private Contract() {}
		/**
		 * Copies the current row of c into data and returns that same object, so one instance can
		 * be reused across rows; data must not be null and c must already be moved onto a row.
		 * Columns not read here, such as wifi, phones and can_chekin_now, leave the matching
		 * fields of data as they were.
		 */
		public static PlaceData fromCursor(Cursor c, PlaceData data) {
			data.addrCity = c.getString(ADDR_CITY);
			// The street column lands in the inherited address field, not in addrStreet, so
			// getAddressStreet does not reflect it.
			data.address = c.getString(ADDR_STREET);
			data.avgBill = c.getString(AVG_BILL);
			data.checkinCount = c.getInt(CHEKIN_COUNT);
			data.usersCount = c.getString(CHEKIN_USERS_COUNT);
			data.commentCount = c.getInt(COMMENT_COUNT);
			data.country = c.getString(COUNTRY);
			data.descr = c.getString(DESCR);
			data.detailsUrl = c.getString(DETAILS_URL);
			// distance and id are fields inherited from ProfileData, written directly without
			// going through any setter.
			data.distance = c.getFloat(DISTANCE);
			data.id = c.getLong(ID);
			// Goes through the setter so the cached imageUri from a previous row is cleared; a
			// direct field write would leave a stale Uri.
			data.setImageUrl(c.getString(IMAGE));
			data.imageOriginal = c.getString(IMAGE_ORIGINAL);
			data.logo = c.getString(LOGO);
			// Reset first so that a reused object does not keep the previous row's mayor date when
			// this row's column is null.
			data.mayorDate = null;
			try {
				// The column text must match df's pattern: year-month-day, then hours, minutes and
				// seconds, with hh being the 1 to 12 hour field.
				if (!c.isNull(MAYOR_DATE))
					data.mayorDate = df.parse(c.getString(MAYOR_DATE));
			} catch (ParseException e) {
				// A malformed date stops the load with an unchecked exception wrapping the
				// ParseException; fields assigned above have already been overwritten by then.
				throw new RuntimeException(e);
			}
			data.nextCheckinText = c.getString(NEXT_CHEKIN_TEXT);
			data.photosCount = c.getInt(PHOTOS_COUNT);
			data.rating = c.getInt(RATING);
			data.ratingPlace = c.getInt(RATING_PLACE);
			data.specialNearbyPlaceId = c.getInt(SPECIAL_NEARBY_PLACE_ID);
			data.specialNearbyUrl = c.getString(SPECIAL_NEARBY_URL);
			data.title = c.getString(TITLE);
			data.typeId = c.getInt(TYPE_ID);
			data.typeLogo = c.getString(TYPE_LOGO);
			data.typeTitle = c.getString(TYPE_TITLE);
			data.userRating = c.getInt(USER_RATING);
			data.userRatingTotalCount = c.getInt(USER_RATING_TOTAL_COUNT);
			data.visitorsCount = c.getInt(VISITORS_COUNT);
			data.worktime = c.getString(WORKTIME);
			data.setDescriptionUrl(c.getString(DESCRIPTION_URL));
			// Like setImageUrl above, setIconsUrl also clears the cached iconsUri.
			data.setIconsUrl(c.getString(ICONS_URL));
			// Looked up by name through getColumnIndexOrThrow rather than by a fixed index, so
			// this works wherever the column sits in the cursor and throws
			// IllegalArgumentException if the cursor lacks it.
			data.setRecommendedUrl(c.getString(c.getColumnIndexOrThrow(COLUMN_RECOMMEND)));
			return data;
		}
		public static ContentValues toContentValues(PlaceData data, ContentValues cv) {
			return cv;
		}
	}
	
	public String getTitle() {
		return title;
	}
	public Integer getRating() {
		return rating;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	/**
	 * Parses imageUrl once and caches the result; later calls return the cached Uri until
	 * setImageUrl clears it, and a null url yields null. Example: after setImageUrl with some
	 * string, the first call parses it and the second returns the same Uri object.
	 */
	public Uri getImageUri() {
		if (imageUri == null && imageUrl != null) {
			imageUri = Uri.parse(imageUrl);
		}
		return imageUri;
	}
	public String getTypeLogo() {
		return typeLogo;
	}
	public String getDetailsUrl() {
		return detailsUrl;
	}
	public String getAvgBill() {
		return avgBill;
	}
	public Boolean getWifi() {
		return wifi;
	}
	public String getDescription() {
		return descr;
	}
	public String getAddressCity() {
		return addrCity;
	}
	public String getAddressStreet() {
		return addrStreet;
	}
	public Integer getTypeId() {
		return typeId;
	}

	public String getTypeTitle() {
		return typeTitle;
	}

	public String getSubtypeTitle() {
		return subtypeTitle;
	}

	public Integer getUserRating() {
		return userRating;
	}
	public Integer getCommentCount() {
		return commentCount;
	}
	public Integer getUserRatingTotalCount() {
		return userRatingTotalCount;
	}
	public Integer getRatingPlace() {
		return ratingPlace;
	}
	public String getUsersCount() {
		return usersCount;
	}
	public Integer getCheckinCount() {
		return checkinCount;
	}
	public String getNextCheckinText() {
		return nextCheckinText;
	}
	public Boolean getCanCheckinNow() {
		return canCheckinNow;
	}
	public Integer getVisitorsCount() {
		return visitorsCount;
	}
	public String getSpecialNearbyUrl() {
		return specialNearbyUrl;
	}
	public Integer getSpecialNearbyPlaceId() {
		return specialNearbyPlaceId;
	}
	public String getWorktime() {
		return worktime;
	}

	public Date getMayorDate() {
		return mayorDate;
	}

	public String getLogo() {
		return logo;
	}

	public String getImageOriginal() {
		return imageOriginal;
	}

	public int getPhotosCount() {
		return photosCount;
	}

	public String getIconsUrl() {
		return iconsUrl;
	}

	/**
	 * Same lazy parse-and-cache as getImageUri, applied to iconsUrl.
	 */
	public Uri getIconsUri() {
		if (iconsUri == null && iconsUrl != null) {
			iconsUri = Uri.parse(iconsUrl);
		}
		return iconsUri;
	}

	@Override
	public float getDistance() {
		return distance;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}
	/**
	 * Call order matters: the google check runs on the title just set. Each call with "google"
	 * takes a new, smaller id, so calling it twice changes the id twice. The id is taken inside the
	 * synchronized block, so two threads never get the same value.
	 */
	public void setTypeTitle(String typeTitle) {
		this.typeTitle = typeTitle;
		// Example: with no earlier google places, the first one gets 2147483646 and the next
		// 2147483645. A non-google title leaves the id untouched.
		if (isGoogle()) {
			Integer googleId;
			synchronized (PlaceData.class) {
				googleId = --globalGoogleId;
			}
			this.setId(googleId);
		}
	}
	public void setSubtypeTitle(String subtypeTitle) {
		this.subtypeTitle = subtypeTitle;
	}
	/**
	 * Changing the title changes equals and hashCode, so a place kept in a hash-based collection
	 * must be removed before retitling and added again afterwards.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	public void setImageUrl(String image) {
		this.imageUrl = image;
		imageUri = null;
	}
	public void setIconsUrl(String url) {
		this.iconsUrl = url;
		iconsUri = null;
	}
	@Override
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public void setRating(Integer rating) {
		this.rating = rating;
	}
	public void setCommentCount(Integer commentCount) {
		this.commentCount = commentCount;
	}
	public void setTypeLogo(String typeLogo) {
		this.typeLogo = typeLogo;
	}
	public void setDescription(String descr) {
		this.descr = descr;
	}
	public void setAddressCity(String addrCity) {
		this.addrCity = addrCity;
	}
	public void setAddressStreet(String addrStreet) {
		this.addrStreet = addrStreet;
	}
	public void setUserRating(Integer userRating) {
		this.userRating = userRating;
	}
	public void setUserRatingTotalCount(Integer userRatingTotalCount) {
		this.userRatingTotalCount = userRatingTotalCount;
	}
	public void setRatingPlace(Integer ratingPlace) {
		this.ratingPlace = ratingPlace;
	}
	public void setUsersCount(String count) {
		this.usersCount = count;
	}
	public void setCheckinCount(Integer count) {
		this.checkinCount = count;
	}

	public void setDetailsUrl(String detailsUrl) {
		this.detailsUrl = detailsUrl;
	}
	public void setAvgBill(String avgBill) {
		this.avgBill = avgBill;
	}
	public void setWifi(Boolean wifi) {
		this.wifi = wifi;
	}
	public void setNextCheckinText(String nextCheckinText) {
		this.nextCheckinText = nextCheckinText;
	}
	public void setCanCheckinNow(Boolean canCheckinNow) {
		this.canCheckinNow = canCheckinNow;
	}

	public void setVisitorsCount(Integer count) {
		this.visitorsCount = count;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setTimeDate(Date timeDate) {
		this.timeDate = timeDate;
	}

	public void setMayorDate(Date mayorDate) {
		this.mayorDate = mayorDate;
	}

	public void setSpecialNearbyUrl(String specialNearbyUrl) {
		this.specialNearbyUrl = specialNearbyUrl;
	}

	public void setSpecialNearbyPlaceId(Integer specialNearbyPlaceId) {
		this.specialNearbyPlaceId = specialNearbyPlaceId;
	}

	public void setImageOriginal(String imageOriginal) {
		this.imageOriginal = imageOriginal;
	}

	public void setWorktime(String worktime) {
		this.worktime = worktime;
	}
	
	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setPhotosCount(int photosCount) {
		this.photosCount = photosCount;
	}

	/**
	 * True once setLegend has been given a non-null person.
	 */
	public boolean hasLegend() {
		return getLegend() != null;
	}

	/**
	 * True when a special-offer place id is set and differs from this place's own id. Example: for
	 * a place with id 15, a special id of 20 gives true, 15 gives false and null gives false.
	 */
	public boolean isSpecialOfferNearby() {
		Integer iId = getSpecialNearbyPlaceId();
		return iId != null && !Long.valueOf(iId.longValue()).equals(getId());
	}

	public boolean hasSpecialOffer() {
		return getSpecialNearbyUrl() != null;
	}

	public ArrayList<MeetingData> getMeetings() {
		return meetings;
	}

	public void setDescriptionUrl(String descriptionUrl) {
		this.descriptionUrl = descriptionUrl;
	}

	/**
	 * Replaces the list reference without copying it; getMeetingsCount follows the new list's size
	 * only while no explicit count is set.
	 */
	public void setMeetings(ArrayList<MeetingData> meetings) {
		this.meetings = meetings;
	}

	/**
	 * Case-insensitive, so Google and GOOGLE also match; a null type title gives false because
	 * equalsIgnoreCase returns false for null.
	 */
	public boolean isGoogle() {
		return "google".equalsIgnoreCase(getTypeTitle());
	}

	/**
	 * Adds the title to ProfileData's hash with the usual 31 multiplier, treating a null title as
	 * 0; equal objects must share a title, so they also get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ( (title == null) ? 0 : title.hashCode());
		return result;
	}

	/**
	 * Equal only when ProfileData's equals agrees, both objects are of exactly the same class and
	 * the titles match, with two null titles counting as a match; a PlaceData is never equal to a
	 * different object of a subclass.
	 */
	@Override public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlaceData other = (PlaceData) obj;
		if (title == null) {
			if (other.title != null)
				return false;
		}
		else if (!title.equals(other.title))
			return false;
		return true;
	}

	@Override public String toString() {
		return "PlaceData[" + getId() + "/" + getTitle() + "]";
	}

	/**
	 * Copies the coordinates, city and country from the location, plus a street string built by
	 * Format.addressStreet. The street goes into addrStreet, not into the inherited address field
	 * that fromCursor fills.
	 */
	public void fillLocation(LocationData locationData) {
		setLatLon(locationData.getLat(), locationData.getLon());
		setAddressCity(locationData.getCity());
		setCountry(locationData.getCountry());
		setAddressStreet(Format.addressStreet(locationData));
	}

	public Date getTimeDate() {
		return timeDate;
	}

	public void setPlanned(boolean isPlanned) {
		this.isPlanned = isPlanned;
	}

	public boolean isPlanned() {
		return isPlanned;
	}

	/**
	 * Map getters reuse place fields: the title as the map title, the type logo as the icon url,
	 * the image url as both the alternative icon and the avatar, and getAddress as the
	 * description.
	 */
	@Override
	public String getMapTitle() {
		return getTitle();
	}

	@Override
	public String getMapIconUrl() {
		return getTypeLogo();
	}

	@Override
	public String getMapIconAlternativeUrl() {
		return getImageUrl();
	}

	@Override
	public int getMapType() {
		return 2;
	}

	@Override
	public String getMapAvatarUrl() {
		return getImageUrl();
	}

	@Override
	public String getMapDescription() {
		return getAddress();
	}

	@Override
	public Intent profileIntent(Context context) {
		return Gartador.placeProfileTabIntent(context, id);
	}

	/**
	 * Returns the stored distanceText, or an empty string when it is null or empty, so callers
	 * never get null.
	 */
	@Override
	public String getDistanceAndTimeString(Context context) {
		return TextUtils.isEmpty(distanceText) ? "" : distanceText;
	}

	public void setLegend(PersonData legend) {
		this.legend = legend;
	}

	public PersonData getLegend() {
		return legend;
	}

	public String getDescriptionUrl() {
		return descriptionUrl;
	}

	public void setVisited(boolean isVisited) {
		this.isVisited = isVisited;
	}

	public boolean isVisited() {
		return isVisited;
	}

	public void setOfferWishes(boolean isOfferWishes) {
		this.isOfferWishes = isOfferWishes;
	}

	public boolean isOfferWishes() {
		return isOfferWishes;
	}

	public void setOfferWishesCount(int offerWishesCount) {
		this.offerWishesCount = offerWishesCount;
	}

	public int getOfferWishesCount() {
		return offerWishesCount;
	}

	public void setOfferText(String offerText) {
		this.offerText = offerText;
	}

	public String getOfferText() {
		return offerText;
	}

	public void setOfferUrl(String offerUrl) {
		this.offerUrl = offerUrl;
		offerUri = null;
	}

	public String getOfferUrl() {
		return offerUrl;
	}

	/**
	 * Lazy parse-and-cache of offerUrl, as in getImageUri.
	 */
	public Uri getOfferUri() {
		if (offerUri == null && offerUrl != null) {
			offerUri = Uri.parse(offerUrl);
		}
		return offerUri;
	}

	public String getRecommendedUrl() {
		return recommendedUrl;
	}

	public void setRecommendedUrl(String recommendedUrl) {
		this.recommendedUrl = recommendedUrl;
	}

	public boolean isRecommended() {
		return recommended;
	}

	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}

	public boolean isCheckined() {
		return checkined;
	}

	public void setCheckined(boolean checkined) {
		this.checkined = checkined;
	}

	public String getLegendMessage() {
		return legendMessage;
	}

	public void setLegendMessage(String legendMessage) {
		this.legendMessage = legendMessage;
	}

	public String getLegendUrl() {
		return legendUrl;
	}

	public void setLegendUrl(String legendUrl) {
		this.legendUrl = legendUrl;
	}

	public String getDistanceText() {
		return distanceText;
	}

	public void setDistanceText(String distanceText) {
		this.distanceText = distanceText;
	}

	public String getDateString() {
		return dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}

	public boolean isHighLightTime() {
		return highLightTime;
	}

	public void setHighLightTime(boolean highLightTime) {
		this.highLightTime = highLightTime;
	}

	public String getLegendIcon() {
		return legendIcon;
	}

	public void setLegendIcon(String legendIcon) {
		this.legendIcon = legendIcon;
	}

	public boolean isShowOfferUrl() {
		return showOfferUrl;
	}

	public void setShowOfferUrl(boolean showOfferUrl) {
		this.showOfferUrl = showOfferUrl;
	}

	/**
	 * A count of -1 means none was set explicitly: the size of the meetings list is then returned
	 * if a list is set, otherwise -1. Example: with 3 meetings and no count set this gives 3;
	 * after setMeetingsCount(5) it gives 5 whatever the list holds.
	 */
	public int getMeetingsCount() {
		return (meetingsCount < 0 && meetings != null) ? meetings.size() : meetingsCount;
	}

	public void setMeetingsCount(int meetingsCount) {
		this.meetingsCount = meetingsCount;
	}
}
