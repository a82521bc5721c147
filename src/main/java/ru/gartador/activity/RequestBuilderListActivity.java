/*
 * Binds a request-builder-driven adapter to a fetchable list view, starting a fresh load when a
 * builder is set and keeping loaded items across configuration changes. onCreate runs setupLayout,
 * finds the list, creates the adapter from createAdapter and createRenderer, and links it to the
 * callback made in createApiMethodsSupport. setRequestBuilder hands a builder to the adapter and
 * calls reload. When isUsingLocation is true, reload first forces a location fix, and its listener
 * clears the adapter and restarts observation; otherwise it restarts at once. The
 * restartObserveEnabled flag is cleared when retained items are restored, so the next
 * setRequestBuilder keeps them instead of restarting.
 */
package ru.gartador.activity;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.RBResultInfo;
import ru.gartador.data.UniqueObject;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.LocationMethodsSupport;
import ru.gartador.utils.MapObjectsProvider;
import ru.gartador.widget.FetchableAbsListView;
import ru.gartador.widget.FetchableListView;
import ru.gartador.widget.ModelListAdapter;
import ru.gartador.widget.RequestBuilderAdapter;

abstract class RequestBuilderListActivity<MT extends UniqueObject, RBT extends RequestBuilder, AT extends RequestBuilderAdapter<MT, RBT>> extends BaseActivity implements FetchableAbsListView.OnItemsLoadedListener {
    private static final String EXTRA_TOKEN = "token";
    private final static String TAG = "RequestBuilderListA";
    final static boolean DEBUG = Constants.DEBUG_API;


    /**
     * When a subclass returns true, onItemsLoaded adds or removes a map button keyed by the
     * request token.
     */
    protected boolean isMapAvailable() {
        return false;
    }

    /**
     * The token is random per activity but survives recreation through onSaveInstanceState, so the
     * map button key stays the same across rotation.
     */
    protected int getRequestToken() {
        return requestToken;
    }

    protected MapObjectsProvider createMapObjectsProvider() {
        return null;
    }

    @Override
    protected final ApiMethodsSupport<?> createApiMethodsSupport() {
        // The callback is kept in requestCallback, and onCreate calls setAdapter on it, so this
        // method must have run before that point in onCreate.
        requestCallback = createCallback();
        return new ApiMethodsSupport<RBT>(getApiMethodsSupportContext(), requestCallback);
    }

    /**
     * The lookup is cached: setupLayout overrides may call this before onCreate does, and the
     * second call returns the same view.
     */
    protected FetchableAbsListView findListView() {
        if (listView != null)
            return listView;
        else
            return listView = (FetchableAbsListView) findViewById(android.R.id.list);
    }

    protected GroupedItemsList.FictionElementProvider getFictionElementProvider() {
        return null;
    }

    /**
     * Snapshot passed through onRetainNonConfigurationInstance so a recreated activity can refill
     * its adapter and map button without a new request.
     */
    public static class ElementsHolder<MT extends UniqueObject> {
        GroupedItemsList<MT> elements;
        boolean hasMoreElements;
        String message;
        int stateLevel;
        boolean notificationsPanelOpen;
        RBResultInfo rBResult;
        Location lastLoc;
    }

    private AT adapter;
    private int requestToken;

    private FetchableAbsListView listView;
    private RequestBuilderAdapter.RBAdapterCallback<MT, RBT, AT> requestCallback;

    /**
     * True means the next reload clears the adapter and restarts loading; onCreate sets it false
     * only after restoring retained items.
     */
    private boolean restartObserveEnabled = true;
    /**
     * Set in onStop when a load was still running, so onRestart reloads; onItemsLoaded clears it.
     */
    private boolean shouldReload = false;
    private LocationMethodsSupport.ForceLocationListener listener;
    private Location lastLocation;
    private RBResultInfo rbResultInfo;

    protected abstract AT createAdapter(Context context, ModelListAdapter.ElementRenderer<MT> elementRenderer);

    protected abstract RequestBuilderAdapter.RBAdapterCallback<MT, RBT, AT> createCallback();

    protected abstract ModelListAdapter.ElementRenderer<MT> createRenderer();

    protected abstract boolean canBeReloaded();

    /**
     * Default layout is a bare FetchableListView with id android.R.id.list so findListView finds
     * it; overrides must supply a view with that id.
     */
    protected void setupLayout(Bundle savedInstanceState) {
        FetchableListView listView = new FetchableListView(this);
        listView.setId(android.R.id.list);
        setContentView(listView);
    }

