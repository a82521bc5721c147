/*
 * Hosts the actual and used coupon lists as two tabs and picks the initial tab from a mode token
 * in the launching intent. It also answers whether more items can be loaded by asking the coupon
 * list shown in the current tab.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.os.Bundle;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.utils.DashboardStartActivity;

public class CouponsTabActivity extends BaseTabActivity implements DashboardStartActivity, HasMoreElementsInterface {
	
	public static final String EXTRA_SELECTION = "selection";
	
	@Override
	public int getTabIndexByToken(int token) {
		switch (token) {
		case CouponsListActivity.MODE_USED: {
			return 1;
		}
		default:
			return 0;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_with_notifications_bar);
		addTab(R.string.coupons_actual, "actual", Gartador.couponsActualListIntent(this));
		addTab(R.string.coupons_closed, "used", Gartador.couponsUsedListIntent(this));
		// The intent's selection is applied only on a fresh start, never on re-creation from saved
		// state.
		if (savedInstanceState == null) {
			getTabHost().setCurrentTab(getTabIndexByToken(getIntent().getIntExtra(EXTRA_SELECTION, 0)));
		}
    }

	@Override
	public boolean hasMoreElements() {
		Activity currentActivity = getCurrentActivity();
		if (currentActivity instanceof CouponsListActivity) {
			return ((CouponsListActivity) currentActivity).getAdapter().moreElementsAvailable();
		}
		// When the current tab is not a coupon list, more elements are assumed to exist.
		return true;
	}
}
