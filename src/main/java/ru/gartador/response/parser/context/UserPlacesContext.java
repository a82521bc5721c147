/*
 * Collects PlaceData items through the inherited list handling and reads three place totals from
 * simple fields: created, check-in visited and meeting. getModel wraps the current elements in a
 * new PlacesList and sets all three totals on it.
 */
package ru.gartador.response.parser.context;

import ru.gartador.data.PlaceData;
import ru.gartador.data.PlacesList;
import ru.gartador.response.parser.ParserContext;

public class UserPlacesContext extends ListResultContext<PlaceData> {

	/**
	 * Each total stays -1 when its field is missing, and that -1 is passed on to PlacesList.
	 */
	private int createdCount = -1;
	private int checkinVisitedCount = -1;
	private int meetingCount = -1;

	public UserPlacesContext() {
		super(PlaceData.class);
		defineSimpleResultHandler(new SimpleResultHandler() {
			@Override
			public void handleValue(String name, String value) {
				if ("created_count".equals(name)) {
					// Parsed with Integer.parseInt, so a non-numeric value throws
					// NumberFormatException rather than leaving the total at -1.
					createdCount = Integer.parseInt(value);
				} else if ("checkin_visited_count".equals(name)) {
					checkinVisitedCount = Integer.parseInt(value);
				} else if ("meeting_count".equals(name)) {
					meetingCount = Integer.parseInt(value);
				}
			}
		});
	}

	@Override
	public PlacesList getModel() {
		PlacesList result = new PlacesList(getElements());
		result.setCheckinVisitedCount(checkinVisitedCount);
		result.setCreatedCount(createdCount);
		result.setMeetingCount(meetingCount);
		return result;
	}

	public int getCreatedCount() {
		return createdCount;
	}

	public int getCheckinVisitedCount() {
		return checkinVisitedCount;
	}

	public int getMeetingCount() {
		return meetingCount;
	}

}
