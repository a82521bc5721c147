/*
 * Holds one user's profile as a mutable object built on ProfileData, and maps it to and from a
 * local SQLite table. Most state sits in plain fields with getters and setters. A few getters
 * derive their values: getFullName builds a name from the first and last names and caches it, and
 * the two Uri getters parse their URL strings once and keep the result until the matching setter
 * clears it. The map, index and sort-group methods expose these same fields to list and map code.
 * The nested Contract fixes the column list, the cursor index of each column and the CREATE TABLE
 * text, and converts rows in both directions; fromCursor and toContentValues both depend on the
 * order of Contract.COLUMNS.
 */
package ru.gartador.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.Format;
import ru.gartador.utils.IndexNameProvider;
import ru.gartador.utils.RelationAwareElement;

/**
 * Профиль пользователя
 */
public class PersonData extends ProfileData implements IndexNameProvider,
		GroupedItemsList.SortGroupAware, RelationAwareElement {
	private static final boolean DEBUG = Constants.DEBUG_GUI;

	private static final String TAG = "PersonData";

	/**
	 * Fixed serial version for Java serialization. The two transient Uri caches are left out of
	 * the serialized form, and their getters rebuild them from the URL strings on first use.
	 */
	private static final long serialVersionUID = -8567994931104032893L;

	/**
	 * Нет группы
	 */
	public static final int GROUP_EMPTY = -1;

	/**
	 * Группа легенд
	 */
	public static final int GROUP_LEGEND = 1;

	/**
	 * Avatar links in three sizes. Like the other string fields, they start as empty strings, but
	 * fromCursor stores whatever Cursor.getString returns, which is null for an SQL NULL, so
	 * callers cannot rely on the non-null default after a load.
	 */
	private String imglink = "", imglink44 = "", imglink160 = "";

	/**
	 * The message fields here and on the phone line have no table column, so they live only in
	 * memory and survive neither fromCursor nor toContentValues.
	 */
	private String email = "", emailMessage;

	private String phone = "", phoneMessage;

	private String gmapIcon = "";

	/**
	 * Returns the same field as getSortGroupId; it starts at GROUP_EMPTY (-1) until setGroupId is
	 * called.
	 */
	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	/**
	 * Cached display name. Null means not built yet, and getFullName then fills it from firstName
	 * and lastName. Once it holds a value, later first or last name changes do not update it.
	 */
	private String fullName;

	private String firstName;

	private String lastName;

	private String icq = "";

	private String skype = "";

	private String gtalk = "";

	private String site = "";

	private String blog = "";

	private String vkontakte = "";

	private String twitter = "";

	private String livejournal = "";

	private String postime = "";

	private String postimeAgoText = "";

	private String userStatusText = "";

	private String ratingScore = "";

	private String rankTitle;

	/**
	 * Boxed, so setRatingPlace can store null. fromCursor always stores the value of Cursor.getInt
	 * instead.
	 */
	private Integer ratingPlace = 0;

	/**
	 * A primitive int behind Integer accessors, so getRankId boxes on each call.
	 */
	private int rankId = 0;

	private String badgeLink;

	/**
	 * Never persisted: toContentValues writes NULL for its column, and fromCursor resets it to
	 * null. Only a setter call fills it.
	 */
	private PlacesList mayorPlaces;

	private String about;

	private String imgLinkOriginal;

	private String ranksUrl;

	private boolean pingoff;

	/**
	 * In-memory only, with no table column. The setter keeps the caller's list reference as given.
	 */
	private ArrayList<SocialConnectionData> socialConnections;
	private Integer badgeCount = 0;
	private Integer checkinCount = 0;

	private String visibilityStatus;
	/* 1 - Друзья */
	private int relation = 0;

	/**
	 * Null means no birth date. The table stores null as 0, and fromCursor turns 0 back into null.
	 */
	private Date birthDate = null;

	/**
	 * Per isMale and isFemale, 1 is male and 2 is female. The default 0, or any other value, is
	 * neither.
	 */
	private int gender;

	private int photosCount;

	/**
	 * Starts at 1 and is persisted in show_help, so a loaded row overrides this default.
	 */
	private int showHelp = 1;

	private int rankCount = 0;

	private String rankIcon = "";

	private String rankUrl = null;
	/**
	 * Parsed form of rankUrl, filled lazily by getRankUri. It is transient, so it is absent after
	 * deserialization and rebuilt on the next call.
	 */
	private transient Uri rankUri = null;

	private boolean addressHidden = false;

	/**
	 * Both balances are floats and are stored in REAL columns.
	 */
	private float balance = 0;

	private float bonusBalance = 0;

	private int friendsCount = 0;

	private String checkinText = null;

	private String distanceText = "";
	private String dateString = "";

	/**
	 * Stays -1 until a value is set or loaded from the album_id column.
	 */
	private long userAlbumId = -1;

	private String clientUserName = "";

	/**
	 * The pending phone and email fields and their confirm flags are read by fromCursor, but
	 * toContentValues does not put them.
	 */
	private String newPhone;

	private boolean confirmPhone;

	private String newMail;

	private boolean confirmMail;

	private String statusEventUrl;

	private String visitorsUrl = null;
	/**
	 * Transient cache of visitorsUrl parsed as a Uri. It is filled by getVisitorsUri and cleared
	 * by setVisitorsUrl.
	 */
	private transient Uri visitorsUri = null;

	/**
	 * Id группы для сортировки/группировки
	 */
	private int groupId = GROUP_EMPTY;

	/**
	 * Значение поля elements_count
	 */
	private int elementsCount = -1;

	/**
	 * Stays -1 until set. Only the value 1 makes isLegend true.
	 */
	private int visitorTypeId = -1;

	private String socialDescription;

	private String friendshipDescription;

	public void setElementsCount(int elementsCount) {
		this.elementsCount = elementsCount;
	}

	public int getElementsCount() {
		return elementsCount;
	}

	public int getVisitorTypeId() {
		return visitorTypeId;
	}

	public void setVisitorTypeId(int visitorTypeId) {
		this.visitorTypeId = visitorTypeId;
	}
	
	/**
	 * Depends only on visitorTypeId. Setting groupId to GROUP_LEGEND does not change this result,
	 * and isLegend does not change groupId.
	 */
	public boolean isLegend() {
		return visitorTypeId == 1;
	}

	/**
	 * Grouped lists sort by groupId. Profiles that never had setGroupId called all share
	 * GROUP_EMPTY (-1).
	 */
	public int getSortGroupId() {
		return groupId;
	}

	/**
	 * Список отметок
	 * 
	 * @param url
	 */
	public void setVisitorsUrl(String url) {
		visitorsUrl = url;
		// Drops the cached Uri so that the next getVisitorsUri call parses the new URL. Without
		// this line, the old Uri would keep being returned.
		visitorsUri = null;
	}

	public String getVisitorsUrl() {
		return visitorsUrl;
	}

	/** Аналог getVisitorsUrl(), но как Uri */
	public Uri getVisitorsUri() {
		// Parses lazily and only once per URL. A null URL gives null, and a cached Uri is reused
		// until setVisitorsUrl clears it.
		if (visitorsUri == null && visitorsUrl != null)
			visitorsUri = Uri.parse(visitorsUrl);
		return visitorsUri;
	}

	/**
	 * Страница с рангами
	 * 
	 * @param rankUrl
	 */
	public void setRankUrl(String rankUrl) {
		this.rankUrl = rankUrl;
		// Clears the cache for the same reason as setVisitorsUrl, so getRankUri reflects the new
		// URL.
		this.rankUri = null;
	}

	/**
	 * Страница с рангами
	 */
	public String getRankUrl() {
		return rankUrl;
	}

	/**
	 * Страница с рангами
	 */
	public Uri getRankUri() {
		// Same lazy parse as getVisitorsUri: null while rankUrl is null, otherwise parsed once and
		// cached.
		if (rankUri == null && rankUrl != null)
			rankUri = Uri.parse(rankUrl);
		return rankUri;
	}

	public ArrayList<SocialConnectionData> getSocialConnections() {
		return socialConnections;
	}

	public String getRanksUrl() {
		return ranksUrl;
	}

	public boolean isPingoff() {
		return pingoff;
	}

	public String getImageLink() {
		return imglink;
	}

	public String getImagelink44() {
		return imglink44;
	}

	public String getImagelink160() {
		return imglink160;
	}

	public String getEmail() {
		return email;
	}

	public String getEmailMessage() {
		return emailMessage;
	}

	public String getPhone() {
		return phone;
	}

	public String getPhoneMessage() {
		return phoneMessage;
	}

	/**
	 * Builds the name from the trimmed first name, a single space, and the trimmed last name, then
	 * caches the result. Example: first " John " and last "Smith " give "John Smith". A null or
	 * blank first name gives just the trimmed last name, a null last name gives just the first
	 * name, and both null give "".
	 */
	public String getFullName() {
		// A cached or stored name wins, including one loaded by fromCursor, and even when it is
		// empty. Only setFullName resets the cache.
		if (fullName != null)
			return fullName;
		// Records whether a first name was appended, so a space is placed between the names only
		// when both are present.
		boolean space = false;
		StringBuilder name = new StringBuilder();
		String fn;
		if (firstName != null) {
			fn = firstName.trim();
			// A first name that trims to nothing is skipped entirely, which also suppresses the
			// separating space.
			if (fn.length() > 0) {
				name.append(fn);
				space = true;
			}
		}
		if (lastName != null) {
			if (space)
				name.append(' ');
			name.append(lastName.trim());
		}
		// The result is cached even when it is "", so a profile with neither name does not rebuild
		// it on every call.
		fullName = name.toString();
		return fullName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getGmapIcon() {
		return gmapIcon;
	}

	public int getGender() {
		return gender;
	}

	public String getIcq() {
		return icq;
	}

	public String getSkype() {
		return skype;
	}

	public String getGtalk() {
		return gtalk;
	}

	public String getSite() {
		return site;
	}

	public String getBlog() {
		return blog;
	}

	public String getVkontakte() {
		return vkontakte;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getLiveJournal() {
		return livejournal;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public String getPosTimeAgo() {
		return postime;
	}

	public String getPostimeAgoText() {
		return postimeAgoText;
	}

	public String getUserStatusText() {
		return userStatusText;
	}

	public String getRatingScore() {
		return ratingScore;
	}

	public Integer getRatingPlace() {
		return ratingPlace;
	}

	public Integer getRankId() {
		return rankId;
	}

	public int getRankCount() {
		return rankCount;
	}

	public String getRankTitle() {
		return rankTitle;
	}

	public Integer getBadgeCount() {
		return badgeCount;
	}

	public Integer getCheckinCount() {
		return checkinCount;
	}

	public String getVisibilityStatus() {
		return visibilityStatus;
	}

	/**
	 * Отношения (не друг, приглашение и т.п.)
	 */
	public int getRelation() {
		return relation;
	}

	public String getBadgeLink() {
		return badgeLink;
	}

	public PlacesList getMayorPlaces() {
		return mayorPlaces;
	}

	public String getAbout() {
		return about;
	}

	public String getImagelinkFull() {
		return imgLinkOriginal;
	}

	public int getPhotosCount() {
		return photosCount;
	}

	public void setSocialConnections(
			ArrayList<SocialConnectionData> socialConnections) {
		this.socialConnections = socialConnections;
	}

	public void setRanksUrl(String ranksUrl) {
		this.ranksUrl = ranksUrl;
	}

	public void setPingoff(boolean pingoff) {
		this.pingoff = pingoff;
	}

	public void setImglink(String imglink) {
		this.imglink = imglink;
	}

	public void setImglink44(String imglink44) {
		this.imglink44 = imglink44;
	}

	public void setImglink160(String imglink160) {
		this.imglink160 = imglink160;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmailMessage(String emailMessage) {
		this.emailMessage = emailMessage;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhoneMessage(String phoneMessage) {
		this.phoneMessage = phoneMessage;
	}

	public void setFullName(String fullName) {
		// Trims before storing. Passing null clears the cache, so the next getFullName rebuilds
		// the name from firstName and lastName.
		this.fullName = (fullName != null) ? fullName.trim() : null;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setGmapIcon(String gmapIcon) {
		this.gmapIcon = gmapIcon;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setIcq(String icq) {
		this.icq = icq;
	}

	public void setSkype(String skype) {
		this.skype = skype;
	}

	public void setGtalk(String gtalk) {
		this.gtalk = gtalk;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setBlog(String blog) {
		this.blog = blog;
	}

	public void setVkontakte(String vkontakte) {
		this.vkontakte = vkontakte;
	}

	public void setTwitter(String twitter) {
		this.twitter = twitter;
	}

	public void setLivejournal(String livejournal) {
		this.livejournal = livejournal;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public void setPostime(String postime) {
		this.postime = postime;
	}

	public void setPostimeAgoText(String postimeAgoText) {
		this.postimeAgoText = postimeAgoText;
	}

	public void setUserStatusText(String userStatusText) {
		this.userStatusText = userStatusText;
	}

	public void setRatingScore(String ratingScore) {
		this.ratingScore = ratingScore;
	}

	public void setRatingPlace(Integer ratingPlace) {
		this.ratingPlace = ratingPlace;
	}

	/**
	 * Unboxes into the int field, so passing null throws NullPointerException.
	 */
	public void setRankId(Integer rankId) {
		this.rankId = rankId;
	}

	public void setRankTitle(String rankTitle) {
		this.rankTitle = rankTitle;
	}

	public void setBadgeCount(Integer badgeCount) {
		this.badgeCount = badgeCount;
	}

	public void setCheckinCount(Integer checkinCount) {
		this.checkinCount = checkinCount;
	}

	public void setVisibilityStatus(String visibilityStatus) {
		this.visibilityStatus = visibilityStatus;
	}

	public void setRelation(final int r) {
		relation = r;
	}

	public void setBadgeLink(String badgeLink) {
		this.badgeLink = badgeLink;
	}

	public void setMayorPlaces(PlacesList mayorPlaces) {
		this.mayorPlaces = mayorPlaces;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public void setImgLinkOriginal(String imgLinkOriginal) {
		this.imgLinkOriginal = imgLinkOriginal;
	}

	public void setPhotosCount(int photosCount) {
		this.photosCount = photosCount;
	}

	public boolean isFriend() {
		// Relation value 1 means friends. Every other value, including the default 0, counts as
		// not a friend.
		return relation == 1;
	}

	public boolean isFemale() {
		return this.gender == 2;
	}

	public boolean isMale() {
		return this.gender == 1;
	}

	public int getShowHelp() {
		return showHelp;
	}

	public void setShowHelp(int showHelp) {
		this.showHelp = showHelp;
	}

	public String getMapImageLink() {
		// The map image, map icon and map avatar all reuse the 44 avatar link.
		return getImagelink44();
	}

	@Override
	public String getMapTitle() {
		return getFullName();
	}

	@Override
	public String getMapIconUrl() {
		return getImagelink44();
	}

	@Override
	public int getMapType() {
		// Only gender 1 gives type 0. Female, the default 0 and any other value all give type 1.
		return isMale() ? 0 : 1;
	}

	@Override
	public String getMapAvatarUrl() {
		return getImagelink44();
	}

	@Override
	public String getMapDescription() {
		// Uses the address held by ProfileData, which fromCursor loads from the address column.
		return getAddress();
	}

	@Override
	public Intent profileIntent(Context context) {
		// Builds the profile screen intent from this profile's id alone.
		return Gartador.profileTabIntent(context, id);
	}

	@Override
	public String getDistanceAndTimeString(Context context) {
		// Joins the distance text and the time-ago text with ", ". The context argument is not
		// used.
		return Format.join(", ", new String[] { distanceText, postimeAgoText });
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests only on id. Long.MIN_VALUE is treated as no id, so such an object is not
		// equal to anything, itself included.
		return o != null && o instanceof PersonData && id != Long.MIN_VALUE
				&& id == ((PersonData) o).id;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public String getLogin() {
		// Falls back to the phone only when email is null. An empty email string, which is the
		// field default, is still returned as the login.
		return (email == null) ? phone : email;
	}

	@Override
	public String getIndexName() {
		return getFullName();
	}

	@Override
	public String toString() {
		// Reads the fullName field directly rather than calling getFullName, so it shows null
		// until a name is built, set or loaded.
		return "PersonData[id=" + getId() + ",fname=" + fullName + "]";
	}

	public void setRankIcon(String rankIcon) {
		this.rankIcon = rankIcon;
	}

	public String getRankIcon() {
		return rankIcon;
	}

	public void setRankCount(int rankCount) {
		this.rankCount = rankCount;
	}

	public boolean isAddressHidden() {
		return addressHidden;
	}

	public void setAddressHidden(boolean addressHidden) {
		this.addressHidden = addressHidden;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	public float getBalance() {
		return balance;
	}

	public float getBonusBalance() {
		return bonusBalance;
	}

	public void setBonusBalance(float bonusBalance) {
		this.bonusBalance = bonusBalance;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public void setFriendsCount(int friendsCount) {
		this.friendsCount = friendsCount;
	}

	public String getCheckinText() {
		return checkinText;
	}

	public void setCheckinText(String checkinText) {
		this.checkinText = checkinText;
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

	public long getUserAlbumId() {
		return userAlbumId;
	}

	public void setUserAlbumId(long userAlbumId) {
		this.userAlbumId = userAlbumId;
	}

	public String getClientUserName() {
		return clientUserName;
	}

	public void setClientUserName(String clientUserName) {
		this.clientUserName = clientUserName;
	}

	public String getNewMail() {
		return newMail;
	}

	public void setNewMail(String newMail) {
		this.newMail = newMail;
	}

	public String getNewPhone() {
		return newPhone;
	}

	public void setNewPhone(String newPhone) {
		this.newPhone = newPhone;
	}

	public boolean isConfirmMail() {
		return confirmMail;
	}

	public void setConfirmMail(boolean confirmMail) {
		this.confirmMail = confirmMail;
	}

	public boolean isConfirmPhone() {
		return confirmPhone;
	}

	public void setConfirmPhone(boolean confirmPhone) {
		this.confirmPhone = confirmPhone;
	}

	public String getStatusEventUrl() {
		return statusEventUrl;
	}

	public void setStatusEventUrl(String statusEventUrl) {
		this.statusEventUrl = statusEventUrl;
	}

	public String getSocialDescription() {
		return socialDescription;
	}

	public void setSocialDescription(String socialDescription) {
		this.socialDescription = socialDescription;
	}

	public String getFriendshipDescription() {
		return friendshipDescription;
	}

	public void setFriendshipDescription(String friendshipDescription) {
		this.friendshipDescription = friendshipDescription;
	}

	/** Схема базы данных */
	public static final class Contract {
		/**
		 * Cursor index of COLUMN_ID, which sits at position 36 in COLUMNS between photos_count and
		 * show_help. It is declared apart from the other indices below.
		 */
		public static final int ID = 36;

		/** Таблица */
		public static final String TABLE_NAME = "person";

		/** Идентификатор */
		public static final String COLUMN_ID = "id";

		/** Адрес аватарки */
		public static final String COLUMN_IMG = "img";

		/** Адрес аватарки 44*44 */
		public static final String COLUMN_IMG_44 = "img_44";

		/** Адрес аватарки 160*160 */
		public static final String COLUMN_IMG_160 = "img_160";

		/** E-mail */
		public static final String COLUMN_EMAIL = "email";

		/** Номер телефона */
		public static final String COLUMN_PHONE = "phone";

		/**
		 * Полные имя
		 */
		public static final String COLUMN_FULL_NAME = "full_name";

		/**
		 * Имя
		 */
		public static final String COLUMN_FIRST_NAME = "first_name";

		/**
		 * Фамилия
		 */
		public static final String COLUMN_LAST_NAME = "last_name";

		/**
		 * Адрес иконки для карты (нужно для создания иконки для меток на карте)
		 */
		public static final String COLUMN_GMAP_ICON = "gmap_icon";

		/**
		 * Пол
		 */
		public static final String COLUMN_GENDER = "gender";

		/** ICQ */
		public static final String COLUMN_ICQ = "icq";

		/** Skype */
		public static final String COLUMN_SKYPE = "skype";

		/** GTalk */
		public static final String COLUMN_GTALK = "gtalk";

		/** Сайт */
		public static final String COLUMN_SITE = "site";

		/** Блог */
		public static final String COLUMN_BLOG = "blog";

		/** ВКонтакте */
		public static final String COLUMN_VKONTAKTE = "vkontakte";

		/** Twitter */
		public static final String COLUMN_TWITTER = "twitter";

		/** LiveJournal */
		public static final String COLUMN_LIVEJOURNAL = "livejournal";

		/** Дата рождения */
		public static final String COLUMN_BIRTH_DATE = "birth_date";

		/** Когда была последняя отметка? */
		public static final String COLUMN_POSTIME = "postime";

		/** Дата и время последней отметки (строкой) */
		public static final String COLUMN_POSTIME_AGO_TEXT = "postime_ago_text";

		/** Последний адрес */
		public static final String COLUMN_ADDRESS = "address";

		/** Текст статуса */
		public static final String COLUMN_USER_STATUS_TEXT = "user_status_text";

		/** Рейтинг по баллам */
		public static final String COLUMN_RATING_SCORE = "rating_score";

		/** Рейтинг место */
		public static final String COLUMN_RATING_PLACE = "rating_place";

		/** Звание (ранг) */
		public static final String COLUMN_RANK_ID = "rank_id";

		/** Название звания */
		public static final String COLUMN_RANK_TITLE = "rank_title";

		/** Сколько знаков у пользователя */
		public static final String COLUMN_BADGE_COUNT = "badge_count";

		/** Количество отметок */
		public static final String COLUMN_CHECKIN_COUNT = "checkin_count";

		/** Расстояние */
		public static final String COLUMN_DISTANCE = "distance";

		/** Отношения с пользователем */
		public static final String COLUMN_RELATION = "relation";

		/** Ссылка на страницу со значками */
		public static final String COLUMN_BADGE_LINK = "badge_link";

		/** Мэр мест */
		public static final String COLUMN_MAYOR_PLACES = "mayor_places";

		/** Информация "о себе" */
		public static final String COLUMN_ABOUT = "about";

		/** Картика оригинального размера */
		public static final String COLUMN_IMG_LINK_ORIGINAL = "img_link_original";

		/** Количество фотографий */
		public static final String COLUMN_PHOTOS_COUNT = "photos_count";

		/** Показывать экран с кратким руководством */
		public static final String COLUMN_SHOW_HELP = "show_help";

		/** Ссылка для получения списка званий пользователя */
		public static final String COLUMN_RANKS_URL = "ranks_url";

		/** Количество званий */
		public static final String COLUMN_RANK_COUNT = "rank_count";

		/** Иконка звания */
		public static final String COLUMN_RANK_ICON = "rank_icon";

		/** Url страницы с рангами */
		public static final String COLUMN_RANK_URL = "rank_url";

		/** Внутренний счет пользователя */
		public static final String COLUMN_BALANCE = "balance";

		/** Бонусный баланс */
		public static final String COLUMN_BONUS_BALANCE = "bonus_balance";

		/** Идентификатор альбома пользователя */
		public static final String COLUMN_ALBUM_ID = "album_id";

		public static final String COLUMN_NEW_PHONE = "new_phone";
		public static final String COLUMN_CONFIRM_PHONE = "confirm_phone";
		public static final String COLUMN_NEW_EMAIL = "new_email";
		public static final String COLUMN_CONFIRM_EMAIL = "confirm_email";
		public static final String COLUMN_VISIBILITY_STATUS = "visibility_status";
		public static final String COLUMN_STATUS_EVENT_URL = "user_status_html";

		/**
		 * Поля
		 */
		public static final String COLUMNS[] = { COLUMN_IMG, COLUMN_IMG_44,
				COLUMN_IMG_160, COLUMN_EMAIL, COLUMN_PHONE, COLUMN_FULL_NAME,
				COLUMN_FIRST_NAME, COLUMN_LAST_NAME, COLUMN_GMAP_ICON,
				COLUMN_GENDER, COLUMN_ICQ, COLUMN_SKYPE, COLUMN_GTALK,
				COLUMN_SITE, COLUMN_BLOG, COLUMN_VKONTAKTE, COLUMN_TWITTER,
				COLUMN_LIVEJOURNAL, COLUMN_BIRTH_DATE, COLUMN_POSTIME,
				COLUMN_POSTIME_AGO_TEXT, COLUMN_ADDRESS, COLUMN_USER_STATUS_TEXT,
				COLUMN_RATING_SCORE, COLUMN_RATING_PLACE, COLUMN_RANK_ID,
				COLUMN_RANK_TITLE, COLUMN_BADGE_COUNT, COLUMN_CHECKIN_COUNT,
				COLUMN_DISTANCE, COLUMN_RELATION, COLUMN_BADGE_LINK,
				COLUMN_MAYOR_PLACES, COLUMN_ABOUT, COLUMN_IMG_LINK_ORIGINAL,
				COLUMN_PHOTOS_COUNT, COLUMN_ID, COLUMN_SHOW_HELP,
				COLUMN_RANK_COUNT, COLUMN_RANK_ICON, COLUMN_RANKS_URL,
				COLUMN_RANK_URL, COLUMN_BALANCE, COLUMN_BONUS_BALANCE,
				COLUMN_ALBUM_ID, COLUMN_NEW_PHONE, COLUMN_CONFIRM_PHONE,
				COLUMN_NEW_EMAIL, COLUMN_CONFIRM_EMAIL,
				COLUMN_VISIBILITY_STATUS, COLUMN_STATUS_EVENT_URL };

		/**
		 * Each index must equal its column's position in COLUMNS, because fromCursor reads by
		 * position. For example, PHOTOS_COUNT is 35, ID is 36 and SHOW_HELP is 37. Inserting a
		 * column anywhere but the end shifts every later index.
		 */
		public static final int IMG = 0;
		public static final int IMG_44 = 1;
		public static final int IMG_160 = 2;
		public static final int EMAIL = 3;
		public static final int PHONE = 4;
		public static final int FULL_NAME = 5;
		public static final int FIRST_NAME = 6;
		public static final int LAST_NAME = 7;
		public static final int GMAP_ICON = 8;
		public static final int GENDER = 9;
		public static final int ICQ = 10;
		public static final int SKYPE = 11;
		public static final int GTALK = 12;
		public static final int SITE = 13;
		public static final int BLOG = 14;
		public static final int VKONTAKTE = 15;
		public static final int TWITTER = 16;
		public static final int LIVEJOURNAL = 17;
		public static final int BIRTH_DATE = 18;
		public static final int POSTIME = 19;
		public static final int POSTIME_AGO_TEXT = 20;
		public static final int ADDRESS = 21;
		public static final int USER_STATUS_TEXT = 22;
		public static final int RATING_SCORE = 23;
		public static final int RATING_PLACE = 24;
		public static final int RANK_ID = 25;
		public static final int RANK_TITLE = 26;
		public static final int BADGE_COUNT = 27;
		public static final int CHECKIN_COUNT = 28;
		public static final int DISTANCE = 29;
		public static final int RELATION = 30;
		public static final int BADGE_LINK = 31;
		public static final int MAYOR_PLACES = 32;
		public static final int ABOUT = 33;
		public static final int IMG_LINK_ORIGINAL = 34;
		public static final int PHOTOS_COUNT = 35;
		public static final int SHOW_HELP = 37;
		public static final int RANK_COUNT = 38;
		public static final int RANK_ICON = 39;
		public static final int RANKS_URL = 40;
		public static final int RANK_URL = 41;
		public static final int BALANCE = 42;
		public static final int BONUS_BALANCE = 43;
		public static final int ALBUM_ID = 44;

		/**
		 * The indices from 45 to 50 cover the last six entries of COLUMNS in the same order.
		 */
		public static final int NEW_PHONE = 45;
		public static final int CONFIRM_PHONE = 46;
		public static final int NEW_EMAIL = 47;
		public static final int CONFIRM_EMAIL = 48;
		public static final int VISIBILITY_STATUS = 49;
		public static final int STATUS_EVENT_URL = 50;

		/**
		 * Запрос на создание таблицы
		 */
		public static final String SQL_CREATE;
		static {
			// Column name mapped to SQL type for the columns that need one. Columns missing from
			// the map are passed on to AppUtils.createTableSQL without an entry.
			Map<String, String> types = new TreeMap<String, String>();
			types.put(COLUMN_GENDER, "INTEGER");
			types.put(COLUMN_BIRTH_DATE, "INTEGER");
			types.put(COLUMN_RATING_PLACE, "INTEGER");
			types.put(COLUMN_RANK_ID, "INTEGER");
			types.put(Contract.COLUMN_BADGE_COUNT, "INTEGER");
			types.put(Contract.COLUMN_BADGE_COUNT, "INTEGER");
			types.put(Contract.COLUMN_CHECKIN_COUNT, "INTEGER");
			types.put(Contract.COLUMN_DISTANCE, "INTEGER");
			types.put(Contract.COLUMN_RELATION, "INTEGER");
			types.put(Contract.COLUMN_PHOTOS_COUNT, "INTEGER");
			types.put(Contract.COLUMN_SHOW_HELP, "INTEGER");
			types.put(Contract.COLUMN_RANK_COUNT, "INTEGER");
			types.put(Contract.COLUMN_BALANCE, "REAL");
			types.put(Contract.COLUMN_BONUS_BALANCE, "REAL");
			types.put(Contract.COLUMN_ALBUM_ID, "INTEGER");
			types.put(Contract.COLUMN_CONFIRM_EMAIL, "INTEGER");
			types.put(Contract.COLUMN_CONFIRM_PHONE, "INTEGER");
			types.put(Contract.COLUMN_VISIBILITY_STATUS, "INTEGER");
			// Built once when the class is initialized, from the table name, the key column, the
			// full column list and the type map.
			SQL_CREATE = AppUtils.createTableSQL(TABLE_NAME, COLUMN_ID,
					COLUMNS, types);
		}

		/**
		 * No instances: the class only holds constants and static helpers.
		 */
		private Contract() {
		}

		/**
		 * Создание профиля из {@link Cursor}
		 * 
		 * @param c
		 * @param data
		 */
		public static PersonData fromCursor(Cursor c, PersonData data) {
			// Fills the given object in place and returns it. The cursor must be positioned on a
			// row whose projection is exactly COLUMNS in order, since every read is by index.
			// Fields without a column, such as groupId, emailMessage or socialConnections, keep
			// whatever the passed object already held.
			data.imglink = c.getString(IMG);
			data.imglink44 = c.getString(IMG_44);
			data.imglink160 = c.getString(IMG_160);
			data.email = c.getString(EMAIL);
			data.phone = c.getString(PHONE);
			data.fullName = c.getString(FULL_NAME);
			data.firstName = c.getString(FIRST_NAME);
			data.lastName = c.getString(LAST_NAME);
			data.gmapIcon = c.getString(GMAP_ICON);
			data.gender = c.getInt(GENDER);
			data.icq = c.getString(ICQ);
			data.skype = c.getString(SKYPE);
			data.gtalk = c.getString(GTALK);
			data.site = c.getString(SITE);
			data.blog = c.getString(BLOG);
			data.vkontakte = c.getString(VKONTAKTE);
			data.twitter = c.getString(TWITTER);
			data.livejournal = c.getString(LIVEJOURNAL);
			// A stored 0 becomes null. Any other value, for example 1000, becomes new Date(1000),
			// counted in milliseconds.
			long btmlong = c.getLong(BIRTH_DATE);
			// The column itself is INTEGER per the type map, so it keeps milliseconds since the
			// epoch.
			data.birthDate = btmlong == 0 ? null : new Date(btmlong);
			data.postime = c.getString(POSTIME);
			data.postimeAgoText = c.getString(POSTIME_AGO_TEXT);
			data.address = c.getString(ADDRESS);
			data.userStatusText = c.getString(USER_STATUS_TEXT);
			data.ratingScore = c.getString(RATING_SCORE);
			data.ratingPlace = c.getInt(RATING_PLACE);
			data.rankId = c.getInt(RANK_ID);
			data.rankTitle = c.getString(RANK_TITLE);
			data.rankCount = c.getInt(RANK_COUNT);
			data.badgeCount = c.getInt(BADGE_COUNT);
			data.checkinCount = c.getInt(CHECKIN_COUNT);
			data.distance = c.getInt(DISTANCE);
			data.relation = c.getInt(RELATION);
			data.badgeLink = c.getString(BADGE_LINK);
			// The mayor_places column holds only NULL, as written by toContentValues, so this
			// field is always reset here.
			data.mayorPlaces = null;
			data.about = c.getString(ABOUT);
			data.imgLinkOriginal = c.getString(IMG_LINK_ORIGINAL);
			data.photosCount = c.getInt(PHOTOS_COUNT);
			// Reads the key from index 36, which is Contract.ID.
			data.id = c.getLong(ID);
			data.showHelp = c.getInt(SHOW_HELP);
			data.rankIcon = c.getString(RANK_ICON);
			data.rankCount = c.getInt(RANK_COUNT);
			data.ranksUrl = c.getString(RANKS_URL);
			data.rankUrl = c.getString(RANK_URL);
			data.balance = c.getFloat(BALANCE);
			data.bonusBalance = c.getFloat(BONUS_BALANCE);
			data.userAlbumId = c.getLong(ALBUM_ID);
			data.newPhone = c.getString(NEW_PHONE);
			data.newMail = c.getString(NEW_EMAIL);
			// The confirm flags are stored as integers, and any nonzero value reads back as true.
			data.confirmPhone = c.getInt(CONFIRM_PHONE) != 0;
			data.confirmMail = c.getInt(CONFIRM_EMAIL) != 0;
			data.visibilityStatus = c.getString(VISIBILITY_STATUS);
			data.statusEventUrl = c.getString(STATUS_EVENT_URL);

			return data;
		}

		/**
		 * Writes into the caller's ContentValues and returns the same instance, with the key
		 * column id included. The pending phone and email columns and their confirm flags are not
		 * put here.
		 */
		public static ContentValues toContentValues(PersonData data,
				ContentValues values) {
			values.put(COLUMN_IMG, data.imglink);
			values.put(COLUMN_IMG_44, data.imglink44);
			values.put(COLUMN_IMG_160, data.imglink160);
			values.put(COLUMN_EMAIL, data.email);
			values.put(COLUMN_PHONE, data.phone);
			values.put(COLUMN_FULL_NAME, data.fullName);
			values.put(COLUMN_FIRST_NAME, data.firstName);
			values.put(COLUMN_LAST_NAME, data.lastName);
			values.put(COLUMN_GMAP_ICON, data.gmapIcon);
			values.put(COLUMN_GENDER, data.gender);
			values.put(COLUMN_ICQ, data.icq);
			values.put(COLUMN_SKYPE, data.skype);
			values.put(COLUMN_GTALK, data.gtalk);
			values.put(COLUMN_SITE, data.site);
			values.put(COLUMN_BLOG, data.blog);
			values.put(COLUMN_VKONTAKTE, data.vkontakte);
			values.put(COLUMN_TWITTER, data.twitter);
			values.put(COLUMN_LIVEJOURNAL, data.livejournal);
			// Null maps to 0 so that fromCursor restores null. A Date at exactly millisecond 0
			// therefore also reads back as null.
			values.put(COLUMN_BIRTH_DATE, (data.birthDate == null) ? 0
					: data.birthDate.getTime());
			values.put(COLUMN_POSTIME, data.postime);
			values.put(COLUMN_POSTIME_AGO_TEXT, data.postimeAgoText);
			values.put(COLUMN_ADDRESS, data.address);
			values.put(COLUMN_USER_STATUS_TEXT, data.userStatusText);
			values.put(COLUMN_RATING_SCORE, data.ratingScore);
			values.put(COLUMN_RATING_PLACE, data.ratingPlace);
			values.put(COLUMN_RANK_ID, data.rankId);
			values.put(COLUMN_RANK_TITLE, data.rankTitle);
			values.put(COLUMN_BADGE_COUNT, data.badgeCount);
			values.put(COLUMN_CHECKIN_COUNT, data.checkinCount);
			values.put(COLUMN_DISTANCE, data.distance);
			values.put(COLUMN_RELATION, data.relation);
			values.put(COLUMN_BADGE_LINK, data.badgeLink);
			// Writes an explicit NULL so the row never keeps a stale mayor_places value.
			values.putNull(COLUMN_MAYOR_PLACES);
			values.put(COLUMN_ABOUT, data.about);
			values.put(COLUMN_IMG_LINK_ORIGINAL, data.imgLinkOriginal);
			values.put(COLUMN_PHOTOS_COUNT, data.photosCount);
			values.put(COLUMN_ID, data.id);
			values.put(COLUMN_SHOW_HELP, data.showHelp);
			values.put(COLUMN_RANKS_URL, data.ranksUrl);
			values.put(COLUMN_RANK_COUNT, data.rankCount);
			values.put(COLUMN_RANK_ICON, data.rankIcon);
			values.put(COLUMN_RANK_URL, data.rankUrl);
			values.put(COLUMN_BALANCE, data.balance);
			values.put(COLUMN_BONUS_BALANCE, data.bonusBalance);
			values.put(COLUMN_ALBUM_ID, data.userAlbumId);
			// Puts the visibility status as a string, although the type map declares its column
			// INTEGER.
			values.put(COLUMN_VISIBILITY_STATUS, data.visibilityStatus);
			values.put(COLUMN_STATUS_EVENT_URL, data.statusEventUrl);
			return values;
		}
	}
}
