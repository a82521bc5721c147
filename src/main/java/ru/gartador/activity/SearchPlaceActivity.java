/*
 * Searches places by text, an optional place type from the intent, a coupon toggle and an
 * all/friends radio group, and shows the results as a paged list. Each parameter change goes
 * through resetParams, which rebuilds the SearchPlacesRequestBuilder from the current UI state,
 * logs an analytics event and passes the builder to setRequestBuilder. Query and radio changes
 * first wrap the current adapter in a new Fetcher. The callback reads an address line and a coupon
 * button flag from ExtendedList responses on the GUI thread. Across rotation,
 * NonConfigurationHolder wraps the base ElementsHolder.
 */
package ru.gartador.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.data.ExtendedList;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PlaceData;
import ru.gartador.request.builder.SearchPlacesRequestBuilder;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.SearchSupport;
import ru.gartador.widget.Fetcher;

public class SearchPlaceActivity extends PlacesFetchingListActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SearchSupport.OnSearchListener, HasMoreElementsInterface, RadioGroup.OnCheckedChangeListener {

    /**
     * Retained across configuration changes: the base list state plus the address line and coupon
     * button visibility and checked state and the search text, which the base holder does not
     * carry.
     */
    static class NonConfigurationHolder {

        ElementsHolder<PlaceData> elements;
        CharSequence userAddressStr;
        boolean showCouponsBtn;
        boolean withCoupon;
        String query;
    }

    private final static String TAG = "SearchPlaceActivity";

    public static final String
            EXTRA_TYPE = "place_type",
            EXTRA_DISCOUNT = "discount",
            EXTRA_REQ = "rq_str",
            EXTRA_CATEGORY_NAME = "category_name";
    private SearchSupport searchSupport = null;
    private SearchPlacesRequestBuilder rqBuilder;

    private ToggleButton withCouponBtn;

    /**
     * Stays 0 when the intent has no EXTRA_TYPE; resetParams only uses it when that extra is
     * present.
     */
    private int placeType = 0;
    private TextView userAddress;
    private RadioGroup friendsOnlyGroup;

