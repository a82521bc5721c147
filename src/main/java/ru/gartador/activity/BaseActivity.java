/*
 * Delegates lifecycle, key, search and bar support to a BaseActivityBehavior created in onCreate.
 * Subclasses plug in by overriding createApiMethodsSupport and isUsingLocation, which are read
 * once when the behavior is created. Because the behavior is created there, the delegating
 * accessors cannot be used before super.onCreate. Every setContentView variant reinitialises GUI
 * support once the view is set.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.gartador.Gartador;
import ru.gartador.utils.ActionBarSupport;
import ru.gartador.utils.GartadorAware;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.ImagesManagerContext;
import ru.gartador.utils.ImagesManagerContextProvider;
import ru.gartador.utils.LocationMethodsSupport;
import ru.gartador.utils.NotificationBarSupport;
import ru.gartador.utils.SearchSupport;

public abstract class BaseActivity extends Activity
implements ActionBarActivity, NotificationBarActivity, ImagesManagerContextProvider, GartadorAware {
	
	private BaseActivityBehavior behavior;

	/**
	 * Subclasses override this to provide the API support; it is called once, in onCreate, and the
	 * default gives the behavior null.
	 */
	protected ApiMethodsSupport<?> createApiMethodsSupport() {
		return null;
	}
	
	protected final ApiMethodsSupport<?> getApiMethodsSupport() {
		return behavior.apiMethodsSupport;
	}
	
	/**
	 * Inside a hosting activity the parent is returned, and a standalone activity returns itself.
	 */
	protected Context getApiMethodsSupportContext() {
		Activity parent = getParent();
		if (parent == null) {
			parent = this;
		}
		return parent;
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
		behavior.initGuiSupport();
	}
	
	protected SearchSupport initSearchSupport(View searchBarContainer,
			SearchSupport.OnSearchListener l) {
		behavior.initSearchSupport(searchBarContainer, l);
		return getSearchSupport();
	}
	
	protected SearchSupport initSearchSupport(Activity searchBarContainer,
			SearchSupport.OnSearchListener l) {
		behavior.initSearchSupport(searchBarContainer, l);
		return getSearchSupport();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		behavior = new BaseActivityBehavior(this);
		
		// Both hooks run here after super.onCreate, so subclass fields set before calling
		// super.onCreate are already visible to them.
		behavior.onCreate(savedInstanceState, createApiMethodsSupport(), isUsingLocation());
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		behavior.onStart();
	};
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		behavior.onRestart();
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
		
		behavior.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The behavior gets the first chance at each key, and true consumes it.
		if (behavior.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onSearchRequested() {
		// When the parent tab activity has search support the request goes to it; otherwise the
		// behavior handles it and false is returned.
		if (getParent() != null && getParent() instanceof BaseTabActivity
				&& ((BaseTabActivity)getParent()).getSearchSupport() != null) {
			return getParent().onSearchRequested();
		} else {
			behavior.searchRequested();
		}
		return false;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// GUI support is initialised after the content is set so it can find its views; subclasses
		// may override initGuiSupport, as AuthActivity does.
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
	public ActionBarSupport getActionBarSupport() {
		return behavior.getActionBarSupport();
	}
	
	@Override
	public NotificationBarSupport getNotificationBarSupport() {
		return behavior.getNotificationBarSupport();
	}
	
	@Override
	public ImagesManagerContext getImagesContext() {
		return behavior.getImagesContext();
	}
	
	/**
	 * Empty hook for subclasses that handle results passed on to them.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {}
	
	public View.OnClickListener getMapButtonListener() {
		return null;
	}
	
	public SearchSupport getSearchSupport() {
		return behavior.getSearchSupport();
	};
	
	protected void postponeApiUnbind() {
		behavior.postponeApiUnbind();
	}
}
