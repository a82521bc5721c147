/*
 * Shows one profile loaded from the server, with a header info panel above a tab host. onCreate
 * reads the id extra, lets the subclass initialize and build the main request, then either reuses
 * a model retained across a configuration change or executes the request with the id as its token.
 * Replies pass through RequestCallback into onAsyncModelGet, which stores the model, fills the
 * header on the UI thread and, on a full update, rebuilds the single "info" tab and calls
 * setupProfile. A connection error on the main request shows a retry state, and a server error on
 * it closes the activity.
 */
package ru.gartador.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.PersonData;
import ru.gartador.data.PlaceData;
import ru.gartador.data.ProfileData;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CommonMapObjectsProvider;
import ru.gartador.utils.StateWindowHelper;
import ru.gartador.widget.InfoPanel;
import ru.gartador.widget.ProfileWrapper;

abstract class BaseProfileActivity<T extends ProfileData> extends BaseTabActivity {

	public static final String EXTRA_ID = "id";
	
	private InfoPanel infoPanel;
	private View mainView;
	private T profileData;
	
	private TextView address;
	private TextView distance;
	
	private long profileId;
	
	private RequestBuilder mainRequestBuilder;
	private StateWindowHelper stateWindowHelper;

	@Override
	public boolean isMultipleMapSource() {
		return false;
	}

