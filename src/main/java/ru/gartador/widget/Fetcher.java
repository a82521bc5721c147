/*
 * Loads a list in pages through a ListRequestBuilder and tracks paging state. Each loadMoreRecords
 * call writes the current offset into the builder before the base class sends the request. A
 * successful response moves the offset on by one page size, and a null or short page, or an empty
 * response, clears hasMoreElements. clear returns to initialOffset, which setRequestBuilder takes
 * from the builder, and replace sets the offset to the number of items held.
 */
package ru.gartador.widget;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.UniqueObject;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.ListRequestBuilder;

/**
 * Fetchable list adapter.
 */
public class Fetcher <T extends UniqueObject> extends RequestBuilderAdapter<T, ListRequestBuilder> {
  
  /** Page length: {@value}. */
  public static final int DEFAULT_PAGE_SIZE = 20;
  
  /**
   * Starts true; the request callback and restoreState may set it false, and clear sets it back to
   * true.
   */
  volatile boolean hasMoreElements = true;

  /** Page size. */
  private final int pageSize;

  /** Current offset. */
  private int offset;
  
  /** Initial offset. */
  private int initialOffset;
  
  public Fetcher(Context context, int startingOffset, int pageSize, ModelListAdapter.ElementRenderer<T> elementRenderer, int token) {
    super(context, elementRenderer, false, token);
    this.pageSize = pageSize;
    this.offset = startingOffset;
    this.initialOffset = startingOffset;
  }
  
  
  /**
   * The copy shares the other adapter's request builder and list objects, since they are assigned,
   * not cloned.
   */
  public Fetcher(Fetcher<T> another) {
    super(another.getContext(), another.getRenderer(), false, another.getToken());
    this.pageSize = another.pageSize;
    this.offset = another.offset;
    this.initialOffset = another.initialOffset;
    this.hasMoreElements = another.hasMoreElements;
    this.requestBuilder = another.requestBuilder;
    this.list = another.list;
    this.stateMessage = another.stateMessage;
    this.stateLevel = another.stateLevel;
    this.setImagesManagerContext(another.getImagesManagerContext());
    this.setFictionProvider(another.getFictionProvider());
    
    // replace sets offset to the copied element count, so the offset copied above is overwritten.
    this.replace(another.copyElements());
  }


  public Fetcher(Context context, ModelListAdapter.ElementRenderer<T> elementRenderer, int token) {
    this(context, 0, DEFAULT_PAGE_SIZE, elementRenderer, token);
  }

  @Override
  public void setRequestBuilder(ListRequestBuilder rb, boolean notify) {
    // Every page request is limited to pageSize, and the builder's own offset becomes the point
    // that clear returns to.
    rb.setLimit(pageSize);
    initialOffset = rb.getOffsetValue();
    super.setRequestBuilder(rb, notify);
  }

  /** {@inheritDoc} */
  @Override
  public void clear() {
    super.clear();
    offset = initialOffset;
    hasMoreElements = true;
  }

  /** {@inheritDoc} */
  @Override
  public void loadMoreRecords() {
    // Without a builder no request is made and the offset is left untouched.
    if (requestBuilder == null) { return; }
    if (DEBUG) {
      Log.d("Fetcher", "Load more " + offset + ", " + pageSize);
    }
    requestBuilder.setOffset(offset);
    super.loadMoreRecords();
  }

  public boolean moreElementsAvailable() {
    return hasMoreElements;
  }

  public int getPageSize() {
    return pageSize;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  /** For offset calc.*/
  public void setInitialOffset(int i) {
    initialOffset = i;
  }
  
  /** Learn about offset.*/
  public int getInitialOffset() {
    return initialOffset;
  }

  @Override
  public void replace(GroupedItemsList<T> list) {
    super.replace(list);
    // For example, replacing with 35 items makes the next load ask for offset 35.
    offset = list.size();
  }

  @Override
  public void restoreState(final boolean extendedInfo, final int stateLevel, final String stateMessage) {
    // The extended-info flag is reused as the "more pages" flag.
    hasMoreElements = extendedInfo;
    super.restoreState(extendedInfo, stateLevel, stateMessage);
  }

  /**
   * Open request callback.
   * @param <MT> model type
   */
  public static class FetcherRequestCallback<MT extends UniqueObject> extends RequestBuilderAdapter.RBAdapterCallback<MT, ListRequestBuilder, Fetcher<MT>> {

    @Override
    protected void onEmptyResponse(String message) {
      // An empty response ends paging.
      adapter.hasMoreElements = false;
      super.onEmptyResponse(message);
    }
    
    @Override
    protected void processSuccess(int token, Operation operation, String message, Uri uri, GroupedItemsList<MT> model) {
      super.processSuccess(token, operation, message, uri, model);
      // The offset grows by pageSize whatever the page length; with pageSize 20 and offset 0 it
      // becomes 20, and a page of 12 items also clears hasMoreElements.
      adapter.offset += adapter.pageSize;
      if (model == null || model.size() < adapter.pageSize) {
        adapter.hasMoreElements = false;
      }
    }
    
  }
  
}
