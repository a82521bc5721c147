/*
 * Hosts three tabs: search, planned places and visited places. The last two are PlacesActivity
 * instances created with selection 2 and 3 and the same query. getTabIndex and getSelection
 * translate between selection codes 1–3 and tab indexes 0–2, and throw for any other value.
 * Because PlacesActivity uses its selection as the request token, getTabIndexByToken can reuse
 * that mapping. Child lists report counts through setPlacesCount, which posts indicator changes to
 * the UI thread. Indicator counts are saved and restored across recreation, and the options menu
 * and hasMoreElements are delegated to the current child activity.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.DashboardStartActivity;

public class PlacesTabActivity extends BaseTabActivity implements DashboardStartActivity, HasMoreElementsInterface {

	static final boolean DEBUG = Constants.DEBUG_GUI;

	private static int getTabIndex(int selection) {
		int tabIndex;

		switch (selection) {
			case 1: 
				tabIndex = 0; 
				break;
			case 2:
				tabIndex = 1;
				break;
			case 3:
				tabIndex = 2;
				break;
			default:
				throw new IllegalArgumentException();
		}

		return tabIndex;
	}

	public static int getSelection(int tabIndex) {
		final int selection;

		switch (tabIndex) {
			case 0: // search
				selection = 1;
				break;
			case 1:
				selection = 2;
				break;
			case 2:
				selection = 3;
				break;
			default:
				throw new IllegalArgumentException();
		}

		return selection;
	}

	@Override
	public int getTabIndexByToken(int requestToken) {
		return getTabIndex(requestToken);
	}

	private void buildTabs(String query) {
		// The isFeemale flag only picks the female wording for the planned and visited labels.
		boolean isFemale = getGartador().getAuthManager().isFeemale();

		// Search
		Intent searchTabIntent = Gartador.searchIntent(this, getIntent().getBooleanExtra("discount", false));
		addTab(R.string.places_search, "search", searchTabIntent);

		// Planned
		Intent plannedIntent = new Intent(this, PlacesActivity.class) //
				.putExtra(PlacesActivity.EXTRA_SELECTION, 2) //
				.putExtra(PlacesActivity.EXTRA_QUERY, query);

		addTab(isFemale ? R.string.places_planned_female : R.string.places_planned, "planned", plannedIntent);

		// Visited
		Intent visitedIntent = new Intent(this, PlacesActivity.class) //
				.putExtra(PlacesActivity.EXTRA_SELECTION, 3) //
				.putExtra(PlacesActivity.EXTRA_QUERY, query);

		addTab(isFemale ? R.string.places_visited_female : R.string.places_visited, "visited", visitedIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_tabs);

		buildTabs(getIntent().getStringExtra("query"));

		// On a fresh start, the opening tab comes from the intent selection: 1 by default, which
		// is the search tab. On recreation, the saved indicator counts are restored instead.
		if (savedInstanceState == null) {
			int selection = getIntent().getIntExtra(PlacesActivity.EXTRA_SELECTION, 1);
			getTabHost().setCurrentTab(getTabIndex(selection));
		} else {
			restoreIndicatorState(savedInstanceState);
		}
	}

	@Override public void onTabChanged(String tabId) {
		super.onTabChanged(tabId);
		// Прячем клавиатуру поля поиска
		AppUtils.hideSoftInput((TextView) getCurrentActivity().findViewById(R.id.search_field));
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveIndicatorState(outState);
	}

	public void setPlacesCount(final int selection, final int count) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// getTabIndex throws IllegalArgumentException for any selection outside 1–3, and
				// here that happens inside the posted runnable.
				changeIndicatorCount(getTabIndex(selection), count);
			}
		});
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		Activity activity = getLocalActivityManager().getCurrentActivity();
		// The menu comes from the embedded activity of the current tab. The host's own handling is
		// used only when there is none.
		return activity != null ? activity.onCreateOptionsMenu(menu) : super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		Activity activity = getLocalActivityManager().getCurrentActivity();
		return activity != null ? activity.onOptionsItemSelected(item) : super.onOptionsItemSelected(item);
	}

	@Override
	protected View createTabIndicator(String label) {
		View indicator = getLayoutInflater().inflate(R.layout.tab_indicator_with_counter, null);
		TextView text = (TextView) indicator.findViewById(R.id.indicator_text);
		text.setText(label);
		
		// Both the plain and the female planned labels are checked, because buildTabs may use
		// either one. That tab starts with a nullified indicator and gets a fixed width.
		if (label.equals(getString(R.string.places_planned)) || 
			label.equals(getString(R.string.places_planned_female))) {
			nullifyTabIndicator(indicator);
			indicator.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.tab_planned_places_width);
		}
		
		return indicator;
	}

	@Override public boolean hasMoreElements() {
		Activity currentActivity = getCurrentActivity();
		// When the search tab is current, or any other activity that is not a PlacesActivity, more
		// elements are always reported as available.
		return currentActivity instanceof PlacesActivity ? //
				((PlacesActivity) currentActivity).getAdapter().moreElementsAvailable() : true;
	}

}
