/*
 * Shows a list of nearby places to check in at, switches to a place search while the user has a
 * query, and keeps the list fresh with a location-driven reload timer. The timer is a single
 * MESSAGE_RELOAD in a Handler. postMessage always removes any pending message before posting, so
 * user touches, responses and lifecycle events each restart the countdown. When the message fires,
 * a location fix is forced. The listener reloads if the user moved more than DISTANCE_THRESHOLD,
 * otherwise it waits LOCATION_INTERVAL and tries again. Across configuration changes, the loaded
 * elements, the active builder and the address text travel in NonConfigurationHolder.
 */
package ru.gartador.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.ExtendedList;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PlaceData;
import ru.gartador.request.builder.CheckInPlacesRequestBuilder;
import ru.gartador.request.builder.SearchPlacesRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.LocationMethodsSupport;
import ru.gartador.utils.Renderers;
import ru.gartador.utils.SearchSupport;
import ru.gartador.widget.Fetcher;
import ru.gartador.widget.ModelListAdapter;

public class CheckinActivity extends PlacesFetchingListActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SearchSupport.OnSearchListener, CollectStatsActivity, HasMoreElementsInterface {
	
	private static final String TAG = "CheckinA"; 
	private static final boolean DEBUG = Constants.DEBUG_LOCATION; 
	
	private static final int REQUEST_ADD_PLACE = 100;
	
	private static final int RB_CHECKIN = 0;
	private static final int RB_SEARCH = 1;
	
	private static final int DISTANCE_THRESHOLD = 50; // if distance > 50 meters perform simple reload
	/**
	 * Bundle key for the elapsed-realtime value written in onSaveInstanceState and read back into
	 * stopTime in onCreate.
	 */
	private static final String EXTRA_TIME = "current_time";
	/**
	 * Default reload delay in milliseconds, set in every onCreate. Being static, it is shared by
	 * all instances, and the last onCreate wins.
	 */
	private static long RELOAD_TIMEOUT;
	/**
	 * Delay before the next forced fix when the user has barely moved since the last location.
	 */
	private static long LOCATION_INTERVAL;
	
	/**
	 * Carries state across a configuration change; onRetainNonConfigurationInstance fills it and
	 * onCreate and resolveElementsFromNonConfigurationInstance read it back.
	 */
	static class NonConfigurationHolder {
		RequestBuilderListActivity.ElementsHolder<PlaceData> elements;
		int requestBuilderType;
		CharSequence userAddressStr;
		String searchQuery;
	}
	
	private CheckInPlacesRequestBuilder checkinPlacesRequestBuilder;
	private SearchPlacesRequestBuilder searchPlacesRequestBuilder;
	private TextView userAddress;
	private LocationMethodsSupport locSupport;
	private Handler handler;
	/**
	 * The only message id; since postMessage removes it first, at most one reload is ever pending.
	 */
	private static final int MESSAGE_RELOAD = 0;
	
	/**
	 * True from onCreate until the first onPause, so the first onResume after creation schedules
	 * nothing itself.
	 */
	private boolean created;
	/**
	 * SystemClock.elapsedRealtime() at the last onPause, compared in onResume against
	 * RELOAD_TIMEOUT.
	 */
	private long stopTime;
	/**
	 * True between onPause and onResume; no reload is scheduled meanwhile.
	 */
	private volatile boolean paused;
	/**
	 * The active place search query, or null when the check-in list is shown.
	 */
	private String searchQuery;
	
	@Override
	protected ModelListAdapter.ElementRenderer<PlaceData> createRenderer() {
		return Renderers.PLACE_CHECKIN_DATA_RENDERER;
	}
	
	@Override
	protected boolean isUsingLocation() {
		return true;
	}
	
