/*
 * The data source contract for fetchable views: they page through loadMoreRecords, gated by isBusy
 * and moreElementsAvailable, reset with clear, and read or restore the paging state.
 */
package ru.gartador.widget;

import android.widget.ListAdapter;

public interface FetchableListAdapter extends ListAdapter {
	
	void loadMoreRecords();
	
	void clear();
	
	boolean moreElementsAvailable();
	
	boolean isBusy();
	
	int getStateLevel();
	
	String getStateMessage();

	void restoreState(boolean moreElementsAvailable, int stateLevel, String stateMessage);
	
}