    public boolean setRequestBuilder(RequestBuilder rb, boolean forceClear) {
        // The OR means forceClear true forces a restart, while false leaves the flag as it was
        // rather than suppressing one.
        restartObserveEnabled |= forceClear;
        return setRequestBuilder(rb);
    }

    //Будет ли рестарт или нет
    @SuppressWarnings("unchecked")
    public boolean setRequestBuilder(RequestBuilder rb) {
        // Returns whether a restart was done, and afterwards the flag is true again, so only the
        // first call after a restore skips the restart. For example, after rotation with retained
        // items the flag is false, the adapter gets the builder with reload false, reload only
        // shows the main view, and false is returned; the next call returns true.
        final boolean reloadNeeded = restartObserveEnabled;
        adapter.setRequestBuilder((RBT) rb, reloadNeeded);
        reload();
        restartObserveEnabled = true;
        return reloadNeeded;
    }

    public Operation getOperation() {
        return adapter.getOperation();
    }

    public void reload() {
        if (restartObserveEnabled) {
            // With location, only the progress state is shown here; clearing and restarting happen
            // in the listener once the fix arrives.
            if (isUsingLocation()) {
                listView.getStateWindowHelper().showProgress();
                listView.getStateWindowHelper().setLoadingMessage(getString(R.string.loading_location));
                getLocationSupport().force(listener);
            } else {
                adapter.clear();
                listView.restartObserve();
            }
        } else {
            // With no restart pending, the main view is shown only when the adapter is idle, so a
            // running load keeps its progress state.
            if (!adapter.isBusy()) {
                if (listView.getStateWindowHelper().getState() == -1)//то есть не в процессе включения релоада, не в состоянии error
                    listView.getStateWindowHelper().showMain();
            }
        }
    }

