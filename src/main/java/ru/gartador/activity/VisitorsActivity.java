/*
 * Shows the list of people linked to a place, loaded through a VisitorsRequestBuilder whose place
 * id comes from the launching intent. Rows are drawn by the visitor renderer, placeholder rows
 * come from the person fiction provider, and tapping a real row opens that person's profile tab. A
 * text footer shows a message that arrives with the loaded list: VisitorsCallback adds the footer
 * when the message has text and removes it otherwise. Across configuration changes, the loaded
 * elements and the footer text travel together in a NonConfigurationHolder.
 */
package ru.gartador.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.data.ExtendedList;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PersonData;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.VisitorsRequestBuilder;
import ru.gartador.utils.FictionProviders;
import ru.gartador.utils.Renderers;
import ru.gartador.widget.FetchableListView;
import ru.gartador.widget.ModelListAdapter;
import ru.gartador.widget.OneTimeLoadAdapter;
import ru.gartador.widget.RequestBuilderAdapter;

public class VisitorsActivity extends OneTimeLoadListActivity<PersonData> implements AdapterView.OnItemClickListener {

	public static final String EXTRA_ID = "place_id";
	private VisitorsRequestBuilder requestBuilder;

	/**
	 * Carries the superclass's retained elements together with the footer text.
	 * onRetainNonConfigurationInstance fills it, and onCreate and
	 * resolveElementsFromNonConfigurationInstance read it back.
	 */
	public static class NonConfigurationHolder {
		RequestBuilderListActivity.ElementsHolder<PersonData> elements;
		String footerMessage;
	}

	private TextView footerView;

	@Override
	protected ModelListAdapter.ElementRenderer<PersonData> createRenderer() {
		return Renderers.VISITOR_DATA_RENDERER;
	}

	@Override
	protected GroupedItemsList.FictionElementProvider getFictionElementProvider() {
		return FictionProviders.PERSON_FICTION_PROVIDER;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Object o = getLastNonConfigurationInstance();
		if (o != null) {
			// footerView has to be inflated by setupLayout before this point, or restoring the
			// text fails.
			footerView.setText(((NonConfigurationHolder) o).footerMessage);
		}
		requestBuilder = new VisitorsRequestBuilder(this, getApiMethodsSupport());

		// A missing place_id extra yields 0, the Bundle default for getLong.
		requestBuilder.setPlaceId(getIntent().getExtras().getLong(EXTRA_ID));

		setRequestBuilder(requestBuilder);
		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void setupLayout(Bundle savedInstanceState) {
		setContentView(R.layout.list_with_action_bar);
		// Inflated without a parent so it can be attached as a list footer; onItemClick compares
		// against this same instance to ignore taps on it.
		footerView = (TextView) getLayoutInflater().inflate(R.layout.row_person_simple, null);
		findListView().showFooter(footerView);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Object o = adapterView.getItemAtPosition(position);
		if(o instanceof GroupedItemsList.FictionElement || view==footerView){
			// placeholder rows and the footer open nothing
		} else {
			// The adapter row id is passed on as the person id for the profile screen.
			startActivity(Gartador.profileTabIntent(this, id));
		}
	}

	@Override
	protected boolean canBeIndexed() {
		return false;
	}

	@Override
	protected boolean canBeReloaded() {
		return true;
	}

	@Override
	protected RequestBuilderAdapter.RBAdapterCallback<PersonData, RequestBuilder, OneTimeLoadAdapter<PersonData>> createCallback() {
		return new VisitorsCallback();
	}

	@Override
	protected RequestBuilderListActivity.ElementsHolder<PersonData> resolveElementsFromNonConfigurationInstance(Object o) {
		return ((NonConfigurationHolder) o).elements;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		NonConfigurationHolder holder = new NonConfigurationHolder();
		// Unchecked cast: the superclass's retained object is assumed to be an ElementsHolder.
		holder.elements=(RequestBuilderListActivity.ElementsHolder<PersonData>) super.onRetainNonConfigurationInstance();
		holder.footerMessage = footerView.getText().toString();

		return holder;
	}

	/**
	 * Static, so it keeps no reference to the activity; it reaches the activity through the list
	 * view's context instead.
	 */
	static class VisitorsCallback extends
			RequestBuilderAdapter.RBAdapterCallback<PersonData, RequestBuilder, OneTimeLoadAdapter<PersonData>> {

		@Override
		protected void processSuccess(final int token, final Operation operation, final String message, final Uri data,
				final GroupedItemsList list) {
			postToGUI(new Runnable() {

				@Override
				public void run() {
					VisitorsActivity activity = (VisitorsActivity) getListView().getContext();

					ListView dummyListView = ((FetchableListView) getListView()).getCoreListView();

					ExtendedList<PersonData> list1 = (ExtendedList<PersonData>) list;
					boolean visible=false;
					// A null message, or one whose text is empty, counts as no message and hides
					// the footer.
					if(list1.getMessage()!=null && !TextUtils.isEmpty(list1.getMessage().toString())){
						visible = true;
					}
					if (visible) {
						// The footer is added only when the core list has no footer at all, so
						// repeated successful loads don't stack copies of it.
						if (dummyListView.getFooterViewsCount() == 0) {
							dummyListView.addFooterView(activity.footerView);
						}
						activity.footerView.setText(list1.getMessage().toString());
					} else {
						dummyListView.removeFooterView(activity.footerView);
					}
				}
			});
			super.processSuccess(token, operation, message, data, list);
		}
	}
}