	@Override
	protected void setupLayout(Bundle savedInstanceState) {
		setContentView(R.layout.checkin);
		findViewById(R.id.button_add).setOnClickListener(this);
		userAddress = (TextView) findViewById(R.id.user_address);
		initSearchSupport(this, this).setHint(R.string.find_place);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		created = true;
		
		// The server constants are scaled by 1000 into the millisecond delays Handler expects,
		// e.g. 60 becomes 60000.
		RELOAD_TIMEOUT = getGartador().getInitPack().getConstants().getAutorefreshActionInterval() * 1000;
		LOCATION_INTERVAL = getGartador().getInitPack().getConstants().getAutorefreshLocationInterval() * 1000;
		ApiMethodsSupport<?> apiSupport = getApiMethodsSupport();
		checkinPlacesRequestBuilder = new CheckInPlacesRequestBuilder(this, apiSupport);
		searchPlacesRequestBuilder = new SearchPlacesRequestBuilder(this, apiSupport);
		getListView().setOnItemClickListener(this);
		
		locSupport = getLocationSupport();
		
		// Runs on the thread that created it; locSupport is null after onDestroy, so a late
		// message does nothing.
		handler = new Handler () {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_RELOAD: {
					if (DEBUG) Log.d(TAG, "handler received reload message");
					if (locSupport != null) locSupport.force(listener);
					break;
				}
				}				
			}
		};
		
		int rbType = RB_CHECKIN;
		
		// After a rotation, onResume skips scheduling because created is true, so the timer is
		// restarted here along with the restored builder and address.
		Object data = getLastNonConfigurationInstance();
		if (data != null) { // resuming
			NonConfigurationHolder holder = (NonConfigurationHolder) data;
			rbType = holder.requestBuilderType;
			searchQuery = holder.searchQuery;
			if (searchQuery != null) searchPlacesRequestBuilder.setQuery(searchQuery);
			CharSequence userAddressStr = holder.userAddressStr;
			if (!TextUtils.isEmpty(userAddressStr)) {
				userAddress.setText(userAddressStr);
				userAddress.setVisibility(View.VISIBLE);
			} else {
				userAddress.setVisibility(View.GONE);
			}
			
			postMessage(false);
		}
		
		if (savedInstanceState != null) {
			stopTime = savedInstanceState.getLong(EXTRA_TIME);
			if (DEBUG) Log.d(TAG, String.format("saved state not null; stopTime = %1$tH:%1$tM:%1$tS", stopTime));
		} else {
			if (DEBUG) Log.d(TAG, "saved state NULL; stopTime = " + stopTime);
		}
		
		// The builder type defaults to check-in; only a retained holder can select search.
		switch (rbType) {
		case RB_CHECKIN: {
			setRequestBuilder(checkinPlacesRequestBuilder);
			break;
		}
		case RB_SEARCH: {
			setRequestBuilder(searchPlacesRequestBuilder);
			break;
		}
		}
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		postMessage(false);
	}
	
	/**
	 * Result of the forced fix started by the handler; decides between reloading now and polling
	 * location again.
	 */
	private LocationMethodsSupport.ForceLocationListener listener = new LocationMethodsSupport.ForceLocationListener() {
		
		@Override
		public void forceFinished(Location loc) {
			Location lastLocation = getLastLocation();
			if (loc != null && lastLocation != null) {
					// E.g. a move of 80 m exceeds 50 and reloads at once; a move of 30 m only
					// reschedules after LOCATION_INTERVAL.
					if (loc.distanceTo(lastLocation) > DISTANCE_THRESHOLD) {
						if (DEBUG) Log.d(TAG, "distance > threshold (" + loc.distanceTo(lastLocation) + "), reload");
						simpleReload(loc);
					} else {
						if (DEBUG) Log.d(TAG, "distance < threshold (" + loc.distanceTo(lastLocation) + "), start locating actively");
						if (DEBUG) Log.d(TAG, "lastLoc = " + lastLocation + "; currLoc = " + loc);
						postMessage(false, LOCATION_INTERVAL);
					}
			} else {
				if (DEBUG) Log.d(TAG, "location NULL; lastLoc = " + lastLocation + "; currLoc = " + loc + ", post delayed message and return");
				// Without both fixes no distance can be measured, so it simply retries after
				// RELOAD_TIMEOUT.
				postMessage(false);
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if (DEBUG) Log.d(TAG, "onResume()");
		long currentTime = SystemClock.elapsedRealtime();
		if (DEBUG) Log.d(TAG, String.format("currentTime = %1$tH:%1$tM:%1$tS; stopTime = %2$tH:%2$tM:%2$tS; difference = %3$tH:%3$tM:%3$tS", currentTime, stopTime, currentTime - stopTime));
		if (DEBUG) Log.d(TAG, "currentTime = " + currentTime + "; stopTime = " + stopTime + "; difference = " + (currentTime - stopTime));
		// E.g. with RELOAD_TIMEOUT 60000, a pause of 90000 ms forces an immediate fix, while 20000
		// ms schedules one RELOAD_TIMEOUT later.
		if (!created && SystemClock.elapsedRealtime() - stopTime > RELOAD_TIMEOUT) {
			postMessage(true);			
		} else if (!created) {
			postMessage(false);
		}
	}
	
	/**
	 * force sends the message for immediate handling, otherwise it is delayed by timeout ms; after
	 * onDestroy the handler is null and this is a no-op.
	 */
	private void postMessage(boolean force, long timeout) {
		Handler h = handler;
		if (h != null && !paused) {
			if (DEBUG) Log.d(TAG, "post message to handler; force = " + force + "; timeout = " + timeout);
			h.removeMessages(MESSAGE_RELOAD);
			if (force) h.sendEmptyMessage(MESSAGE_RELOAD);
			else h.sendEmptyMessageDelayed(MESSAGE_RELOAD, timeout);
		}
	}
	
	private void postMessage(boolean force) {
		postMessage(force, RELOAD_TIMEOUT);
	}
	
	@Override
	protected void onDestroy() {
		// Pending reloads are dropped and references cleared so callbacks arriving after
		// destruction find nothing to act on.
		handler.removeMessages(MESSAGE_RELOAD);
		handler = null;
		locSupport = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// No reload may fire while paused; onResume decides what to schedule from stopTime.
		paused = true;
		handler.removeMessages(MESSAGE_RELOAD);
		created = false;
		stopTime = SystemClock.elapsedRealtime();
		if (DEBUG) Log.d(TAG, String.format("onPause(); stopTime = %1$tH:%1$tM:%1$tS", stopTime));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current time rather than stopTime; onCreate restores it as stopTime.
		outState.putLong(EXTRA_TIME, SystemClock.elapsedRealtime());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_add: {
			startActivityForResult(Gartador.addPlaceIntent(this), REQUEST_ADD_PLACE);
			break;
		}
		}
	}
	
	@Override
	public void onSearchQuery(String query, Object cookie) {
		searchQuery = query;

		// A null query means the search was cleared, so the check-in builder is restored;
		// otherwise the search builder is cleared and given the new query. Both paths wrap the
		// current adapter in a new Fetcher first.
		if (query == null) {
			setAdapter(new Fetcher<PlaceData>(getAdapter()));
			setRequestBuilder(checkinPlacesRequestBuilder, true);
			FlurryHelper.onEvent("M:CheckinList");
		} else {
			setAdapter(new Fetcher<PlaceData>(getAdapter()));
			searchPlacesRequestBuilder.clear();
			searchPlacesRequestBuilder.setQuery(query);
			setRequestBuilder(searchPlacesRequestBuilder);
			Map<String, String> params = new HashMap<String, String>();
			params.put("query", query);
			FlurryHelper.onEvent("M:CheckinList", params);
		}
		// Forces the list to redraw for the newly selected builder.
		getAdapter().notifyDataSetInvalidated();
	}
	
	@Override
	public void onItemClick(AdapterView<?> aView, View view, int position, long id) {
		// The row id is passed as the place id for the profile screen.
		startActivity(Gartador.placeProfileTabIntent(this, id));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_ADD_PLACE: {
			if (resultCode == RESULT_OK) {
				// A place added successfully ends this screen instead of refreshing it.
				finish();
			}
			break;
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected RequestBuilderListActivity.ElementsHolder<PlaceData> resolveElementsFromNonConfigurationInstance(Object instance) {
		NonConfigurationHolder holder = (NonConfigurationHolder) instance;
		return holder.elements;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		NonConfigurationHolder holder = new NonConfigurationHolder();
		holder.elements = (RequestBuilderListActivity.ElementsHolder<PlaceData>) super.onRetainNonConfigurationInstance();
		// The active builder is recognised by reference, so anything but the search builder is
		// stored as check-in.
		holder.requestBuilderType = getAdapter().getRequestBuilder() == searchPlacesRequestBuilder ? RB_SEARCH : RB_CHECKIN;
		holder.userAddressStr = userAddress.getText();
		holder.searchQuery = searchQuery;
		return holder;
	}
	
	@Override
	public Map<String, String> getEventParameters() {
		// Stats for this screen carry no extra parameters.
		return null;
	}
	
	@Override
	protected Fetcher.FetcherRequestCallback<PlaceData> createCallback() {
		return new Fetcher.FetcherRequestCallback<PlaceData>() {
			
			@Override
			protected void onResponse(final GroupedItemsList<PlaceData> model) {
				
				// Every response restarts the reload countdown.
				postMessage(false);
				
				// the response may carry the user's address, shown above the list
				postToGUI(new Runnable() {
					
					@Override
					public void run() {
						// Only ExtendedList responses carry the address; other models leave the
						// current text and visibility untouched.
						if (model instanceof ExtendedList) {
							String address = (String) ((ExtendedList<?>)model).getMessage();
							if (!TextUtils.isEmpty(address)) {
								userAddress.setVisibility(View.VISIBLE);
								userAddress.setText(address);
							} else { 
								userAddress.setVisibility(View.GONE);
							}
						}
					}
				});
				
				// The base handling runs after the timer and the address update are queued.
				super.onResponse(model);
			}
			
		};
	}
	
	@Override
	public boolean hasMoreElements() {
		return getAdapter().moreElementsAvailable();
	}
}
