/*
 * Describes the dashboard: one head button, a map of dashboard buttons keyed by index, a version
 * id and a reset flag. The no-argument constructor leaves a blank head button and an empty map for
 * callers to fill, as InitPackData does with provider rows. The Context constructor builds a
 * built-in layout from string resources, app links and drawable names. Both paths put dashboard
 * buttons into the map through addDashboardButton.
 */
package ru.gartador.data;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

import ru.gartador.R;
import ru.gartador.utils.AppUtils;

public class InitDashboardData implements Serializable {

	private static final long serialVersionUID = 8160426614102065086L;

	/**
	 * Starts as a blank InitButtonData, so a dashboard built from rows that hold no head entry
	 * still has a non-null head button.
	 */
	private InitButtonData headButton = new InitButtonData();
	/**
	 * Keyed by each button's index. HashMap iteration order is not index order, so callers wanting
	 * buttons 1 to 7 in sequence must sort by key.
	 */
	private HashMap<Integer, InitButtonData> dashboardButtons = new HashMap<Integer, InitButtonData>();
	private String dashboardVersionId;
	private boolean resetAll;

	public InitDashboardData() {
	}

	/**
	 * Default layout: a head button with head flag 1 and index -1 linking to place check-in, then
	 * seven non-head buttons at indexes 1 through 7, each with a counter name and a drawable path.
	 * The head button is kept in its own field, not in the map.
	 */
	public InitDashboardData(Context context) {
		this.headButton = this.constructButton(1,
				"gartador://checkin/places", context.getString(R.string.checkin),
				-1, "", "");
		this.addDashboardButton(this.constructButton(0,
				"gartador://events/friend_events", context.getString(R.string.events),
				1, "dashboard_counters_event",
				"drawable/icon_dashboard_events"));
		this.addDashboardButton(this.constructButton(0,
				"gartador://places/search", context.getString(R.string.places),
				2, "dashboard_counters_search_place",
				"drawable/icon_dashboard_places"));
		this.addDashboardButton(this.constructButton(0,
				"gartador://friends/friends/", context.getString(R.string.friends),
				3, "dashboard_counters_friend",
				"drawable/icon_dashboard_friends"));
		this.addDashboardButton(this.constructButton(0,
				"gartador://offers/active", context.getString(R.string.coupons),
				4, "dashboard_counters_coupon",
				"drawable/icon_dashboard_coupons"));
		this.addDashboardButton(this.constructButton(0,
				"gartador://tasks/tasks", context.getString(R.string.tasks),
				5, "dashboard_counters_task",
				"drawable/icon_dashboard_tasks"));
		this.addDashboardButton(this.constructButton(0,
				"gartador://user/profile", context.getString(R.string.profile),
				6, "dashboard_counters_profile",
				"drawable/icon_dashboard_profile"));
		this.addDashboardButton(this.constructButton(0,
				"gartador://statistics", context.getString(R.string.stats),
				7, "dashboard_counters_statistic",
				"drawable/icon_dashboard_stats"));

		this.dashboardVersionId = AppUtils.getInitDashboardVersion(context);
		// Logging is gated by the flag shared with InitPackData.
		if (InitPackData.DEBUG) {
			Log.i(InitPackData.TAG, "Dashboard created.");
		}
	}

	public InitButtonData getHeadButton() {
		return this.headButton;
	}

	public HashMap<Integer, InitButtonData> getDashboardButtons() {
		return this.dashboardButtons;
	}

	public String getDashboardVersionId() {
		return this.dashboardVersionId;
	}

	public boolean isResetAll() {
		return this.resetAll;
	}

	public void setHeadButton(final InitButtonData headButton) {
		this.headButton = headButton;
	}

	public void setDashboardButtons(
			final HashMap<Integer, InitButtonData> dashboardButtons) {
		this.dashboardButtons = dashboardButtons;
	}

	/**
	 * Uses the button's getIndex() value as key, so adding a second button with the same index
	 * replaces the first.
	 */
	public void addDashboardButton(final InitButtonData dashboardButton) {
		this.dashboardButtons.put(dashboardButton.getIndex(), dashboardButton);
	}

	public void setDashboardVersionId(final String dashboardVersionId) {
		this.dashboardVersionId = dashboardVersionId;
	}

	public void setResetAll(final boolean resetFlag) {
		this.resetAll = resetFlag;
	}

	/**
	 * Bundles the six values into a new InitButtonData. isHead is 1 for the head button and 0 for
	 * dashboard buttons, the same values prepareInitPack sorts stored rows by.
	 */
	private InitButtonData constructButton(final int isHead,
			final String link, final String title, final int index,
			final String name, final String iconUrl) {
		final InitButtonData btn = new InitButtonData();
		btn.setHead(isHead);
		btn.setLink(link);
		btn.setTitle(title);
		btn.setIndex(index);
		btn.setName(name);
		btn.setIconUrl(iconUrl);
		return btn;
	}
}
