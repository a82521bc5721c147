/*
 * Tab host that holds the event-types and event-people filter screens, with a save button in the
 * action bar. The button starts disabled and is enabled once a child reports a change; that state
 * is kept across recreation. Pressing save shows a progress dialog, asks each filter child to send
 * its update, and counts how many requests went out. The callback decrements that count on each
 * successful update and closes the screen with RESULT_OK when it falls below one.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.utils.ActionBarSupport;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.GUIUtils;
import ru.gartador.widget.ProgressDialog;

public class EventsFilterTabActivity extends BaseTabActivity
		implements
			ChildActivityChangeListener,
			View.OnClickListener,
			CollectStatsActivity {

	private static final String KEY_SAVE_BUTTON = "save_button";
	private boolean saveButtonEnabled = false;
	/**
	 * Number of update requests still awaited; reset to zero on each save press.
	 */
	private volatile int counter = 0;
	private ProgressDialog pd;

	@Override
	protected ApiMethodsSupport<?> createApiMethodsSupport() {
		return new ApiMethodsSupport.NoModelApiMethodsSupport(this, new ApiMethodsSupport.NoModelApiMethodsSupport.RequestCallback() {

			@Override
			protected boolean filterOperation(final int token, final Operation operation) {
				// Only the two filter-update operations reach the handlers below.
				return operation == Operation.UPDATE_EVENT_PEOPLE
						|| operation == Operation.UPDATE_EVENT_TYPES;
			}

			@Override
			protected void onError(final Operation operation) {
				super.onError(operation);
				// An error only dismisses the progress dialog; the screen stays open.
				hideProgress();
			}

			@Override
			protected void processSuccess(final Operation operation, final String rootTag,
					final Uri uri) {
				// Example: both tabs send a request, so counter is 2; the first success leaves 1
				// and the second leaves 0, which finishes the screen.
				if (--counter < 1) {
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_with_notifications_bar);
		saveButtonEnabled = savedInstanceState != null ? savedInstanceState.getBoolean(
				KEY_SAVE_BUTTON, false) : false;
		final ActionBarSupport actionBar = getActionBarSupport();
		actionBar.addSaveButton(this, saveButtonEnabled);
		addTab(R.string.tab_events_filter_types, "types", Gartador.eventTypesIntent(this));
		addTab(R.string.tab_events_filter_people, "people", Gartador.eventPeopleIntent(this));
	}

	@Override
	protected void onDestroy() {
		hideProgress();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_SAVE_BUTTON, saveButtonEnabled);
	}

	public void onChildActivityChanges() {
		// Enables the save button on the first reported change only; later calls do nothing.
		if (!saveButtonEnabled) {
			getActionBarSupport().setSaveButtonEnable(true);
			saveButtonEnabled = true;
		}
	}

	void hideProgress() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	public void onClick(View v) {
		counter = 0;
		pd = GUIUtils.showProgressDialog(this, false);
		for (Activity a : getChildActivities()) {
			// Children that are not filter lists are skipped.
			if (a instanceof EventFilterListActivity) {
				EventFilterListActivity<?, ?> l = (EventFilterListActivity<?, ?>) a;
				// If no child has loaded items, no request is sent and the screen closes right
				// after the loop.
				if (l.updateFilter()) {
					++counter;
				}
			}
		}
		if (counter < 1) {
			hideProgress();
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public Map<String, String> getEventParameters() {
		// This screen reports no statistics parameters.
		return null;
	}
}
