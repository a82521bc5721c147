/*
 * Lists place types, optionally limited to ones with coupons by a toggle, and opens place search
 * for a chosen type or a typed query. onCreate builds a PlacesTypesRequestBuilder whose coupon
 * flag comes from the intent on first start or from saved state after that. It passes the builder
 * to setRequestBuilder and disables the toggle while a restarted load runs; onItemsLoaded enables
 * it again. Toggle clicks rebuild the builder and log an analytics event. Searches and item clicks
 * pass the toggle state to Gartador.searchPlaceIntent.
 */
package ru.gartador.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.data.PlaceType;
import ru.gartador.request.builder.PlacesTypesRequestBuilder;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.Renderers;
import ru.gartador.utils.SearchSupport;
import ru.gartador.widget.ModelListAdapter;

public class SearchActivity extends OneTimeLoadListActivity<PlaceType> implements View.OnClickListener, AdapterView.OnItemClickListener, SearchSupport.OnSearchListener, CollectStatsActivity {

	public static final String EXTRA_DISCOUNT = "discount";
	private ToggleButton discountButton;

	private PlacesTypesRequestBuilder placeRequestBuilder;

	/**
	 * Makes the base reload wait for a forced location fix before it requests place types.
	 */
	@Override
	protected boolean isUsingLocation() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// discountButton is already set because the base onCreate called setupLayout. On first
		// start the intent must carry extras, or getExtras returns null and this throws.
		placeRequestBuilder = new PlacesTypesRequestBuilder(this, getApiMethodsSupport());
		if (savedInstanceState == null) {
			placeRequestBuilder.withCoupon(getIntent().getExtras().getBoolean(EXTRA_DISCOUNT));
			discountButton.setChecked(getIntent().getExtras().getBoolean(EXTRA_DISCOUNT));
		} else {
			placeRequestBuilder.withCoupon(savedInstanceState.getBoolean(EXTRA_DISCOUNT));
			discountButton.setChecked(savedInstanceState.getBoolean(EXTRA_DISCOUNT));
		}

		// The toggle is disabled only when a load really restarted; after a restore of retained
		// items no load runs, so it stays enabled.
		if (setRequestBuilder(placeRequestBuilder))
			discountButton.setEnabled(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(EXTRA_DISCOUNT, discountButton.isChecked());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.place_types_with_coupons:
				// The builder is cleared, then given the new coupon flag. The toggle stays
				// disabled until onItemsLoaded so clicks can't stack requests.
				placeRequestBuilder.clear();
				placeRequestBuilder.withCoupon(discountButton.isChecked());
				discountButton.setEnabled(false);
				setRequestBuilder(placeRequestBuilder);

				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "search");
				params.put("withCoupon", Boolean.valueOf(discountButton.isChecked()).toString());
				FlurryHelper.onEvent("M:Places", params);
				break;
		}
	}

	@Override
	public void onItemsLoaded(boolean empty) {
		super.onItemsLoaded(empty);
		discountButton.setEnabled(true);
	}

	@Override
	protected boolean canBeIndexed() {
		return false;
	}


	@Override
	protected ModelListAdapter.ElementRenderer<PlaceType> createRenderer() {
		return Renderers.PLACE_TYPE_RENDERER;
	}

	@Override
	protected void setupLayout(Bundle savedInstanceState) {
		// A different layout is used when the activity has a parent; both must contain the list
		// and the place_types_with_coupons toggle.
		if (getParent() != null)
			setContentView(R.layout.search);
		else
			setContentView(R.layout.search_coupons);

		final ListView list = (ListView) findListView().getCoreView();
		discountButton = (ToggleButton) findViewById(R.id.place_types_with_coupons);

		list.setOnItemClickListener(this);
		discountButton.setOnClickListener(this);
		list.setFastScrollEnabled(canBeIndexed());

		// Search queries come back through onSearchQuery, since this activity is passed as the
		// listener.
		initSearchSupport(this, this).setWrapStars(false).setHint(R.string.find_place);
	}

	@Override
	public void onSearchQuery(String query, Object cookie) {
		// A null query is treated as too short; otherwise the search box is emptied after the
		// place search starts.
		if (query == null) {
			GUIUtils.showToast(this, R.string.too_short_query);
		} else {
			startActivity(Gartador.searchPlaceIntent(this, query, null, discountButton.isChecked(), null));
			getSearchSupport().setText("");
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is passed as the place type, with the row's group title as the category name.
		final PlaceType item = (PlaceType) parent.getItemAtPosition(position);
		final String categoryName = item.getGroupTitle();
		startActivity(Gartador.searchPlaceIntent(this, null, id, discountButton.isChecked(), categoryName));
	}

	/**
	 * Unlike the base class, the refresh menu is always shown here, without checking
	 * canBeReloaded.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				reload();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public Map<String, String> getEventParameters() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("type", "search");
		params.put("withCoupon", Boolean.valueOf(getIntent().getExtras().getBoolean(EXTRA_DISCOUNT)).toString());
		return params;
	}
}
