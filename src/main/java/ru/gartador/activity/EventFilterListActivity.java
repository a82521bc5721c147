/*
 * Base class for filter screens that list models with a checked state under a select-all toggle
 * header, and send the user's choices back in one update request. A subclass maps its model's own
 * flag onto "checked" through isModelChecked and setModelChecked. It also supplies the update
 * builder and says how each model goes into it. selectionCount tracks how many loaded models are
 * checked: it is recomputed when a load succeeds, adjusted on each click, and kept across
 * configuration changes together with the parent class's retained list. A parent activity
 * implementing ChildActivityChangeListener is told of every user change, and it calls updateFilter
 * when the user saves.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;

import ru.gartador.R;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.UniqueObject;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.widget.FetchableAbsListView;
import ru.gartador.widget.OneTimeLoadAdapter;
import ru.gartador.widget.RequestBuilderAdapter;

abstract class EventFilterListActivity<MT extends UniqueObject, URBT extends RequestBuilder>
		extends
			OneTimeLoadListActivity<MT>
		implements
			AdapterView.OnItemClickListener {

	/**
	 * Object retained across a configuration change: the list data kept by the parent class plus
	 * the checked count, so the toggle can be redrawn without recounting.
	 */
	static final class NonConfigurationHolder<MT extends UniqueObject> {
		RequestBuilderListActivity.ElementsHolder<MT> elements;
		int selectionCount;
	}
	protected abstract boolean isModelChecked(MT model);
	protected abstract void setModelChecked(MT model, boolean value);
	protected abstract void addToRequestBuilder(URBT requestBuilder, MT model);
	protected abstract URBT createUpdateRequestBuilder();
	protected abstract int getSelectAllTitle();

	/**
	 * Created once in onCreate and reused by every updateFilter call, which clears it before
	 * refilling it.
	 */
	private URBT updateRequestBuilder;
	/**
	 * Number of loaded models that are checked; the select-all toggle shows checked exactly when
	 * this equals the adapter's item count.
	 */
	private int selectionCount;
	private ToggleButton selectAll;
	/**
	 * Held weakly so this child does not keep its parent activity reachable.
	 */
	private WeakReference<ChildActivityChangeListener> listener;

	class RequestCallback extends RequestBuilderAdapter.RBAdapterCallback<MT, RequestBuilder, OneTimeLoadAdapter<MT>> {

		@Override
		protected void processSuccess(final int token, final Operation operation, final String rootTag,
				final Uri uri, final GroupedItemsList result) {
			// After the base handling, the checked models in the fresh result are recounted; a
			// null or empty result gives zero. The toggle refresh is posted to the UI thread
			// because it changes a view.
			super.processSuccess(token, operation, rootTag, uri, result);
			int count = 0;
			if (result != null && !result.isEmpty()) {
				for (MT m : (GroupedItemsList<MT>) result) {
					if (isModelChecked(m)) {
						++count;
					}
				}
			}
			selectionCount = count;
			runOnUiThread(new Runnable() {

				public void run() {
					invalidateSelectAllCheckbox();
				}
			});
		}
	};

	@Override
	protected RequestBuilderAdapter.RBAdapterCallback<MT, RequestBuilder, OneTimeLoadAdapter<MT>> createCallback() {
		return new RequestCallback();
	}

	void invalidateSelectAllCheckbox() {
		// Example: with 5 items and 5 checked, the toggle turns on; unchecking one gives 4 of 5
		// and turns it off.
		selectAll.setChecked(selectionCount == getAdapter().getCount());
	}

	protected final void selectAll() {
		// Flips the toggle and applies the new value to every loaded item, setting the count to
		// all or none in one step instead of counting item by item.
		final boolean value = !selectAll.isChecked();
		selectAll.setChecked(value);
		final RequestBuilderAdapter<MT, ?> adapter = getAdapter();
		int i = adapter.getCount();
		selectionCount = value ? i : 0;
		while (i-- > 0) {
			setModelChecked(adapter.getItem(i), value);
		}
		adapter.notifyDataSetChanged();
	}

	private void notifyParent() {
		if (listener != null) {
			final ChildActivityChangeListener l = listener.get();
			if (l != null) {
				l.onChildActivityChanges();
			}
		}
	}

	@Override
	protected final RequestBuilderListActivity.ElementsHolder<MT> resolveElementsFromNonConfigurationInstance(Object data) {
		// Unwraps the holder built in onRetainNonConfigurationInstance, so the two methods must
		// agree on its shape.
		return ((NonConfigurationHolder<MT>) data).elements;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		final NonConfigurationHolder<MT> holder = new NonConfigurationHolder<MT>();
		holder.elements = (RequestBuilderListActivity.ElementsHolder<MT>) super.onRetainNonConfigurationInstance();
		holder.selectionCount = selectionCount;
		return holder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateRequestBuilder = createUpdateRequestBuilder();
		final Object data = getLastNonConfigurationInstance();
		if (data != null) {
			// Restores the count saved before the configuration change and redraws the toggle from
			// it.
			selectionCount = ((NonConfigurationHolder<MT>) data).selectionCount;
			invalidateSelectAllCheckbox();
		}
		final Activity parent = getParent();
		if (parent != null && parent instanceof ChildActivityChangeListener) {
			listener = new WeakReference<ChildActivityChangeListener>((ChildActivityChangeListener) parent);
		}

	}

	protected void setSelectAllText(final int messageId) {
		String message = getString(messageId);
		selectAll.setTextOn(message);
		selectAll.setTextOff(message);
	}

	@Override
	protected void setupLayout(final Bundle savedInstanceState) {
		super.setupLayout(savedInstanceState);
		final FetchableAbsListView listView = findListView();
		final ListView list = (ListView) listView.getCoreView();
		// Inflated against the list without attaching and then added as a list header, so its taps
		// arrive through onItemClick below with the toggle as the clicked view.
		selectAll = (ToggleButton) LayoutInflater.from(this).inflate(R.layout.event_types_select_all, list, false);
		list.addHeaderView(selectAll);
		list.setOnItemClickListener(this);
		list.setFastScrollEnabled(canBeIndexed());
		String message = getString(getSelectAllTitle());
		selectAll.setTextOn(message);
		selectAll.setTextOff(message);
	}

	protected void onItemClick(MT model) {
		// The new value is read from the model's current state, so it must be computed before
		// setModelChecked changes that state.
		final boolean value = !isModelChecked(model);
		if (value) {
			++selectionCount;
		} else {
			--selectionCount;
		}
		invalidateSelectAllCheckbox();
		setModelChecked(model, value);
		final RequestBuilderAdapter<MT, ?> adapter = getAdapter();
		adapter.notifyDataSetChanged();
		notifyParent();
	}

	public final void onItemClick(AdapterView<?> l, final View v, int position, long id) {
		// The header toggle arrives here like an ordinary row; any other row's item is cast to the
		// model type.
		if (v == selectAll) {
			selectAll();
			notifyParent();
		} else {
			final MT model = (MT) l.getItemAtPosition(position);
			onItemClick(model);
		}
	}

	public boolean updateFilter() {
		final RequestBuilderAdapter<MT, ?> adapter = getAdapter();
		// Returns false without sending anything when no items are loaded, so the parent counts
		// only requests it must wait for.
		int i = adapter.getCount();
		if (i == 0) {
			return false;
		}
		final URBT servieOfflineRequestBuilder = updateRequestBuilder;
		servieOfflineRequestBuilder.clear();
		// Every loaded item, checked or not, is added, walking from the last position to the
		// first.
		while (i-- > 0) {
			final MT model = adapter.getItem(i);
			addToRequestBuilder(servieOfflineRequestBuilder, model);
		}
		servieOfflineRequestBuilder.execute();
		return true;
	}

}
