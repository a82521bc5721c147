/*
 * Hosts two tabs of EventsActivity, one for friends' events and one for events around, and picks
 * the starting tab from the EXTRA_TAB extra. A filter button in the action bar opens the filter
 * screen; when it returns RESULT_OK, every child EventsActivity is reloaded so both tabs reflect
 * the new filter. The paging query hasMoreElements is answered by the adapter of the tab currently
 * shown.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.utils.DashboardStartActivity;

public class EventsTabActivity extends BaseTabActivity implements View.OnClickListener, DashboardStartActivity,
		HasMoreElementsInterface {
	/**
	 * Resolvers for calling
	 */
	public static final String EXTRA_TAB = "event_tab_resolver";
	private static final int REQUEST_FILTER = 100;

	@Override
	protected void initGuiSupport() {
		super.initGuiSupport();
		getActionBarSupport().addFilterButton(this);
	}

	@Override
	public int getTabIndexByToken(int token) {
		// Maps token 1 to the first tab and token 2 to the second; any other token, including 0,
		// falls back to the first tab.
		switch (token) {
		case 1:
			return 0;
		case 2:
			return 1;
		default:
			return 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabs_with_notifications_bar);

		Intent intent;
		intent = new Intent().setClass(this, EventsActivity.class);
		intent.putExtra("friends", "friends");
		addTab(R.string.tab_events_friends, "friends", intent);

		intent = new Intent().setClass(this, EventsActivity.class);
		intent.putExtra("around", "around");
		addTab(R.string.tab_events_around, "around", intent);

		if ("friends".equals(getIntent().getStringExtra(EXTRA_TAB)))
			getTabHost().setCurrentTab(0);
		else if ("around".equals(getIntent().getStringExtra(EXTRA_TAB))) {
			getTabHost().setCurrentTab(1);
		}

		// without friends the "around" tab is shown on first start
		if (getGartador().getAuthManager().getFriendsCount() <= 0 && savedInstanceState == null) {
			getTabHost().setCurrentTab(1);
		}
	}

	@Override
	public void onClick(View v) {
		startActivityForResult(Gartador.eventFilterIntent(this), REQUEST_FILTER);
	}

	private void reload() {
		for (Activity activity : getChildActivities()) {
			if (activity instanceof EventsActivity) {
				((EventsActivity) activity).reload();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FILTER:
			// we need to refresh tabs here
			if (resultCode == Activity.RESULT_OK)
				reload();
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	// HasMoreElements

	@Override
	public boolean hasMoreElements() {
		Activity curAct = getCurrentActivity();
		// Any other current activity, including none, reports true.
		return curAct instanceof EventsActivity ? ((EventsActivity) curAct).getAdapter().moreElementsAvailable()
				: true;
	}
}
