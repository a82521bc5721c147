/*
 * Lists events in one of four feeds: friends', nearby, a place's, or a person's. The feed is
 * chosen by which intent extra is present. onCreate picks the matching request builder, records a
 * selection code that doubles as the request token, and keeps a type string for statistics. Row
 * clicks and scrolling go to TargetLinksHelper with the cached events adapter, and scroll events
 * are also passed to the fetchable list. The map is offered for every feed except place events.
 */
package ru.gartador.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.Map;

import ru.gartador.Constants;
import ru.gartador.data.SocialEventData;
import ru.gartador.request.builder.EventListRequestBuilder;
import ru.gartador.request.builder.GetFriendEventsRequestBuilder;
import ru.gartador.request.builder.NearEventsRequestBuilder;
import ru.gartador.request.builder.PlaceEventsRequestBuilder;
import ru.gartador.request.builder.UserEventsRequestBuilder;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.CommonMapObjectsProvider;
import ru.gartador.utils.MapObjectsProvider;
import ru.gartador.utils.Renderers;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.utils.TargetLinksHelper;
import ru.gartador.widget.FetchableAbsListView;
import ru.gartador.widget.Fetcher;
import ru.gartador.widget.ModelListAdapter;

public class EventsActivity extends MapObjectsFetchingListActivity<SocialEventData> implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CollectStatsActivity {

	/**
	 * Selection codes; each is also returned as the request token, so the feeds get different
	 * tokens.
	 */
	public static final int SELECTION_FRIENDS_EVENTS = 1;
	public static final int SELECTION_NEARBY_EVENTS = 2;
	public static final int SELECTION_USER_EVENTS = 3;
	public static final int SELECTION_PLACE_EVENTS = 4;

	public static final String EXTRA_FRIENDS_EVENTS = "friends";
	public static final String EXTRA_AROUND_EVENTS = "around";
	public static final String EXTRA_PLACE_EVENTS = "place_events";
	public static final String EXTRA_PERSON_EVENTS = "person_events";

	/**
	 * Stays 0 until onCreate matches one of the extras.
	 */
	private int selection;
	private TargetLinksHelper.EventsFetcher listAdapter;
	private String intentExtra;

	@Override
	protected int getRequestToken() {
		return selection;
	}

	@Override
	protected boolean isMapAvailable() {
		return selection != SELECTION_PLACE_EVENTS;
	}

	@Override
	protected ModelListAdapter.ElementRenderer<SocialEventData> createRenderer() {
		return Renderers.EVENT_DATA_RENDERER;
	}

	@Override
	protected MapObjectsProvider createMapObjectsProvider() {
		return new CommonMapObjectsProvider(((TargetLinksHelper.EventsFetcher) getAdapter()).excludeNonGeoElements(),
				isMapAlternativeIcons());
	}

	@Override
	protected void setupLayout(Bundle savedInstanceState) {
		super.setupLayout(savedInstanceState);
		final FetchableAbsListView list = findListView();
		list.setOnItemClickListener(this);
		list.getCoreView().setOnScrollListener(this);
		if (getIntent().hasExtra(EXTRA_FRIENDS_EVENTS)) {
			final StateWindowHelper.ImportFriendsActionDefiner importFriendsActionDefiner = new StateWindowHelper.ImportFriendsActionDefiner(
					this);
			// The import-friends offer is shown only for the friends feed.
			list.getStateWindowHelper().registerAction(Constants.STATE_NOFRIENDS,
					importFriendsActionDefiner);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventListRequestBuilder builder = null;
		final Intent intent = getIntent();
		// Extras are checked in a fixed order and the first one present wins; for example, an
		// intent carrying both the friends and place extras opens the friends feed.
		if (intent.hasExtra(EXTRA_FRIENDS_EVENTS)) {
			builder = new GetFriendEventsRequestBuilder(this, getApiMethodsSupport())
					.setFilterType(1);
			intentExtra = intent.getStringExtra(EXTRA_FRIENDS_EVENTS);
			selection = SELECTION_FRIENDS_EVENTS;
		} else if (intent.hasExtra(EXTRA_AROUND_EVENTS)) {
			builder = new NearEventsRequestBuilder(this, getApiMethodsSupport());
			intentExtra = intent.getStringExtra(EXTRA_AROUND_EVENTS);
			selection = SELECTION_NEARBY_EVENTS;
		} else if (intent.hasExtra(EXTRA_PLACE_EVENTS)) {
			builder = new PlaceEventsRequestBuilder(this, getApiMethodsSupport())
					.setPlaceId(intent.getLongExtra(EXTRA_PLACE_EVENTS, 0));
			// The friends and nearby cases store the extra's string value, while this case and the
			// person case store the extra key itself as the statistics type.
			intentExtra = EXTRA_PLACE_EVENTS;
			selection = SELECTION_PLACE_EVENTS;
		} else if (intent.hasExtra(EXTRA_PERSON_EVENTS)) {
			builder = new UserEventsRequestBuilder(this, getApiMethodsSupport())
					.setPlaceId(intent.getLongExtra(EXTRA_PERSON_EVENTS, 0));
			intentExtra = EXTRA_PERSON_EVENTS;
			selection = SELECTION_USER_EVENTS;
		}
		// With none of the four extras, no request builder is set and selection stays 0.
		if (builder != null) {
			builder.setUseEventTypesBlackList(true);
			builder.setUseUserPingOff(true);
			setRequestBuilder(builder);
		}
		// Cached once the builder is set; the click and scroll handlers use this reference.
		listAdapter = (TargetLinksHelper.EventsFetcher) getAdapter();
	}

	@Override
	public Fetcher<SocialEventData> createAdapter(Context context,
			ModelListAdapter.ElementRenderer<SocialEventData> renderer) {
		// The empty state depends on the feed: the friends feed uses the no-friends state, which
		// setupLayout binds to the import-friends action; the other feeds use the nothing-found
		// state.
		return new TargetLinksHelper.EventsFetcher(context, renderer, getRequestToken(), getIntent().hasExtra(
				EXTRA_FRIENDS_EVENTS) ? Constants.STATE_NOFRIENDS : Constants.STATE_NOTHING_FOUND);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TargetLinksHelper.onItemClick(listAdapter, view, position, true);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// The core view's scroll listener is this activity, so both scroll callbacks are passed on
		// to the fetchable list, and the helper runs after it.
		getListView().onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		TargetLinksHelper.onScroll(listAdapter);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		getListView().onScrollStateChanged(view, scrollState);
	}

	@Override
	public Map<String, String> getEventParameters() {
		final HashMap<String, String> result = new HashMap<String, String>();
		// Statistics report the feed under "type"; the value is null when no extra matched in
		// onCreate.
		result.put("type", intentExtra);
		return result;
	}
}