    @Override
    protected void setupLayout(Bundle savedInstanceState) {
        // Runs from the base onCreate, before this class's onCreate body, and needs intent extras.
        // The coupon button starts hidden and becomes visible only when a response flags it or
        // retained state says so.
        final boolean discount = getIntent().getExtras().getBoolean(EXTRA_DISCOUNT);

        setContentView(R.layout.place_search);
        userAddress = (TextView) findViewById(R.id.user_address);
        AbsListView list = findListView().getCoreView();
        withCouponBtn = (ToggleButton) findViewById(R.id.checkbox_coupons);
        withCouponBtn.setOnClickListener(this);
        withCouponBtn.setChecked(discount);
        withCouponBtn.setVisibility(View.GONE);

        friendsOnlyGroup = (RadioGroup) findViewById(R.id.places_radiogroup);
        friendsOnlyGroup.setOnCheckedChangeListener(this);

        list.setOnItemClickListener(this);

        final String query = getIntent().getExtras().getString(EXTRA_REQ);
        // The search box is prefilled with the EXTRA_REQ string from the intent.
        searchSupport = initSearchSupport(this, this).setWrapStars(false).setHint(R.string.find_place).setText(query);
    }

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);

        // Created after super.onCreate, because getApiMethodsSupport and the views are only ready
        // then.
        rqBuilder = new SearchPlacesRequestBuilder(this, getApiMethodsSupport());

        placeType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        final Object data = getLastNonConfigurationInstance();
        // Toggle and query are restored before resetParams so the rebuilt builder uses them. The
        // base class has already restored items and cleared its restart flag, so this
        // setRequestBuilder keeps them.
        if (data != null) {
            withCouponBtn.setChecked(((NonConfigurationHolder) data).withCoupon);
            searchSupport.setText(((NonConfigurationHolder) data).query);
        }
        resetParams();

        if (data != null) {
            final CharSequence userAddressStr = ((NonConfigurationHolder) data).userAddressStr;

            if (!TextUtils.isEmpty(userAddressStr)) {
                userAddress.setText(userAddressStr);
                userAddress.setVisibility(View.VISIBLE);
            } else {
                userAddress.setVisibility(View.GONE);
            }
            withCouponBtn.setVisibility(((NonConfigurationHolder) data).showCouponsBtn ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchSupport = null;
        userAddress = null;
    }

    protected boolean isMapAlternativeIcons() {
        // Alternative map icons are used only when a place type came from the intent and it is not
        // negative.
        return getIntent().hasExtra(EXTRA_TYPE) && placeType >= 0;
    }

    @Override
    public void onSearchQuery(String query, Object cookie) {
        // A null query is rejected only without a place type; with a type, the search runs, and
        // resetParams skips setQuery for empty text.
        if (query == null && !getIntent().hasExtra(EXTRA_TYPE)) {
            GUIUtils.showToast(this, R.string.too_short_query);
        } else {
            searchSupport.clearFocus();
            // Wrapping the current adapter in a new Fetcher and passing it to setAdapter rebinds
            // the callback and list before the builder is replaced.
            setAdapter(new Fetcher<PlaceData>(getAdapter()));
            resetParams();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        startActivity(Gartador.placeProfileTabIntent(this, id));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A coupon toggle click reuses the current adapter, unlike query and radio changes.
            case R.id.checkbox_coupons:
                resetParams();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
            case R.id.places_radiogroup:
                setAdapter(new Fetcher<PlaceData>(getAdapter()));
                resetParams();
                break;
        }
    }

    @Override
    public void onItemsLoaded(boolean empty) {
        super.onItemsLoaded(empty);
        withCouponBtn.setEnabled(true);
    }


    /**
     * Rebuilds the whole builder from scratch each time. Example: type extra 5, toggle checked,
     * text "pizza" and the friends radio selected give a builder with type 5, coupon true, query
     * "pizza" and friends only. The event params are then withCoupon=true, query=pizza,
     * type="friends only", plus categoryName when the intent has one.
     */
    private void resetParams() {
        if (DEBUG) Log.i(TAG, "resetParams");
        rqBuilder.clear();
        final HashMap<String, String> params = new HashMap<String, String>();

        if (getIntent().hasExtra(EXTRA_TYPE))
            rqBuilder.setPlaceType(placeType);

        final Boolean withCoupon = withCouponBtn.isChecked();
        rqBuilder.setWithCoupon(withCoupon);
        params.put("withCoupon", withCoupon.toString());

        final String q = searchSupport.getText();
        if (!TextUtils.isEmpty(q)) {
            rqBuilder.setQuery(q);
            params.put("query", q);
        }

        final Boolean friendsOnly = (friendsOnlyGroup.getCheckedRadioButtonId() == R.id.places_friends);
        if (friendsOnly)
            rqBuilder.setFriendsPlacesOnly();

        params.put("type", friendsOnly ? "friends only" : "all");

        final String categoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        if (!TextUtils.isEmpty(categoryName))
            params.put("categoryName", categoryName);

        FlurryHelper.onEvent("A:FindPlaceByCategory", params);

        // Disabled only when a restart began; onItemsLoaded enables it again.
        if (setRequestBuilder(rqBuilder))
            withCouponBtn.setEnabled(false);

        getAdapter().notifyDataSetInvalidated();
    }


    @Override
    protected ElementsHolder<PlaceData> resolveElementsFromNonConfigurationInstance(Object data) {
        return ((NonConfigurationHolder) data).elements;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        final NonConfigurationHolder result = new NonConfigurationHolder();
        // The base holder is nested inside this one, and
        // resolveElementsFromNonConfigurationInstance unwraps it on recreation.
        result.elements = (ElementsHolder<PlaceData>) super.onRetainNonConfigurationInstance();
        result.userAddressStr = userAddress.getText();
        result.showCouponsBtn = withCouponBtn.getVisibility() == View.VISIBLE;
        result.withCoupon = withCouponBtn.isChecked();
        result.query = searchSupport.getText();
        return result;
    }

    @Override
    protected Fetcher.FetcherRequestCallback<PlaceData> createCallback() {
        return new Fetcher.FetcherRequestCallback<PlaceData>() {
            @Override
            protected void onResponse(final GroupedItemsList model) {
                // View changes are posted to the GUI thread, while super.onResponse runs at once
                // without waiting for them. The coupon button is only ever made visible here,
                // never hidden.
                postToGUI(new Runnable() {
                    @Override
                    public void run() {
                        if (model instanceof ExtendedList) {
                            String address = (String) ((ExtendedList) model).getMessage();
                            if (!TextUtils.isEmpty(address)) {
                                userAddress.setVisibility(View.VISIBLE);
                                userAddress.setText(address);
                            } else {
                                userAddress.setVisibility(View.GONE);
                            }
                            if (((ExtendedList) model).getShowCouponBtn() == 1) {
                                withCouponBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                super.onResponse(model);
            }
        };
    }

    @Override
    public boolean hasMoreElements() {
        // Reports whether the adapter can fetch more pages.
        return getAdapter().moreElementsAvailable();
    }
}