    /**
     * Same as the non-location branch of reload, but the caller supplies the location, which is
     * stored as lastLocation. A NullPointerException is caught and reported with the adapter, list
     * view and state helper values plus the stack trace, instead of ending the activity.
     */
    public void simpleReload(Location loc) {
        try {
            if (restartObserveEnabled) {
                lastLocation = loc;
                adapter.clear();
                listView.restartObserve();
            } else {
                if (!adapter.isBusy())
                    listView.getStateWindowHelper().showMain();
            }
        } catch (NullPointerException x) {
            final StringBuilder sb = new StringBuilder(200);
            sb.append("adapter = ").append(adapter).append(";\n")
                    .append("listView = ").append(listView).append(";\n");
            if (listView != null)
                sb.append("stateWindowHelper = ").append(listView.getStateWindowHelper()).append(".\n");
            StringWriter sw = new StringWriter();
            x.printStackTrace(new PrintWriter(sw));
            sb.append(sw.toString());
            FlurryHelper.onError("NPE in ProfileTabActivity", sb.toString(), x.getClass().getName());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when a load was cut off by onStop, or when the adapter is idle and holds
        // nothing.
        if (shouldReload || (!adapter.isBusy() && adapter.isEmpty())) {
            reload();
        }
    }

    @Override
    protected void onStop() {
        // Remembers whether a load was still running when the activity stopped.
        shouldReload = adapter.isBusy();
        super.onStop();
        adapter.onStopActivity();
    }


    public RequestBuilderAdapter<MT, RBT> getAdapter() {
        return adapter;
    }

    /**
     * A null adapter is ignored. Otherwise the callback and the list view are both rebound, so
     * results go to the new adapter.
     */
    public void setAdapter(AT adapter) {
        if (adapter != null) {
            this.adapter = adapter;
            requestCallback.setAdapter(adapter);
            listView.setAdapter(adapter);
        }
    }

    public FetchableAbsListView getListView() {
        return listView;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the saved token when present; getInt falls back to a fresh random value when the
        // key is missing.
        requestToken = (savedInstanceState != null ? savedInstanceState.getInt(EXTRA_TOKEN, AppUtils.rand()) : AppUtils.rand());
        setupLayout(savedInstanceState);
        // The list must be found before the adapter is created, because setList and setAdapter
        // below use it.
        findListView();
        listView.setOnItemsLoadedListener(this);
        adapter = createAdapter(this, createRenderer());
        adapter.setImagesManagerContext(getImagesContext());
        adapter.setFictionProvider(getFictionElementProvider());
        adapter.setList(listView);
        requestCallback.setAdapter(adapter);
        // The listener is passed to getLocationSupport().force by reload. It checks for nulls
        // because onDestroy clears listView and a fix may arrive afterwards.
        listener = new LocationMethodsSupport.ForceLocationListener() {
            @Override
            public void forceFinished(Location loc) {
                if (listView != null && adapter != null) {
                    listView.getStateWindowHelper().setLoadingMessage(getString(R.string.one_moment));
                    lastLocation = loc;
                    adapter.clear();
                    listView.restartObserve();
                } else {
                    Log.w(TAG, "Bad listener: " + this + "; listView = " + String.valueOf(listView) + "; adapter = " + String.valueOf(adapter));
                }
            }
        };
        listView.setAdapter(adapter);
        restartObserveEnabled = true;

        // If retained state exists and holds elements, the adapter is refilled and the flag is
        // cleared, so the subclass's first setRequestBuilder keeps these items.
        final Object data = getLastNonConfigurationInstance();
        if (data != null) {
            ElementsHolder<MT> holder = resolveElementsFromNonConfigurationInstance(data);

            if (holder.elements != null) {
                adapter.replace(holder.elements);
                adapter.restoreState(holder.hasMoreElements, holder.stateLevel, holder.message);
                rbResultInfo = holder.rBResult;
                onItemsLoaded(holder.elements.isEmpty());
                restartObserveEnabled = false;
            } else {
                onItemsLoaded(true);//inialize "No items"
            }

            if (holder.notificationsPanelOpen)
                getNotificationBarSupport().force();

            lastLocation = holder.lastLoc;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_TOKEN, requestToken);
    }

    @Override
    protected void onDestroy() {
        // The listener and list view are dropped here; forceFinished checks for this case.
        listener = null;
        adapter.destroy();
        listView.setOnItemsLoadedListener(null);
        listView = null;
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object onRetainNonConfigurationInstance() {
        // rBResult is filled only when a builder exists, and after restore onItemsLoaded uses it
        // to rebuild the map button before any new builder is set.
        final ElementsHolder<MT> result = new ElementsHolder<MT>();
        result.elements = adapter.copyElements();
        result.hasMoreElements = adapter.moreElementsAvailable();
        result.message = adapter.getStateMessage();
        result.stateLevel = adapter.getStateLevel();
        result.notificationsPanelOpen = getNotificationBarSupport().isNotificationsShown();
        result.lastLoc = lastLocation;
        if (adapter != null && adapter.getRequestBuilder() != null) {
            result.rBResult = new RBResultInfo(adapter.getRequestBuilder().getResult(), adapter.getRequestBuilder().getClass());
        }
        return result;
    }

    /**
     * Subclasses that retain a wrapper object override this to return the ElementsHolder inside
     * it.
     */
    protected ElementsHolder<MT> resolveElementsFromNonConfigurationInstance(Object data) {
        return (ElementsHolder<MT>) data;
    }

    @Override
    public void onItemsLoaded(boolean empty) {
        // Any finished load clears shouldReload. With a map, the button is removed when the result
        // is empty. Otherwise it is built from the live builder's result, or else from
        // rbResultInfo restored after rotation.
        shouldReload = false;
        if (isMapAvailable()) {
            if (empty)
                getActionBarSupport().removeMapButton(getRequestToken());
            else if (getAdapter() != null && getAdapter().getRequestBuilder() != null) {
                final RBT rb = getAdapter().getRequestBuilder();
                getActionBarSupport().addMapButton(getRequestToken(), createMapObjectsProvider(), getMapButtonListener(), rb.getResult(), rb.getClass(), getAdapter().getToken(), mapResultNeeded());
            } else if (getAdapter() != null && rbResultInfo != null) {
                getActionBarSupport().addMapButton(getRequestToken(), createMapObjectsProvider(), getMapButtonListener(), rbResultInfo.getRequestDescription(), rbResultInfo.getRequestBuilderClass(), getAdapter().getToken(), mapResultNeeded());
            }
        }
    }

    protected boolean mapResultNeeded() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        // The refresh menu appears only when canBeReloaded is true, and refresh calls reload,
        // which restarts only when restartObserveEnabled is set.
        if (canBeReloaded()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.refresh_menu, menu);
            result = true;
        } else
            result = super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                reload();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
