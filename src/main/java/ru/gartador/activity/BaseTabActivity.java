/*
 * A tab activity base that hands lifecycle events, key presses, search, action bar, notification
 * bar and image loading to a BaseActivityBehavior created in onCreate. Each setContentView
 * overload calls initGuiSupport after the layout is set. That caches the TabHost, lets the
 * behavior build its GUI parts and registers this activity as the tab-change listener. Subclasses
 * adjust behavior by overriding createApiMethodsSupport, isUsingLocation, isMultipleMapSource and
 * getMapButtonListener. Helpers build tab indicators and save and restore each tab's count badge,
 * keyed by tab index.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.LinkedList;

import ru.gartador.Gartador;
import ru.gartador.R;
import ru.gartador.utils.GartadorAware;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.ImagesManagerContext;
import ru.gartador.utils.ImagesManagerContextProvider;
import ru.gartador.utils.LocationMethodsSupport;
import ru.gartador.utils.NotificationBarSupport;
import ru.gartador.utils.SearchSupport;
import ru.gartador.utils.TabActionBarSupport;

public abstract class BaseTabActivity extends TabActivity implements ActionBarActivity,
		NotificationBarActivity, ImagesManagerContextProvider, TabHost.OnTabChangeListener,
		GartadorAware {

	private BaseActivityBehavior behavior;
	
	private TabHost tabHost;
	
	private LayoutInflater layoutInflater;
	
	/**
	 * Filled through registerChild and emptied in onDestroy.
	 */
	private LinkedList<Activity> childActivities = new LinkedList<Activity>();
	
	/**
	 * The default null means the behavior gets no API support; subclasses that make requests
	 * override this.
	 */
	protected ApiMethodsSupport<?> createApiMethodsSupport() {
		return null;
	}
	
	protected ApiMethodsSupport<?> getApiMethodsSupport() {
		return behavior.apiMethodsSupport;
	}
	
	protected final LocationMethodsSupport getLocationSupport() {
		return behavior.getLocationMethodsSupport();
	}
	
	protected boolean isUsingLocation() {
		return false;
	}
	
	@Override
	public Gartador getGartador() {
		return (Gartador) getApplication();
	}
	
	protected void initGuiSupport() {
		tabHost = getTabHost();
		behavior.initGuiSupport();
		getTabHost().setOnTabChangedListener(this);
	}
	
	protected SearchSupport initSearchSupport(View container, SearchSupport.OnSearchListener listener) {
		behavior.initSearchSupport(container, listener);
		return getSearchSupport();
	}
	
	protected SearchSupport initSearchSupport(Activity activity, SearchSupport.OnSearchListener listener) {
		behavior.initSearchSupport(activity, listener);
		return getSearchSupport();
	}
	
	public void registerChild(Activity activity) {
		childActivities.add(activity);
	}
	
	protected LinkedList<Activity> getChildActivities() {
		return childActivities;
	}
	
	/**
	 * By default a token is itself the tab index, so token 2 maps to the third tab.
	 */
	public int getTabIndexByToken(int token) {
		return token;
	}
	
	public boolean isMultipleMapSource() {
		return true;
	}
	
	public View.OnClickListener getMapButtonListener() {
		return null;
	}
	
	/**
	 * Uses the cached tabHost, which is set only in initGuiSupport, so tabs can be added only
	 * after setContentView.
	 */
	protected void addTab(int nameId, String token, Intent intentToCall) {
		tabHost.addTab(tabHost.newTabSpec(token)
								.setIndicator(createTabIndicator(getString(nameId)))
								.setContent(intentToCall));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The behavior must exist before a subclass calls setContentView, because initGuiSupport
		// calls into it.
		behavior = new BaseActivityBehavior(this);
		behavior.onCreate(savedInstanceState, createApiMethodsSupport(), isUsingLocation());
		layoutInflater = LayoutInflater.from(this);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// The action bar learns the new tab index only when tabs supply different map sources; a
		// single-source activity skips this.
		if (isMultipleMapSource()) {
			TabActionBarSupport abs = getActionBarSupport(); 
			if (abs != null) {
				abs.onTabChanged(getTabHost().getCurrentTab());
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		behavior.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		behavior.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		behavior.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed before the behavior is torn down, so no tab change reaches it
		// afterwards.
		getTabHost().setOnTabChangedListener(null);
		behavior.onDestroy();
		childActivities.clear();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The behavior gets the key first; if it consumes it, the default handling is skipped.
		return (behavior.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event));
	}
	
	@Override
	public boolean onSearchRequested() {
		behavior.searchRequested();
		// Returning false tells the system that no search was started, leaving search entirely to
		// the behavior.
		return false;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initGuiSupport();
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initGuiSupport();
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initGuiSupport();
	}

	@Override
	public TabActionBarSupport getActionBarSupport() {
		// The behavior's action bar support must be a TabActionBarSupport here, or the cast fails.
		return (TabActionBarSupport) behavior.getActionBarSupport();
	}

	@Override
	public NotificationBarSupport getNotificationBarSupport() {
		return behavior.getNotificationBarSupport();
	}
	
	public LayoutInflater getLayoutInflatter() {
		return layoutInflater;
	}
	
	public SearchSupport getSearchSupport() {
		return behavior.getSearchSupport();
	}
	
	@Override
	public ImagesManagerContext getImagesContext() {
		return behavior.getImagesContext();
	}
	
	/*******Tab indicator functions*******/
	
	protected View createTabIndicator(String header) {
		TextView view = (TextView) layoutInflater.inflate(R.layout.tab_indicator, null);
		view.setText(header);
		return view;
	}
	
	/**
	 * Gives the indicator zero width and zero weight, so it takes no space in the tab widget's
	 * LinearLayout. Existing params must be LinearLayout.LayoutParams.
	 */
	protected static void nullifyTabIndicator(View view) {
		if (view.getLayoutParams() == null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 
					LinearLayout.LayoutParams.FILL_PARENT, 0);
			lp.setMargins(0, 0, 0, 0);
			view.setLayoutParams(lp);
		} else {
			((LinearLayout.LayoutParams) view.getLayoutParams()).weight = 0;
		}
	}
	
	/**
	 * indicatorId is the tab index. A count of 0 makes the badge invisible but keeps its space,
	 * while a count of 3, for example, shows "3".
	 */
	protected void changeIndicatorCount(int indicatorId, int count) {
		TextView view = (TextView) getTabHost().getTabWidget().getChildTabViewAt(indicatorId)
				.findViewById(R.id.indicator_count);
		view.setText(String.valueOf(count));
		if (count == 0) {
			view.setVisibility(View.INVISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	protected int getCurrentTabIndex() {
		return getTabHost().getCurrentTab();
	}
	
	/**
	 * Reads the same keys saveIndicatorState writes, the tab index as a string ("0", "1", ...),
	 * and skips tabs without a count view.
	 */
	protected void restoreIndicatorState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			TabWidget widget = getTabHost().getTabWidget();
			for (int i = 0; i < widget.getTabCount(); i++) {
				TextView view = (TextView) widget.getChildTabViewAt(i).findViewById(R.id.indicator_count);
				if (view != null) {
					checkIndicatorCount(view, savedInstanceState.getCharSequence(String.valueOf(i)));
				}
			}
		}
	}
	
	protected void saveIndicatorState(Bundle outState) {
		TabWidget widget = getTabHost().getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++) {
			TextView view = (TextView) widget.getChildTabViewAt(i).findViewById(R.id.indicator_count);
			if (view != null) {
				outState.putCharSequence(String.valueOf(i), view.getText());
			}
		}
	}
	
	protected static void checkIndicatorCount(TextView countView, CharSequence count) {
		// A saved "0" hides the badge and leaves its text; any other value is written into it and
		// its visibility is left unchanged.
		if ("0".equals(count)) {
			countView.setVisibility(View.INVISIBLE);
		} else {
			countView.setText(count);
		}
	}
}
