/*
 * Filter screen for choosing whose events are shown. A person counts as checked when their pingoff
 * flag is off, so checking someone clears the flag, and saving sends each person's id with that
 * flag. The list is alphabetically indexed from sections supplied by the pingoff list result. A
 * search panel header filters the adapter, switches the select-all label between show-all and
 * show-selected, and adds a nothing-found footer when no row matches.
 */
package ru.gartador.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PersonData;
import ru.gartador.data.PingoffList;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.PingoffListRequestBuilder;
import ru.gartador.request.builder.UpdateEventPeopleFilterRequestBuilder;
import ru.gartador.utils.FictionProviders;
import ru.gartador.utils.Renderers;
import ru.gartador.utils.SearchSupport;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.FetchableAbsListView;
import ru.gartador.widget.ModelListAdapter;
import ru.gartador.widget.OneTimeLoadAdapter;
import ru.gartador.widget.RequestBuilderAdapter;

public class EventPeopleListActivity extends EventFilterListActivity<PersonData, UpdateEventPeopleFilterRequestBuilder> implements SearchSupport.OnSearchListener, Filter.FilterListener {

	static final class PeopleListAdapter extends OneTimeLoadAdapter<PersonData> {
		public PeopleListAdapter(Context context, ModelListAdapter.ElementRenderer<PersonData> elementRenderer,
				boolean canBeIndexed, int token) {
			super(context, elementRenderer, canBeIndexed, token);
		}
		@Override
		protected int getNothingFoundState() {
			// This is also the state bound to the import-friends action in setupLayout, so an
			// empty result offers that action.
			return Constants.STATE_NOFRIENDS;
		}
	}

	final class PeopleListCallback extends RequestCallback {

		@Override
		protected void processSuccess(int token, Operation operation, String rootTag, Uri uri,
				GroupedItemsList result) {
			super.processSuccess(token, operation, rootTag, uri, result);
			// Runs after the base recount; the result is cast to PingoffList, so this callback
			// expects that list type.
			EventPeopleListActivity.this.getAdapter().setIndexSections(((PingoffList)result).getAlphabetSections());
		}

	}

	/**
	 * Row view reused as the nothing-found footer; created once in setupLayout and attached or
	 * removed by onFilterComplete.
	 */
	private TextView footerView;

	@Override
	protected int getSelectAllTitle() {
		return R.string.event_people_show_all;
	}

	@Override
	protected boolean canBeIndexed() {
		return true;
	}

	@Override
	protected ModelListAdapter.ElementRenderer<PersonData> createRenderer() {
		return Renderers.EVENT_PERSON_RENDERER;
	}

	@Override
	protected GroupedItemsList.FictionElementProvider getFictionElementProvider() {
		return FictionProviders.PERSON_FICTION_PROVIDER;
	}

	@Override
	protected RequestBuilderAdapter.RBAdapterCallback<PersonData, RequestBuilder, OneTimeLoadAdapter<PersonData>> createCallback() {
		return new PeopleListCallback();
	}

	@Override
	protected OneTimeLoadAdapter<PersonData> createAdapter(Context context,
			ModelListAdapter.ElementRenderer<PersonData> renderer) {
		return new PeopleListAdapter(context, renderer, canBeIndexed(), getRequestToken());
	}

	@Override
	protected void setModelChecked(PersonData model, boolean value) {
		// Inverted mapping: for example, checking a person sets pingoff to false.
		model.setPingoff(!value);
	}

	@Override
	protected boolean isModelChecked(PersonData model) {
		return !model.isPingoff();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestBuilder(new PingoffListRequestBuilder(this, getApiMethodsSupport()));
	}

	@Override
	protected UpdateEventPeopleFilterRequestBuilder createUpdateRequestBuilder() {
		return new UpdateEventPeopleFilterRequestBuilder(this, getApiMethodsSupport());
	}

	@Override
	protected void addToRequestBuilder(UpdateEventPeopleFilterRequestBuilder requestBuilder,
			PersonData model) {
		// Elements implementing FictionElement are skipped, so only real people's ids reach the
		// request.
		if (!(model instanceof GroupedItemsList.FictionElement)) {
			requestBuilder.addUserPingoffState(model.getId(), model.isPingoff());
		}
	}

	@Override
	protected void onItemClick(PersonData model) {
		// Fiction elements and null models are ignored and leave the checked count unchanged.
		if (!(model instanceof GroupedItemsList.FictionElement) && model != null) {
			super.onItemClick(model);
		}
	}

	@Override
	protected void setupLayout(Bundle savedInstanceState) {
		// The base setup adds the select-all header first, so the search panel becomes the second
		// header.
		super.setupLayout(savedInstanceState);
		final FetchableAbsListView fList = findListView();
		fList.getStateWindowHelper()
				.registerAction(Constants.STATE_NOFRIENDS,
						new StateWindowHelper.ImportFriendsActionDefiner(this));
		final ListView list = (ListView) fList.getCoreView();
		final View searchHeader = LayoutInflater.from(this).inflate(R.layout.search_panel_layout,
				list, false);
		// Added as non-selectable so a tap on the search panel is not handled as a row click.
		list.addHeaderView(searchHeader, null, false);
		initSearchSupport(searchHeader, this).setCheckLength(false).setHint(R.string.find);
		// Inflated with no parent because it is attached only when a filter finds nothing.
		footerView = (TextView) getLayoutInflater().inflate(R.layout.row_person_simple, null);
	}

	public void onSearchQuery(String query, Object cookie) {
		// A null or empty query leaves the whole list visible, so the toggle reads show-all; any
		// other query uses the show-selected text.
		setSelectAllText(query == null || query.length() == 0 ? R.string.event_people_show_all
				: R.string.event_people_show_selected);
		final RequestBuilderAdapter<PersonData, ?> adapter = getAdapter();
		// Filtering runs asynchronously, and onFilterComplete receives the number of matches.
		adapter.getFilter().filter(query, this);
	}

	public void onFilterComplete(int count) {
		final ListView listView = (ListView) getListView().getCoreView();
		if (count == 0) {
			// The check keeps the footer from being added twice when successive filters both find
			// nothing.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView);
			}
			footerView.setText(R.string.nothing_found);
		} else {
			listView.removeFooterView(footerView);
		}
	}
}
