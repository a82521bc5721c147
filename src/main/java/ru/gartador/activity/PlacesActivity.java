/*
 * Lists the user's places filtered by a selection code from the intent, optionally narrowed by a
 * search query. The selection code is 1 by default, and the tab host creates these activities with
 * 2 or 3. The selection code also serves as the request token, which lets the tab host map
 * responses back to tabs. A search query rebuilds the request only in the activity whose selection
 * matches the tab being shown. After each successful fetch, the callback pushes the planned and
 * visited counts from the PlacesList into the parent tab host's indicators.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PlaceData;
import ru.gartador.data.PlacesList;
import ru.gartador.data.UniqueObject;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.MyPlacesRequestBuilder;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.SearchSupport;
import ru.gartador.widget.Fetcher;

public class PlacesActivity extends PlacesFetchingListActivity implements SearchSupport.OnSearchListener, AdapterView.OnItemClickListener, CollectStatsActivity {

	public static final String EXTRA_SELECTION = "selection";
	public static final String EXTRA_QUERY = "query";

	private MyPlacesRequestBuilder placesRb;
	private int selection;

	@Override protected int getRequestToken() {
		return selection;
	}
	
	@Override protected void setupLayout(Bundle savedInstanceState) {
		setContentView(R.layout.places_activity);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		// The selection is read before super.onCreate, so any call to getRequestToken made during
		// the superclass setup sees the intent value rather than 0.
		selection = getIntent().getIntExtra(PlacesActivity.EXTRA_SELECTION, 1);

		super.onCreate(savedInstanceState);
		
		placesRb = new MyPlacesRequestBuilder(this, getApiMethodsSupport());
		
		getListView().setOnItemClickListener(this);
		
		String query = getIntent().getStringExtra(PlacesActivity.EXTRA_QUERY);
		resetRequestBuilder(query);
		initSearchSupport(this, this).setWrapStars(false);
		
		if (!TextUtils.isEmpty(query)) {
			getSearchSupport().setText(query);
		}
	}

	private void resetRequestBuilder(String query) {
		// Clearing first drops any earlier search string. A null query therefore leaves the
		// builder with the selection only.
		placesRb.clear();
		placesRb.setSelect(selection);
		
		if (query != null) {
			placesRb.setSearchString(query);
		}
		
		setRequestBuilder(placesRb);
	}

	@Override public void onSearchQuery(String query, Object cookie) {
		Activity p = getParent();

		if (p instanceof PlacesTabActivity) {
			int currentTab = ((PlacesTabActivity) p).getCurrentTabIndex();
			int currentSelection = PlacesTabActivity.getSelection(currentTab);

			// Tab indexes map to selections, for example tab 1 to selection 2. When tab 2
			// (selection 3) is shown, the planned list (selection 2) ignores the query and keeps
			// its old request.
			if (currentSelection == selection) {
				resetRequestBuilder(query);
				// Marks the adapter's data as no longer valid, so the list is rebuilt against the
				// reset request builder.
				getAdapter().notifyDataSetInvalidated();
			}
		}
	}
	
	@Override protected Fetcher.FetcherRequestCallback<PlaceData> createCallback() {
		return new PlacesFetcherRequestCallback<PlaceData>();
	}

	public class PlacesFetcherRequestCallback<MT extends UniqueObject> extends Fetcher.FetcherRequestCallback<MT> {

		@Override protected void processSuccess(int token, Operation op, String query, Uri url, GroupedItemsList elements) {
			super.processSuccess(token, op, query, url, elements);

			if (elements != null) {
				Activity p = PlacesActivity.this.getParent();

				if (p != null && (p instanceof PlacesTabActivity) && (elements instanceof PlacesList)) {
					final PlacesTabActivity activity = (PlacesTabActivity) p;
					final PlacesList placesList = (PlacesList) elements;

					// A valid list updates both counters. setPlacesCount maps selection 2 to tab 1
					// and selection 3 to tab 2, and posts the change to the UI thread itself.
					if (placesList.isValid()) {
						activity.setPlacesCount(2, placesList.getMeetingCount());
						activity.setPlacesCount(3, placesList.getCheckinVisitedCount());
					} else {
						// An invalid list zeroes only the indicator of the tab currently shown.
						// The change is posted to the UI thread because this callback may run off
						// it.
						PlacesActivity.this.runOnUiThread(new Runnable() {
							@Override public void run() {
								activity.changeIndicatorCount(activity.getCurrentTabIndex(), 0);
							}
						});
					}
				}
			}
		}
	}
	
	@Override public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The list row id is passed on as the place id for the profile screen.
		startActivity(Gartador.placeProfileTabIntent(this, id));
	}

	@Override public Map<String, String> getEventParameters() {
		String selStr; 
		
		switch (selection) {
			case 2: {
				selStr = "planned";
				break;
			}
			case 3: {
				selStr = "visited";
				break;
			}
			default: {
				selStr = null;
			}
		}
		
		Map<String, String> params = new HashMap<String, String>();
		// For selection 1 or any unknown value, "type" is put with a null value, which HashMap
		// accepts.
		params.put("type", selStr);
		return params;
	}
	
}
