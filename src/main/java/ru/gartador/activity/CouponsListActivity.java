/*
 * Lists coupons in one of two modes read from the launching intent: actual coupons or the used
 * history. The mode chooses the request builder and the adapter's request token, which
 * CouponsTabActivity maps back to a tab. It also chooses the empty-list state and the "type" stats
 * parameter. In actual mode the list gets a footer button, and its empty state gets an action
 * button, both opening coupon search. Tapping a real coupon opens its profile for a result, and
 * the list is reloaded when that result reports the coupon as used.
 */
package ru.gartador.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import ru.gartador.Constants;
import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.data.CouponData;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.request.builder.CouponsListRequestBuilder;
import ru.gartador.request.builder.CouponsUsedListRequestBuilder;
import ru.gartador.request.builder.ListRequestBuilder;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FictionProviders;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.utils.renderers.CouponRenderer;
import ru.gartador.widget.FetchableAbsListView;
import ru.gartador.widget.Fetcher;
import ru.gartador.widget.ModelListAdapter;

public class CouponsListActivity extends MapObjectsFetchingListActivity<CouponData> implements AdapterView.OnItemClickListener, CollectStatsActivity {
	
	/**
	 * Intent int extra selecting the mode; when absent, onCreate falls back to MODE_ACTUAL.
	 */
	public static final String EXTRA_MODE = "mode";
	public static final int MODE_ACTUAL = 1;
	public static final int MODE_USED = 2;
	
	private static final int REQUEST_COUPON_PROFILE = 100;
	
	/**
	 * Set once in onCreate and read by the inner adapter, the request token, and the stats
	 * parameters.
	 */
	private int mode;
	
	/**
	 * Inner class, so getNothingFoundState sees the activity's current mode.
	 */
	class CouponAdapter extends Fetcher<CouponData> {
		
		public CouponAdapter(Context context, ModelListAdapter.ElementRenderer<CouponData> elementRenderer, int requestToken) {
			super(context, elementRenderer, requestToken);
		}
		
		public CouponAdapter(Context context, int initOffset, int pageSize, ModelListAdapter.ElementRenderer<CouponData> renderer, int requestToken) {
			super(context, initOffset, pageSize, renderer, requestToken);
		}

		// actual coupons get their own "nothing found" state, the history uses the generic one
		@Override
		protected int getNothingFoundState() {
			return mode == MODE_ACTUAL ? Constants.STATE_NOCOUPONS : Constants.STATE_NOTHING_FOUND;
		}
	}
	
	@Override
	protected CouponRenderer createRenderer() {
		return new CouponRenderer(R.layout.row_coupon, this);
	}

	@Override
	protected GroupedItemsList.FictionElementProvider getFictionElementProvider() {
		return FictionProviders.COUPON_FICTION_PROVIDER;
	}
	
	@Override
	protected void setupLayout(Bundle savedInstanceState) {
		super.setupLayout(savedInstanceState);
		FetchableAbsListView list = findListView();
		list.setOnItemClickListener(this);
		// The no-coupons state is the one CouponAdapter reports for an empty actual list, so this search button
		// appears only in that mode.
		list.getStateWindowHelper().registerAction(Constants.STATE_NOCOUPONS, new StateWindowHelper.TextButtonActionDefiner(this, R.string.find_coupons) {

			@Override
			public void onClick(View view) {
				startActivity(Gartador.searchIntent(CouponsListActivity.this, true));
			}
		});
	}

	@Override
	protected int getRequestToken() {
		return mode;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mode = getIntent().getIntExtra(EXTRA_MODE, MODE_ACTUAL);
		ListRequestBuilder rb;
		switch (mode) {
		case MODE_USED: {
			rb = new CouponsUsedListRequestBuilder(this, getApiMethodsSupport());
			break;
		}
		// Also covers any unknown mode value, which is treated as actual coupons and gets the
		// search footer.
		default: {
			rb = new CouponsListRequestBuilder(this, getApiMethodsSupport());
			getListView().initExtraFooter(R.layout.list_footer_button);
			
	        View container = getListView().getExtraFooter();
	        Button button = null;
    		// If the footer layout lacks the container or the button, the footer is left without
    		// text or a click action.
    		if (container != null) {
    			button = (Button) container.findViewById(R.id.footer_button);
    		}
    		if (button != null) {
    			button.setText(R.string.find_coupons);
    			button.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					startActivity(Gartador.searchIntent(CouponsListActivity.this, true));
    				}
    			});
    		}
			break;
		}
		}
		setRequestBuilder(rb);
	}
	
	@Override
	public void onItemClick(AdapterView<?> apaterView, View view, int position,
			long id) {
		CouponData coupon = (CouponData) getAdapter().getItem(position);
		// Placeholder rows supplied by the fiction provider have no profile, so taps on them are
		// ignored.
		if (!(coupon instanceof GroupedItemsList.FictionElement)) {
			startActivityForResult(coupon.profileIntent(this), REQUEST_COUPON_PROFILE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_COUPON_PROFILE: {
			// the coupon was used in its profile
			if (resultCode == 301) {
				reload();
			}
			break;
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case 2001: {
			// Request code 2001 replaces the adapter offset with the result's "offset" extra,
			// keeping the current offset when the extra is missing.
			getAdapter().setOffset(data.getIntExtra("offset", getAdapter().getOffset()));
			break;
		}
		default:
			super.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public Fetcher<CouponData> createAdapter(Context context, ModelListAdapter.ElementRenderer<CouponData> renderer) {
		return new CouponAdapter(context, renderer, getRequestToken());
	}
	
	@Override
	public Map<String, String> getEventParameters() {
		// An unrecognised mode leaves modeText null, so "type" is sent with a null value.
		String modeText = null;
		switch (mode) {
		case MODE_ACTUAL: {
			modeText = "active";
			break;
		}
		case MODE_USED: {
			modeText = "history";
			break;
		}
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", modeText);
		return params;
	}
}
