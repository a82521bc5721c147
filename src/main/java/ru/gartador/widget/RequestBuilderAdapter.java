package ru.gartador.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.gartador.Constants;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.AlphabetIndexer;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.IndexNameProvider;

/**
 * Adapter whose elements come from its request builder: each load executes the builder with the
 * adapter's token, and {@link RBAdapterCallback} puts the result into the list.
 * @param <T> model type
 * @param <RBT> request builder type
 */
public class RequestBuilderAdapter<T, RBT extends RequestBuilder> extends ModelListAdapter<T>
    implements FetchableListAdapter, Filterable, SectionIndexer {

  protected static final boolean DEBUG = Constants.DEBUG_GUI;

  /** Request builder. */
  protected RBT requestBuilder;
  /** Last state message. */
  protected String stateMessage;
  /** Last state shown, -1 for none. */
  protected int stateLevel = -1;

  private final boolean indexed;
  private final int token;

  /** List view that shows the states. */
  FetchableAbsListView listView;
  /** Whether a request is running. */
  volatile boolean busy;
  /** Whether the data were loaded. */
  boolean loaded;
  /** Replies still to come from requests that a newer reload replaced: they are not added. */
  private int replacedRequests;

  private AlphabetIndexer indexer;
  /** All elements while a filter is applied. */
  private GroupedItemsList<T> unfiltered;
  private Filter filter;

  public RequestBuilderAdapter(final Context context, final ModelListAdapter.ElementRenderer<T> renderer,
      final boolean indexed, final int token) {
    super(context, renderer);
    this.indexed = indexed;
    this.token = token;
  }

  public int getToken() {
    return token;
  }

  public RBT getRequestBuilder() {
    return requestBuilder;
  }

  public void setRequestBuilder(final RBT rb, final boolean notify) {
    requestBuilder = rb;
    if (notify) { notifyDataSetChanged(); }
  }

  public Operation getOperation() {
    return requestBuilder != null ? requestBuilder.getOperation() : null;
  }

  public void setList(final FetchableAbsListView listView) {
    this.listView = listView;
  }

  /** Returned when nothing is found: the state whose action the screen registers. */
  protected int getNothingFoundState() {
    return Constants.STATE_NOTHING_FOUND;
  }

  @Override
  public void loadMoreRecords() {
    if (requestBuilder == null) { return; }
    busy = true;
    requestBuilder.execute(token);
  }

  @Override
  public void clear() {
    list.clear();
    unfiltered = null;
    if (busy) { replacedRequests++; }
    busy = false;
    loaded = false;
    stateLevel = -1;
    stateMessage = null;
    notifyDataSetChanged();
  }

  @Override
  public boolean moreElementsAvailable() {
    return !loaded && requestBuilder != null;
  }

  @Override
  public boolean isBusy() {
    return busy;
  }

  @Override
  public int getStateLevel() {
    return stateLevel;
  }

  @Override
  public String getStateMessage() {
    return stateMessage;
  }

  @Override
  public void restoreState(final boolean moreElementsAvailable, final int stateLevel, final String stateMessage) {
    loaded = !moreElementsAvailable;
    this.stateLevel = stateLevel;
    this.stateMessage = stateMessage;
    if (stateLevel != -1 && listView != null) { listView.setupMessageView(stateLevel, stateMessage); }
  }

  /** The response of a running request will not come: the activity stops listening. */
  public void onStopActivity() {
    busy = false;
    replacedRequests = 0;
  }

  /** @return whether this reply belongs to a request that a newer reload replaced (the reply is then used up) */
  boolean isReplacedReply() {
    if (replacedRequests == 0) { return false; }
    replacedRequests--;
    return true;
  }

  public void destroy() {
    listView = null;
  }

  /** Puts loaded elements into the list. */
  void onElementsLoaded(final GroupedItemsList<T> elements) {
    busy = false;
    loaded = true;
    stateLevel = -1;
    stateMessage = null;
    unfiltered = null;
    list.addAll(elements);
    notifyDataSetChanged();
    if (listView != null) {
      listView.hideFooter();
      listView.getStateWindowHelper().showMain();
      listView.itemsLoaded(list.isEmpty());
    }
  }

  /** Shows a state: nothing found, connection or server error. */
  void onState(final int state, final String message) {
    busy = false;
    loaded = true;
    stateLevel = state;
    stateMessage = message;
    if (listView != null) {
      listView.hideFooter();
      listView.setupMessageView(state, message);
      listView.itemsLoaded(list.isEmpty());
    }
  }

  // ----------------------------------- index -----------------------------------

  /** @param sections alphabet sections of the loaded (sorted) elements */
  @SuppressWarnings("unchecked")
  public void setIndexSections(final Object[] sections) {
    if (!indexed) { return; }
    indexer = new AlphabetIndexer((List<? extends IndexNameProvider>) (List<?>) list, false);
    indexer.setSections(sections);
  }

  @Override
  public Object[] getSections() {
    return indexer != null ? indexer.getSections() : null;
  }

  @Override
  public int getPositionForSection(final int section) {
    return indexer != null ? indexer.getPositionForSection(section) : 0;
  }

  @Override
  public int getSectionForPosition(final int position) {
    return indexer != null ? indexer.getSectionForPosition(position) : 0;
  }

  @Override
  public void notifyDataSetChanged() {
    if (indexer != null) { indexer.itemsChanged(); }
    super.notifyDataSetChanged();
  }

  // ----------------------------------- filter -----------------------------------

  /** @return filter by the index name (or text) of the elements, the search's stars left out; group rows stay only without a query */
  @Override
  public Filter getFilter() {
    if (filter == null) {
      filter = new Filter() {
        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
          final GroupedItemsList<T> source = unfiltered;
          if (source == null) { return new FilterResults(); }
          final ArrayList<T> result = new ArrayList<T>();
          final String q = constraint == null ? "" : constraint.toString().replace("*", "").toLowerCase(Locale.getDefault());
          for (final T e : source) {
            if (q.length() == 0) {
              result.add(e);
            } else if (!(e instanceof GroupedItemsList.FictionElement)) {
              final String name = e instanceof IndexNameProvider ? ((IndexNameProvider) e).getIndexName() : String.valueOf(e);
              if (name != null && name.toLowerCase(Locale.getDefault()).contains(q)) { result.add(e); }
            }
          }
          final FilterResults r = new FilterResults();
          r.values = result;
          r.count = result.size();
          return r;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
          if (results.values == null) { return; }
          list.clear();
          list.addAll((ArrayList<T>) results.values);
          notifyDataSetChanged();
        }
      };
    }
    if (unfiltered == null) { unfiltered = copyElements(); }
    return filter;
  }

  /**
   * Request callback that fills the adapter: the adapter's operation with its token passes the
   * filter; results go to the list, errors and empty results to the list's state window.
   * @param <MT> model type
   * @param <RBT> request builder type
   * @param <AT> adapter type
   */
  public static class RBAdapterCallback<MT, RBT extends RequestBuilder, AT extends RequestBuilderAdapter<MT, RBT>>
      extends ApiMethodsSupport.RequestCallback<GroupedItemsList<MT>> {

    /** Main thread handler. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Adapter. */
    protected AT adapter;

    /** A new adapter without a list view takes over the list view of the previous one. */
    public void setAdapter(final AT adapter) {
      if (this.adapter != null && adapter.listView == null) { adapter.setList(this.adapter.listView); }
      this.adapter = adapter;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Class<GroupedItemsList<MT>> getModelClass() {
      return (Class) GroupedItemsList.class;
    }

    /** @return the list view of the adapter */
    protected FetchableAbsListView getListView() {
      return adapter != null ? adapter.listView : null;
    }

    /** Runs the action on the main thread, after the current result. */
    protected void postToGUI(final Runnable action) {
      handler.post(action);
    }

    @Override
    protected boolean filterOperation(final int token, final Operation operation) {
      return adapter != null && token == adapter.getToken() && operation == adapter.getOperation() && !adapter.isReplacedReply();
    }

    @Override
    protected void processSuccess(final int token, final Operation operation, final String message, final Uri data,
        final GroupedItemsList<MT> model) {
      if (adapter == null || operation != adapter.getOperation()) { return; }
      if (model == null || model.isEmpty()) {
        onEmptyResponse(message);
      } else {
        onResponse(model);
      }
    }

    /** Other operations of the screen (a friendship step's relation...) reach processSuccess too, without a list. */
    @Override
    protected void processSuccessUnknownModelType(final Operation operation, final String message, final Uri data,
        final java.io.Serializable model) {
      processSuccess(adapter != null ? adapter.getToken() : 0, operation, message, data, null);
    }

    /** @param model loaded elements */
    protected void onResponse(final GroupedItemsList<MT> model) {
      adapter.onElementsLoaded(model);
    }

    /** Shows the nothing-found state when the list is empty. */
    protected void onEmptyResponse(final String message) {
      final RequestBuilderAdapter<MT, RBT> a = adapter;
      if (a.list.isEmpty()) {
        a.onState(a.getNothingFoundState(), message);
      } else {
        a.onElementsLoaded(new GroupedItemsList<MT>());
      }
    }

    @Override
    protected void processConnectionError(final Operation operation, final String message) {
      if (adapter != null) { adapter.onState(Constants.STATE_CONNECTION_ERROR, message); }
    }

    @Override
    protected void processServerError(final Operation operation, final int code, final String message) {
      if (adapter != null) { adapter.onState(Constants.STATE_OOPS, message); }
    }

  }

}
