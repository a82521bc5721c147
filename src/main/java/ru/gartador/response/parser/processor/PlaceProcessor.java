/*
 * Builds one PlaceData from a place element's name/value pairs and from what its nested elements
 * report, then posts it to the enclosing context. Scalar values are written straight into the
 * PlaceData in processValue, while the two coordinates are held aside until both have arrived.
 * Nested legend and meeting elements are read by LegendProcessor and MeetingsProcessor, which
 * report into the shared ChildContext. syncData then copies the legend, the meetings and the
 * coordinates across, lets the first meeting override the date fields, fills in a fallback address
 * and posts the result.
 */
package ru.gartador.response.parser.processor;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import ru.gartador.data.MeetingData;
import ru.gartador.data.PersonData;
import ru.gartador.data.PlaceData;
import ru.gartador.response.parser.ParserContext;

public class PlaceProcessor extends ElementProcessor {

	/**
	 * Each createProcessor call returns a new instance, so every place element gets its own
	 * PlaceData, ChildContext and coordinate counters.
	 */
	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public PlaceProcessor createProcessor() {
			return new PlaceProcessor();
		}
	};

	/**
	 * Reads a legend element, which is either a nested person or a message, link and icon for when
	 * no person is given. In syncData it reports whichever of the two it has to the place's
	 * ChildContext.
	 */
	public static final class LegendProcessor extends ElementProcessor {
		public static final Descriptor DESCRIPTOR = new Descriptor() {
			@Override
			public LegendProcessor createProcessor() {
				return new LegendProcessor();
			}
		};

		/**
		 * Context passed to the legend's own nested elements. Only PersonData is kept, a later
		 * person replaces an earlier one, and any other posted object is dropped without a log.
		 */
		private ParserContext childContext = new ParserContext() {
			@Override
			public void postData(Object data) {
				if (data instanceof PersonData) {
					person = (PersonData) data;
				}
			}
		};

		private PersonData person = null;

		private String message = null;
		private String url = null;
		private String legendIcon = null;

		@Override
		public boolean processValue(String name, String value) {
			boolean ok = true;

			if ("url".equals(name)) {
				url = value;
			} else if ("message".equals(name)) {
				message = value;
			} else if ("icon".equals(name)) {
				legendIcon = value;
			}

			return ok;
		}

		@Override
		public ParserContext childContext() {
			return childContext;
		}

		@Override
		public void syncData() {
			// The cast assumes this processor runs under PlaceProcessor.ChildContext; under any
			// other context it throws ClassCastException.
			ChildContext c = (ChildContext) context;
			// A person takes priority: if one was posted, message, url and icon are discarded. If
			// not, the three text fields are passed on even when all are null.
			if (person == null) {
				c.setNoLegend(message, url, legendIcon);
			} else {
				c.setLegend(person);
			}
		}
	}

	/**
	 * Builds one MeetingData per meeting element and posts it upward. Inside a place, that post
	 * lands in ChildContext.meetings.
	 */
	public static final class MeetingsProcessor extends ElementProcessor {
		public static final Descriptor DESCRIPTOR = new Descriptor() {
			@Override
			public MeetingsProcessor createProcessor() {
				return new MeetingsProcessor();
			}
		};

		private MeetingData meeting = new MeetingData();

		@Override
		public boolean processValue(String name, String value) {
			boolean ok = true;

			if ("id".equals(name)) {
				// Long.parseLong throws NumberFormatException on an empty or non-numeric id, and
				// this method does not catch it.
				meeting.setId(Long.parseLong(value));
			} else if ("description".equals(name)) {
				meeting.setDescription(value);
			} else if ("datetime".equals(name)) {
				meeting.setDatetime(parseDate(value));
			} else if ("highlight_time".equals(name)) {
				meeting.setHighLightTime(parseBoolean(value));
			} else if ("date".equals(name) || "datetime_text".equals(name)) {
				meeting.setDatetimeString(value);
			} else if ("time".equals(name)) {
				meeting.setTimeString(value);
			}

			return ok;
		}

		@Override
		public void syncData() {
			context.postData(meeting);
		}
	}

	/**
	 * The place under construction, filled by processValue and completed and posted by syncData.
	 */
	private PlaceData data = new PlaceData();

	/**
	 * Дочерний контекст, который собирает все данные.
	 */
	class ChildContext extends ParserContext {
		/**
		 * Meetings in the order they were posted; syncData treats the first one as the source of
		 * the place's date.
		 */
		private ArrayList<MeetingData> meetings = new ArrayList<MeetingData>();

		private PersonData legend = null;
		private String url = null;
		private String message = null;
		private String legendIcon = null;

		/**
		 * Called when the legend has no person. It does not clear a legend person set earlier.
		 */
		public void setNoLegend(String message, String url, String legendIcon) {
			this.message = message;

			this.url = url;
			this.legendIcon = legendIcon;
		}

		public void setLegend(PersonData legend) {
			this.legend = legend;
		}

		@Override
		public void postData(Object data) {
			// Only MeetingData is collected; anything else is logged when DEBUG is set and then
			// discarded.
			if (data instanceof MeetingData) {
				meetings.add((MeetingData) data);
			} else {
				if (DEBUG) {
					Log.d("ElementProcessor", "Ignore " + data);
				}
			}
		}

		public ArrayList<MeetingData> getMeetings() {
			return meetings;
		}

		public String getMessage() {
			return message;
		}

		public String getUrl() {
			return url;
		}

		public String getLegendIcon() {
			return legendIcon;
		}

		public PersonData getLegend() {
			return legend;
		}
	}

	/**
	 * Shared target for this place's nested legend and meeting processors. syncData reads it, so
	 * it is only complete once those children have synced.
	 */
	private ChildContext childContext = new ChildContext();

	@Override
	public boolean processValue(String name, String value) {
		boolean ok = true;

		if ("place_id".equals(name)) {
			data.setId(Integer.parseInt(value));
		} else if ("type_id".equals(name)) {
			data.setTypeId(Integer.parseInt(value));
		} else if ("type_title".equals(name)) {
			data.setTypeTitle(value);
		} else if ("subtype_title".equals(name)) {
			data.setSubtypeTitle(value);
		} else if ("image".equals(name)) {
			data.setImageUrl(value);
		} else if ("image_original".equals(name)) {
			data.setImageOriginal(value);
		} else if ("lat".equals(name)) {
			// Empty lat or lng values are skipped without counting, so a place with one usable
			// coordinate gets no position. For example, lat "55.7" with an empty lng leaves
			// coordsCount at 1, and syncData then skips setLatLon.
			if (!TextUtils.isEmpty(value)) {
				coordsCount++;
				lat = Double.parseDouble(value);
			}
		} else if ("lng".equals(name)) {
			if (!TextUtils.isEmpty(value)) {
				coordsCount++;
				lon = Double.parseDouble(value);
			}
		} else if ("title".equals(name)) {
			data.setTitle(value);
		} else if ("rating".equals(name)) {
			data.setRating(Integer.parseInt(value));
		} else if ("details_url".equals(name)) {
			data.setDetailsUrl(value);
		} else if ("description_url".equals(name)) {
			data.setDescriptionUrl(value);
		} else if ("avg_bill".equals(name)) {
			data.setAvgBill(value);
		} else if ("last_checkin_dt".equals(name)) {
			// last_checkin_dt and creation_dt write the same field, so the later one wins, and
			// syncData may overwrite it again from the first meeting.
			data.setTimeDate(parseDate(value));
		} else if ("creation_dt".equals(name)) {
			data.setTimeDate(parseDate(value));
		} else if ("wifi".equals(name)) {
			data.setWifi(parseBoolean(value));
		} else if ("distance".equals(name)) {
			data.setDistance(Float.parseFloat(value));
		} else if ("user_rating".equals(name)) {
			data.setUserRating(Integer.parseInt(value));
		} else if ("comment_count".equals(name)) {
			data.setCommentCount(parseInt(value));
		} else if ("photos_count".equals(name)) {
			data.setPhotosCount(parseInt(value));
		} else if ("checkin_count".equals(name)) {
			data.setCheckinCount(Integer.parseInt(value));
		} else if ("users_count".equals(name)) {
			data.setUsersCount(value);
		} else if ("user_rating_total_count".equals(name)) {
			data.setUserRatingTotalCount(Integer.parseInt(value));
		} else if ("visitors_count".equals(name)) {
			data.setVisitorsCount(Integer.parseInt(value));
		} else if ("rating_place".equals(name)) {
			data.setRatingPlace(Integer.parseInt(value));
		} else if ("addr_country".equals(name)) {
			data.setCountry(value);
		} else if ("addr_city".equals(name)) {
			data.setAddressCity(value);
		} else if ("addr_street".equals(name)) {
			data.setAddressStreet(value);
		} else if ("address".equals(name)) {
			data.setAddress(value);
		} else if ("worktime".equals(name)) {
			data.setWorktime(value);
		} else if ("type_logo".equals(name)) {
			data.setTypeLogo(value);
		} else if ("logo".equals(name)) {
			data.setLogo(value);
		} else if ("descr".equals(name)) {
			data.setDescription(value);
		} else if ("special_nearby_url".equals(name)) {
			data.setSpecialNearbyUrl(value);
		} else if ("special_nearby_place_id".equals(name)) {
			if (data.getSpecialNearbyPlaceId() != null) {
				data.setSpecialNearbyPlaceId(Integer.parseInt(value));
			}
		} else if ("next_checkin_text".equals(name)) {
			data.setNextCheckinText(value);
		} else if ("can_checkin_now".equals(name)) {
			// Only 0 and 1 are mapped, so any other number leaves the flag unchanged, and a
			// non-numeric value throws NumberFormatException.
			switch (Integer.parseInt(value)) {
			case DISABLED:
				data.setCanCheckinNow(false);
				break;
			case ENABLED:
				data.setCanCheckinNow(true);
				break;
			}
		} else if ("is_visited".equals(name)) {
			switch (Integer.parseInt(value)) {
			case DISABLED:
				data.setVisited(false);
				break;
			case ENABLED:
				data.setVisited(true);
				break;
			}
		} else if ("is_offer_wishes".equals(name)) {
			switch (Integer.parseInt(value)) {
			case DISABLED:
				data.setOfferWishes(false);
				break;
			case ENABLED:
				data.setOfferWishes(true);
				break;
			}
		} else if ("offer_text".equals(name)) {
			data.setOfferText(value);
		} else if ("offer_wishes_counter".equals(name)) {
			data.setOfferWishesCount(Integer.parseInt(value));
		} else if ("offer_wishes_counter".equals(name)) {
			data.setOfferWishesCount(Integer.parseInt(value));
		} else if ("offer_url".equals(name)) {
			// An empty offer_url is ignored, so an earlier non-empty value is kept.
			if (!TextUtils.isEmpty(value)) {
				data.setOfferUrl(value);
			}
		} else if ("mayor_date".equals(name)) {
			data.setMayorDate(parseDate(value));
		}

		else if ("icons_url".equals(name)) {
			data.setIconsUrl(value);
		}

		else if ("mayor_help_url".equals(name)) {
			if (DEBUG) {
				Log.d("ElementProcessor", value);
			}
			// only logged, reported as not handled
			ok = false;
		}

		else if ("recommended_url".equals(name)) {
			data.setRecommendedUrl(value);
		} else if ("is_recommended".equals(name)) {
			data.setRecommended(parseBoolean(value));
		} else if ("is_checkined".equals(name)) {
			data.setCheckined(parseBoolean(value));
		} else if ("distance_text".equals(name)) {
			data.setDistanceText(value);
		} else if ("creation_dt_text".equals(name)
				|| "last_checkin_dt_text".equals(name)) {
			data.setDateString(value);
		} else if ("show_offer_wishes_html".equals(name)) {
			data.setShowOfferUrl(parseBoolean(value));
		} else if ("meeting_count".equals(name)) {
			data.setMeetingsCount(parseInt(value));
		}else {
			// Names not matched above return false, marking the value as not handled.
			ok = false;
		}

		return ok;
	}

	@Override
	public ParserContext childContext() {
		return childContext;
	}

	/**
	 * Wire values for the 0/1 switches on can_checkin_now, is_visited and is_offer_wishes.
	 */
	private static final int DISABLED = 0;
	private static final int ENABLED = 1;

	/**
	 * Count of non-empty coordinate values seen; syncData sets the position only when it equals 2.
	 */
	int coordsCount = 0;
	double lat;
	double lon;

	@Override
	public void syncData() {
		// For example, lat "55.75" and lng "37.62" both arrive non-empty, giving coordsCount 2, so
		// setLatLon(55.75, 37.62) is called.
		if (coordsCount == 2) {
			data.setLatLon(lat, lon);
		}

		// The legend fields are copied even when null, replacing whatever data held before.
		data.setLegend(childContext.getLegend());
		data.setLegendMessage(childContext.getMessage());
		data.setLegendUrl(childContext.getUrl());

		data.setMeetings(childContext.getMeetings());

		data.setLegendIcon(childContext.getLegendIcon());

		// When at least one meeting exists, the first one overrides the place's time, highlight
		// flag and date string and marks the place planned. This replaces anything that
		// last_checkin_dt, creation_dt or their _text forms set.
		boolean timed = (data.getMeetings() != null)
				& (!data.getMeetings().isEmpty());
		if (timed) {
			MeetingData m = data.getMeetings().get(0);
			data.setTimeDate(m.getDatetime());
			data.setHighLightTime(m.isHighLightTime());
			data.setDateString(m.getDatetimeString());
			data.setPlanned(true);
		}

		// The address falls back to the street, then to an empty string, so it is never null after
		// this step. For example, address "" with addr_street "Main St" gives "Main St".
		if (TextUtils.isEmpty(data.getAddress())) {
			if (TextUtils.isEmpty(data.getAddressStreet())) {
				data.setAddress("");
			} else {
				data.setAddress(data.getAddressStreet());
			}
		}

		// Posted only after all merging, so the receiver gets the completed place.
		context.postData(data);
	}
}
