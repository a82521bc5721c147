/*
 * A base for paged list-like views. Subclasses supply the AbsListView, a load gap and the footer
 * behaviour. When this is registered as the scroll listener, onScroll asks the
 * FetchableListAdapter for more records once the end comes within the gap. It shows a full
 * progress state through the StateWindowHelper while the list is empty, or a loading footer
 * otherwise, and switches to an optional extra footer when nothing more is available. The helper
 * must be set before restartObserve, setupWait or setupMessageView run, and restartObserve needs
 * an adapter.
 */
package ru.gartador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import ru.gartador.Constants;
import ru.gartador.utils.StateWindowHelper;

public abstract class FetchableAbsListView extends FrameLayout implements AbsListView.OnScrollListener {

	private static final boolean DEBUG = Constants.DEBUG_GUI;
	protected static final String TAG = "FetchableAbsListView";

	private FetchableListAdapter adapter;
	
	private OnItemsLoadedListener onItemsLoadedListener;

	private StateWindowHelper stateWindowHelper;
	
	private View extraFooter;
	/**
	 * Read in onScroll to decide whether the extra footer should be shown; this class only changes
	 * it through setExtraFooterShown.
	 */
	private volatile boolean extraFooterShown = false;
	
	public FetchableAbsListView(Context ctx, AttributeSet att, int defStyle) {
		super(ctx, att, defStyle);
	}

	public FetchableAbsListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public FetchableAbsListView(Context ctx) {
		this(ctx, null);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getCoreView().setOnItemClickListener(listener);
	}
	
	public StateWindowHelper getStateWindowHelper() {
		return stateWindowHelper;
	}

	public void setStateWindowHelper(StateWindowHelper stateWindowHelper) {
		this.stateWindowHelper = stateWindowHelper;
	}

	public FetchableListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * The footer is shown while the core view receives the adapter and hidden afterwards, so the
	 * view ends with the footer hidden. A null adapter disables loading in onScroll.
	 */
	public void setAdapter(FetchableListAdapter adapter) {
		this.adapter = adapter;
		
		showFooter();
		getCoreView().setAdapter(adapter);
		hideFooter();
	}
	
	/**
	 * The number of items left below the visible ones at or under which onScroll starts a load.
	 */
	public abstract int getLoadGap();

	public abstract AbsListView getCoreView();

	public abstract void showHeader(View view);
	
	public abstract void hideHeader(View view);
	
	public abstract void showFooter();
	
	public abstract void hideFooter();
	
	public abstract void showFooter(View view);
	
	public abstract void hideFooter(View view);
	
	public abstract void showExtraFooter();
	
	public abstract void hideExtraFooter();
	
	/**
	 * The footer is inflated unattached and given list layout params so a subclass can add it to
	 * its list. On failure the error is logged and extraFooter keeps its previous value; while it
	 * is null, the extra-footer branch in onScroll is skipped.
	 */
	public void initExtraFooter(int layoutId) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		try {
			extraFooter = inflater.inflate(layoutId, this, false);
			
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			extraFooter.setLayoutParams(params);
		} catch (Exception e) {
			Log.e(TAG, "extra footer init exception: ", e);
		}
	}

	public View getExtraFooter() {
		return extraFooter;
	}

	public boolean isExtraFooterShown() {
		return extraFooterShown;
	}

	public void setExtraFooterShown(boolean extraFooterShown) {
		this.extraFooterShown = extraFooterShown;
	}

	public void setOnItemsLoadedListener(OnItemsLoadedListener listener) {
		this.onItemsLoadedListener = listener;
	}
	
	/**
	 * Shows progress, empties the adapter and loads from the first page.
	 */
	public void restartObserve() {
		setupWait();
		FetchableListAdapter adapter = getAdapter();
		adapter.clear();
		adapter.loadMoreRecords();
	}
	
	void setupWait() {
		stateWindowHelper.showProgress();
	}

	void setupMessageView(int state, String defaultMessage) {
		if (DEBUG) {
			Log.d(TAG, "Setup messsage view " + state + " / " + defaultMessage);
		}

		stateWindowHelper.resolveState(state, defaultMessage);
	}

	/**
	 * Forwards the no-more-content flag; does nothing without a listener.
	 */
	void itemsLoaded(boolean noMoreContent) {
		if (onItemsLoadedListener != null) {
			onItemsLoadedListener.onItemsLoaded(noMoreContent);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// load more only when everything fits on screen or the end is within the load gap
		if (totalItemCount != visibleItemCount && getLoadGap() < totalItemCount-firstVisibleItem-visibleItemCount) {
			// Example: 100 items, first visible 70, 10 visible and a gap of 15 leave 20 remaining,
			// so it returns; with first visible 80 only 10 remain and loading proceeds.
			return;
		}
		
		FetchableListAdapter adapter = getAdapter();

		// The busy check keeps a second request from starting while one is still running.
		if (adapter != null && !adapter.isBusy()) {
			if (!adapter.moreElementsAvailable()) {
				// With no more data, the loading footer is hidden and the extra footer appears
				// only when the last item is visible. In the other case, the extra footer is
				// hidden once the end scrolls out of view.
				if (extraFooter != null && !extraFooterShown) {
					hideFooter();
					
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						showExtraFooter();
					}
				} else if (firstVisibleItem + visibleItemCount < totalItemCount) {
					hideExtraFooter();
				}
				
				return;
			}

			if (DEBUG) {
				Log.i(TAG, "first+visible=" + (firstVisibleItem + visibleItemCount) + ", totalItemCount=" + totalItemCount);
			}

			// An empty adapter gets the full-screen progress state; otherwise only the loading
			// footer shows.
			if (adapter.getCount() == 0) {
				setupWait();
			} else {
				showFooter();
			}
			
			adapter.loadMoreRecords();
		}
	}

	public interface OnItemsLoadedListener {
		
		void onItemsLoaded(boolean noMoreContent);
	}
	
	abstract void setupListView();
	
}
