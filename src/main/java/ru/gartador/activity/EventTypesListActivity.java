/*
 * Filter screen listing event types, where checked means the type is active. It loads the types
 * through its own request builder, and on save it sends every listed type's id with its active
 * flag. The list is not alphabetically indexed.
 */
package ru.gartador.activity;

import android.os.Bundle;

import ru.gartador.R;
import ru.gartador.data.EventType;
import ru.gartador.request.builder.EventTypesRequestBuilder;
import ru.gartador.request.builder.UpdateEventTypesFilterRequestBuilder;
import ru.gartador.utils.Renderers;
import ru.gartador.widget.ModelListAdapter;

public class EventTypesListActivity extends
		EventFilterListActivity<EventType, UpdateEventTypesFilterRequestBuilder> {

	@Override
	protected int getSelectAllTitle() {
		return R.string.event_types_show_all;
	}

	@Override
	protected boolean canBeIndexed() {
		return false;
	}

	@Override
	protected ModelListAdapter.ElementRenderer<EventType> createRenderer() {
		return Renderers.EVENT_TYPE_RENDERER;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestBuilder(new EventTypesRequestBuilder(this, getApiMethodsSupport()));
	}

	@Override
	protected void setModelChecked(EventType model, boolean value) {
		// Checked maps straight onto active, unlike the people screen's inverted pingoff flag.
		model.setActive(value);
	}

	@Override
	protected boolean isModelChecked(EventType model) {
		// Read by the base class both when recounting a loaded result and when a click flips a
		// row.
		return model.isActive();
	}

	@Override
	protected UpdateEventTypesFilterRequestBuilder createUpdateRequestBuilder() {
		return new UpdateEventTypesFilterRequestBuilder(this, getApiMethodsSupport());
	}

	@Override
	protected void addToRequestBuilder(UpdateEventTypesFilterRequestBuilder requestBuilder,
			EventType model) {
		requestBuilder.addEventTypeState(model.getId(), model.isActive());
	}
}