	@Override
	protected void initGuiSupport() {
		super.initGuiSupport();
		// The helper switches between the state panel, the tab host and the info panel. The
		// connection-error action reloads the profile, and onConnectionError later resolves that state.
		stateWindowHelper = new StateWindowHelper(findViewById(R.id.state_panel), 
				getTabHost(), findViewById(R.id.info_panel));
		stateWindowHelper.registerAction(Constants.STATE_CONNECTION_ERROR, new StateWindowHelper.ReloadActionDefiner(this) {
			@Override
			public void onClick(View v) {
				stateWindowHelper.showProgress();
				reload();
			}
		});
		mainView = getTabHost().findViewById(R.id.profile_info);
		// A placeholder tab holds the profile view until the first model arrives; onAsyncModelGet
		// clears it and adds the real "info" tab.
		getTabHost().addTab(getTabHost().newTabSpec("stub")
				.setIndicator("stub")
				.setContent(R.id.profile_info));
		InfoPanel infoPanel = (InfoPanel) findViewById(R.id.info_panel);
		if (Build.VERSION.SDK_INT >= 11) {
			infoPanel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		this.infoPanel = infoPanel;
		infoPanel.setImagesManagerContext(getImagesContext());
		infoPanel.getArrow().setVisibility(View.GONE);
		
		address = (TextView) infoPanel.findViewById(R.id.profile_location);
		address.setEllipsize(TextUtils.TruncateAt.END);
		distance = (TextView) findViewById(R.id.profile_distance);
		
		stateWindowHelper.showProgress();
	}
	
	protected void reload() {
		reload(null);
	}
	
	/**
	 * With null, the main request is executed again, but only once createMainRequestBuilder has
	 * run. A non-null model is shown at once as a full update. Both paths clear profileData first,
	 * so a configuration change in between retains nothing.
	 */
	protected void reload(final T modelData) {
		if (modelData == null) {
			if (mainRequestBuilder != null) {
				this.profileData = null;
				mainRequestBuilder.execute((int) profileId);
			}
		} else {
			this.profileData = null;
			onAsyncModelGet(modelData, true);
		}
	}
	
	protected StateWindowHelper getStateWindowHelper() {
		return stateWindowHelper;
	}
	
	protected void setProfileData(T profileData) {
		this.profileData = profileData;
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is both the request token and the value filterOperation compares replies against,
		// so every response for this screen is matched by it.
		profileId = getIntent().getExtras().getLong(EXTRA_ID);
		
		initialize(savedInstanceState);
		// The builder is created after initialize, so it can rely on anything the subclass set up
		// there.
		mainRequestBuilder = createMainRequestBuilder(profileId);
		
		@SuppressWarnings({ "unchecked" })
		T data = (T) getLastNonConfigurationInstance();
		if (data == null) {
			mainRequestBuilder.execute((int) profileId);
		} else {
			onAsyncModelGet(data, true);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return profileData;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Subclasses must call setMainPartView instead. It wraps the layout in a ProfileWrapper
		// and passes it to the View overload of the base class, which also runs initGuiSupport.
		throw new UnsupportedOperationException();
	}
	
	protected void setMainPartView(int layoutResID) {
		ProfileWrapper view = new ProfileWrapper(this);
		view.addMainPart(layoutResID);
		super.setContentView(view);
	}
	
	protected long getProfileId() {
		return profileId;
	}
	
	protected T getProfileData() {
		return profileData;
	}

	protected InfoPanel getInfoPanel() {
		return infoPanel;
	}

	@Override
	protected ApiMethodsSupport<?> createApiMethodsSupport() {
		return new ApiMethodsSupport<Serializable>(this, new RequestCallback());
	}
	
	/**
	 * profileData is set on the calling thread, while all view updates are posted to the UI
	 * thread. The one-element list feeds the map objects provider. With fullUpdate false, only the
	 * header is refreshed; every call shown here passes true.
	 */
	protected final void onAsyncModelGet(final T modelData, final boolean fullUpdate) {
		profileData = modelData;
		final ArrayList<T> list = new ArrayList<T>(1);
		list.add(modelData);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				infoPanel.getImageMain().setImageURI(Uri.parse(modelData.getMapAvatarUrl()));
				infoPanel.getTitle().setText(modelData.getMapTitle());
				if (modelData instanceof PersonData) {
					// On the signed-in user's own profile, the address is always shown and
					// distance is hidden. For other people, distance is shown and the address may
					// be replaced by a hidden-address text. For non-person models, distance
					// visibility is left as it was.
					if (getGartador().getAuthManager().getUserId() == getProfileId()) {
						address.setText(modelData.getAddress());
						distance.setVisibility(View.GONE);
					} else {
						distance.setVisibility(View.VISIBLE);
						if (((PersonData) modelData).isAddressHidden()) {
							address.setText(R.string.address_hidden);
						} else {
							address.setText(modelData.getAddress());
						}
					}
				} else {
					address.setText(modelData.getAddress());
				}
				if (distance.getVisibility() == View.VISIBLE) {
					distance.setText(modelData.getDistanceAndTimeString(BaseProfileActivity.this) + " ");
				}
				if (fullUpdate) {
					TabHost host = getTabHost();
					// clearAllTabs also removes the tab contents, so mainView is put back into the
					// content frame before the new tab refers to R.id.profile_info.
					host.setCurrentTab(0);
					host.clearAllTabs();
					host.getTabContentView().addView(mainView);
					host.addTab(host.newTabSpec("info")
									.setIndicator(createTabIndicator(getString(R.string.tab_info)))
									.setContent(R.id.profile_info));
					
					setupProfile(modelData);
					
					// The map button is added only for models that are not hidden, and only when
					// an action bar support exists.
					if (!modelData.isHidden()) {
						if (getActionBarSupport() != null) {
							getActionBarSupport().addMapButton(0,
									new CommonMapObjectsProvider(list, modelData instanceof PlaceData),
									getMapButtonListener(), true);
						}
					}
				}
				stateWindowHelper.showMain();
			}
		});
	}
	
	/**
	 * Returns true only for the main request and shows the retry state on the UI thread. Other
	 * operations return false, so RequestCallback passes them to the default handler.
	 */
	protected boolean onConnectionError(Operation operation, String internalMessage) {
		boolean handled = false;
		if (operation == mainRequestBuilder.getOperation()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stateWindowHelper.resolveState(Constants.STATE_CONNECTION_ERROR, 
							getString(R.string.error_connection_long));
				}
			});
			handled = true;
		}
		return handled;
	}
	
	protected abstract RequestBuilder createMainRequestBuilder(long objectId);

	protected abstract void initialize(Bundle savedInstanceState);
	
	protected abstract void setupProfile(T data);
	
	protected class RequestCallback extends ApiMethodsSupport.RequestCallback<Serializable> {

		@Override
		public Class<Serializable> getModelClass() {
			return Serializable.class;
		}
		
		
		@Override
		protected boolean filterOperation(int token, Operation operation) {
			// Only replies whose token equals profileId and whose operation is the main request
			// reach the process methods.
			return (token == profileId) && (operation == mainRequestBuilder.getOperation());
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void processSuccess(int token, Operation operation, String message, Uri data, Serializable model) {
			if (operation == mainRequestBuilder.getOperation()) {
				T modelData = null;
				// The server may return a list, of which only the first element is used, or a
				// single object. A null or empty result is treated as a server error with code 0,
				// which finishes the activity.
				if (model instanceof List) {
					List<T> list = (List<T>) model;
					if ((list != null) && (!list.isEmpty())) {
						modelData = list.get(0);
					}
				} else {
					modelData = (T) model;
				}
				if (modelData == null) {
					processServerError(operation, 0, message);
				} else {
					onAsyncModelGet(modelData, true);
				}
			}
		}
		
		@Override
		protected void processConnectionError(Operation operation, String internalMessage) {
			if (!onConnectionError(operation, internalMessage)) {
				super.processConnectionError(operation, internalMessage);
			}
		}

		@Override
		protected void processServerError(Operation operation, int code, String internalMessage) {
			super.processServerError(operation, code, internalMessage);
			// Without a profile there is nothing to show, so a failed main request closes the
			// screen after the default error handling.
			if (operation == mainRequestBuilder.getOperation()) {
				finish();
			}
		}
		
	}
	
}
