/*
 * Shows a list of map objects on a map and lets the user page in more of them and start a route to
 * one. Items come from a provider passed in the launch intent, from items retained across a
 * configuration change, or from later result pages. setupLayers picks the source, prepareOverlay
 * removes the current user from lists of people, and setOverlay rebuilds the map's layer list. If
 * the intent also carries a serialized request builder, the load-more button re-executes it with a
 * growing offset. Each result page is filtered, merged with the items already shown, and redrawn,
 * with the map zoomed and centred on the new bounds.
 */
package ru.gartador.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.activity.map.MapObjectsOverlay;
import ru.gartador.activity.map.MapOverlayItem;
import ru.gartador.activity.map.MyLocationOverlay;
import ru.gartador.data.AbstractMapObject;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PersonData;
import ru.gartador.data.ProfileData;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.RequestDescription;
import ru.gartador.request.builder.ListRequestBuilder;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FlurryEventStrategy;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.MapObjectsProvider;

/**
 * Show an overlay of items on a map.
 */
public final class MapActivity extends BaseMapActivity implements CollectStatsActivity 
{
	/**
	 * Holds what is retained across a configuration change: the items shown on the map, plus
	 * whatever the base class retains, so both survive together.
	 */
	static class OverlayItemsHolder 
	{
		Object parent;   // Points to any parent non-config reference held
		ArrayList<? extends AbstractMapObject> items;	
	}
	
	
  /**
   * Intent key for the MapObjectsProvider read by setupLayers when there are neither passed nor
   * retained items.
   */
  public static final String EXTRA_PROVIDER = "provider";

  /**
   * Intent key for the RequestDescription. It is rebuilt into a ListRequestBuilder through the
   * class stored under EXTRA_CLASS.
   */
  public static final String EXTRA_BUILDER = "builder";

  public static final String EXTRA_CLASS = "clazz";
  public static final String EXTRA_TOKEN = "token";
  public static final String EXTRA_OFFSET = "offset";
  public static final String EXTRA_LOAD_MORE = "loadMore";
  private static final int PAGE_SIZE = 20;
  /** Distance up to which a route is built in walking mode */
  private static final float MAX_DIST = 1e3f;
  private Button loadMoreBtn;
  private Button routeButton;
  private ListRequestBuilder rb;
  private MapObjectsOverlay itemsOverlay;
  private MyLocationOverlay myLocationOverlay;
  /**
   * Filled only by getLastNonConfigurationInstance. setupLayers prefers it over the intent's
   * provider when no items are passed in.
   */
  private ArrayList<? extends AbstractMapObject> lastItemsOverlay = null; // items retained across a configuration change

  /**
   * Token from the intent, passed to every rb.execute call for load-more pages.
   */
  private int token;
  /**
   * Offset of the next page to request. It is advanced by PAGE_SIZE on every load-more click.
   */
  private int offset;
  
  /**
   * Class name of the first shown item, set in prepareOverlay and reported by getEventParameters.
   */
  private String itemType; // used for stats

  @Override
  protected void initialize(Bundle icicle) 
  {
    super.initialize(icicle);
    routeButton = (Button) findViewById(R.id.map_route_button);
    // The route button is shown only if an items overlay already exists at this point; otherwise
    // it keeps its layout visibility.
    if (routeButton != null && itemsOverlay != null) 
    {
      routeButton.setVisibility(View.VISIBLE);
      routeButton.setOnClickListener(new View.OnClickListener() 
      {
        @Override
        public void onClick(View v) {
          startRoute();
        }
      });
    }
    final RequestDescription rd = getIntent().getParcelableExtra(EXTRA_BUILDER);
    final Serializable clazzExtra = getIntent().getSerializableExtra(EXTRA_CLASS);
    Class<?extends RequestBuilder> clazz = null;
    // The builder is rebuilt only when both extras are present and the class extra really is a
    // Class. Otherwise rb stays null and paging is off.
    if (clazzExtra != null && clazzExtra instanceof Class) 
    {
      clazz = (Class<? extends RequestBuilder>) clazzExtra;
    }
    if (rd != null && clazz != null) 
    {
      ListRequestBuilder rb = null;
      try 
      {
        // Reflection expects the builder class to have a public constructor taking exactly one
        // RequestDescription. Any failure, including a class that is not a ListRequestBuilder, is
        // logged and leaves rb null.
        Constructor<?extends RequestBuilder> constructor = clazz.getConstructor(new Class[] { RequestDescription.class });
        rb = (ListRequestBuilder) constructor.newInstance(new Object[] { rd });
      } 
      catch (Throwable e) 
      {
        Log.w("MapA", "Error de-serializing request builder", e);
      }
      if (rb != null) 
      {
        rb.setContext(this);
        rb.setPerformer(this.getApiMethodsSupport());
      }

      this.rb = rb;
    }
    token = getIntent().getIntExtra(EXTRA_TOKEN, 0);
    
    // This reads the field rb, not the block-local one above. For example, a builder whose offset
    // is 0 gives a first load-more request at offset 20, then 40, then 60.
    final int oldOffset = rb == null ? 0 : rb.getOffsetValue();
    offset = oldOffset + PAGE_SIZE;
    
    loadMoreBtn = (Button) findViewById(R.id.map_loadmore_button);
    if (loadMoreBtn != null && rb != null) 
    {
      loadMoreBtn.setVisibility(View.VISIBLE);
      // On first launch the intent decides whether load-more starts enabled (default true). After
      // recreation, the state saved by onSaveInstanceState is used instead.
      if (icicle == null)
        updateLoadMoreButton(getIntent().getBooleanExtra(EXTRA_LOAD_MORE, true));
      else
        updateLoadMoreButton(icicle.getBoolean(EXTRA_LOAD_MORE));  
        
      loadMoreBtn.setOnClickListener(new View.OnClickListener() 
      {
        @Override
        public void onClick(View v) 
        {
          // Disabling the button until a result arrives keeps a second click from requesting the
          // same page twice. processSuccess re-enables it, or leaves it off when a page comes back
          // empty.
          if (rb != null) 
          {
            loadMoreBtn.setEnabled(false);
            loadMoreBtn.setClickable(false);
            rb.setOffset(offset);
            offset += PAGE_SIZE;
            rb.execute(token);
          }
        }
      });
    }
    
    // The "nothing to show" toast appears only when no item overlay was built and the builder is
    // for one of the two event operations.
    if (itemsOverlay == null)
      if (rb != null)
        if (Operation.GET_FP_EVENTS == rb.getOperation() || 
            Operation.GET_NEAR_EVENTS == rb.getOperation())
          GUIUtils.showToast(this, R.string.map_nothing_to_show);
    
    // Debug-only logging of the user id, current time and init-pack constants.
    if (Constants.DEBUG_API)
    {
      final String debugMsg = "userID: "+ getGartador().getAuthManager().getUserId() +
                              ", time: "+ new SimpleDateFormat("H:mm dd/MM/yyyy").format(new Date());
      Log.i("MapA", debugMsg);
      
      Log.i("MapA", getGartador().getInitPack().getConstants().toString());
      
      getGartador().getAuthManager().getUserId();
    }
    
  }

  /**
   * Returns null rather than an empty list, so callers test only for null. Only the first item's
   * type decides whether the list is treated as people.
   */
  private ArrayList<? extends AbstractMapObject> prepareOverlay(final MapObjectsProvider mapItemsProvider) 
  {
    ArrayList<? extends AbstractMapObject> items = mapItemsProvider.getItems();

    if (items == null || items.isEmpty())
      items = null;
    else 
    {
      itemType = items.get(0).getClass().getName();
      if (items.get(0) instanceof PersonData) 
      {
        // looks that we have people:
        // remove myself from the list
        final long myId = getGartador().getAuthManager().getUserId();
        final int size = items.size();
        // At most one entry matching the current user's id is removed, and the loop stops right
        // after. If that was the only entry, the result becomes null.
        for (int i = 0; i < size; i++)
          if (((PersonData) items.get(i)).getId() == myId) 
          {
            items.remove(i);
            break;
          }
        if (items.isEmpty())
          items = null;
      }
    }
    return items;
  }

  @Override
  @Deprecated
  protected void setOverlay(final Overlay overlay) 
  {
    super.setOverlay(overlay);
  }

  /**
   * The items overlay is placed before the my-location overlay in the map's list, so location is
   * drawn above the items. Nothing changes when there is no helper.
   */
  protected void setOverlay(ArrayList<? extends AbstractMapObject> items) 
  {
    if (getHelper() != null) 
    {
      MapObjectsOverlay overlay = items != null ? getHelper().createOverlay(items) : null;
      this.itemsOverlay = overlay;
      myLocationOverlay = getHelper().createMyLocationOverlay(null);

      final List<Overlay> overlays = getMap().getOverlays();
      overlays.clear();
      if (items == null)
        overlays.add(myLocationOverlay);
      else 
      {
        overlays.add(overlay);
        overlays.add(myLocationOverlay);
      }
    }
  }

  /**
   * Item source priority: explicit items, then retained items, then the intent's provider. Returns
   * true when no items overlay resulted, which handleIntent uses as the location overlay's live
   * mode.
   */
  private boolean setupLayers(ArrayList<? extends AbstractMapObject> mapItems)
  {
    final ArrayList<? extends AbstractMapObject> items;
    {
      if (mapItems == null && lastItemsOverlay != null) 
        items = lastItemsOverlay;
      else if (mapItems == null) 
      {
        Intent intent = getIntent();
        final MapObjectsProvider mapItemsProvider = intent.getParcelableExtra(EXTRA_PROVIDER);
        items = prepareOverlay(mapItemsProvider);
      }
      else  
        items = mapItems;
    }
    setOverlay(items);
    return itemsOverlay == null;
  }


  @Override
  protected void handleIntent() 
  {
    super.handleIntent();

    // With no items to show, the location overlay runs in live mode and the zoom/centre logic
    // below is skipped.
    boolean liveMode = setupLayers(null);
    myLocationOverlay.setLiveMode(liveMode);
    if (!liveMode) 
    {
      MapObjectsOverlay overlay = itemsOverlay;
      MapController controller = getMap().getController();
      Rect bounds = overlay.getBounds();
      // Zoom is applied only if the helper has no zoom set yet. With no bounds a fixed zoom is
      // used; otherwise the map zooms to fit the items' span.
      if (!getHelper().isZoomSet()) 
      {
        if (bounds == null) 
        {
          if(DEBUG) Log.d("MapA", "Set manual zoom ");
          controller.setZoom(SET_POSITION_ZOOM_LEVEL);
        } 
        else 
        {
        	
          controller.zoomToSpan(bounds.width(), bounds.height());
          // The zoom level is read on a later pass of the message queue, after zoomToSpan has
          // taken effect. The nulls are checked again because the helper or map may be gone by
          // then.
          getMap().post(new Runnable() {
            public void run() {
              if (getHelper() != null && getMap() != null)
                getHelper().setSpanZoomLevel(getMap().getZoomLevel());
            }
          });
        }
      }
      GeoPoint center = overlay.getCenter();
      if(DEBUG) Log.d("MapA", "Center "+center);
      controller.setCenter(overlay.getCenter());
    }
  }


  @Override
  protected void restore(Object data) 
  {
    // The retained data argument is ignored. Retained items reach setupLayers through
    // lastItemsOverlay, which getLastNonConfigurationInstance must have set before this runs.
    setupLayers(null);
  }


  @Override
  protected void onResume() 
  {
    super.onResume();
    // Expects setOverlay to have created myLocationOverlay before the activity resumes.
    myLocationOverlay.enable();
  }

  @Override
  protected void onPause() 
  {
    myLocationOverlay.disable();
    super.onPause();
  }


  @Override
  protected int getLayout() 
  {
    return R.layout.map;
  }

  @Override
  protected int getMenuId() 
  {
    return R.menu.map_menu;
  }


  @Override
  public boolean onPrepareOptionsMenu(Menu menu) 
  {
    MenuItem item = menu.findItem(R.id.menu_satellite);
    // The title names the mode to switch to: "map mode" while satellite is on, "satellite mode"
    // otherwise.
    if (item != null)
      item.setTitle(getMap().isSatellite() ? R.string.map_mode : R.string.satellite_mode);
    item = menu.findItem(R.id.menu_route);
    // The route item is only ever turned on here, when items are shown. Its default state comes
    // from the menu resource.
    if (item != null && itemsOverlay != null) 
    {
      item.setEnabled(true);
      item.setVisible(true);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) 
  {
    boolean handled;
    switch (item.getItemId()) 
    {
      case R.id.menu_satellite:
        getHelper().toggleView();
        handled = true;
        break;
      case R.id.menu_route:
        startRoute();
        handled = true;
        break;
      default:
        handled = super.onMenuItemSelected(featureId, item);
    }
    return handled;
  }

  private void startRoute() 
  {
    if (myLocationOverlay != null && itemsOverlay != null) 
    {
      GeoPoint sourceP = myLocationOverlay.getMyLocation();
      boolean walkingMode = false;
      MapOverlayItem item = (MapOverlayItem) itemsOverlay.getFocus();
      // The focused item is used. With no focus, a single-item overlay uses its only item;
      // otherwise the user is asked to choose.
      if (item == null && itemsOverlay.size() == 1)
        item = (MapOverlayItem) itemsOverlay.getItem(0);
      
      if (item == null)
      {
        GUIUtils.showToast(this, R.string.choose_object_for_route);
      }
      else 
      {
        GeoPoint destP = item.getPoint();
        AbstractMapObject o = item.getModel();
        // Walking mode is used only for ProfileData within MAX_DIST. For example, a distance of
        // 850 gives walking and 1200 does not.
        if (o instanceof ProfileData) // close enough objects are reached on foot
          walkingMode = ((ProfileData) o).getDistance() <= MAX_DIST;
        float[] source = null, dest = null;
        if (sourceP != null) 
        {
          // E6 coordinates become degrees, for example 55751244 / 1e6 = 55.751244. An unknown
          // source or destination is passed to the intent as null.
          source = new float[] { sourceP.getLatitudeE6() / 1e6f, sourceP.getLongitudeE6() / 1e6f };
        }
        if (destP != null) 
        {
          dest = new float[] { destP.getLatitudeE6() / 1e6f, destP.getLongitudeE6() / 1e6f };
        }
        startActivity(Gartador.googleMapsIntent(this, source, dest, walkingMode));
      }
    }
  }
  
  /**
   * Enabled and clickable are always set together, so the button never looks enabled while
   * ignoring clicks.
   */
  private void updateLoadMoreButton(boolean isActive) 
  {
    if (loadMoreBtn != null) 
    {
      loadMoreBtn.setEnabled(isActive);
      loadMoreBtn.setClickable(isActive);
    }
  }

  @Override
  protected ApiMethodsSupport<?> createApiMethodsSupport()
  {
    return new ApiMethodsSupport<GroupedItemsList>(this, new ApiMethodsSupport.RequestCallback<GroupedItemsList>() 
    {
      @Override
      protected boolean filterOperation(int token, Operation operation) 
      {
        // Only results for the rebuilt builder's operation are handled; the token is not checked.
        // With no builder, every result is ignored.
        return rb != null && operation == rb.getOperation();
      }

      @Override
      protected void processSuccess(int token, Operation operation, String ret, Uri uri, final GroupedItemsList model)
      {
        // An empty or null page means there is nothing more to load, so load-more stays disabled.
        if (model == null || model.isEmpty()) 
        {
          if(DEBUG) Log.d("MapA", "model is empty");
          runOnUiThread(new Runnable() {
            public void run() {
              updateLoadMoreButton(false);
            }
          });
          return;
        }
        
        if(DEBUG) Log.d("MapA", "model is NOT null and NOT empty. model size: "+ model.size());
        final ArrayList<Object> result = new ArrayList<Object>(model.size());
        for (int i = 0; i < model.size(); i++) 
        {
          Object e = model.get(i);
          // Placeholder FictionElement entries, non-map objects and hidden objects are dropped
          // before the page is merged.
          if (!(e instanceof GroupedItemsList.FictionElement) && e instanceof AbstractMapObject &&
              !((AbstractMapObject) e).isHidden()) 
          {
            result.add(e);
          }
        }
        
        runOnUiThread(new Runnable() {
          public void run() {
            // Re-enabled even if every element of the page was filtered out, since the page itself
            // was not empty.
            updateLoadMoreButton(true);
          }
        });
        
        if (itemsOverlay != null && getMap() != null  && getMap().getController() != null) 
        {
          // The overlays and the map controller are touched only on the UI thread; the new page is
          // merged with the items already on the map before the layers are rebuilt.
          runOnUiThread(new Runnable() 
          {
            public void run() {
              final ArrayList<? extends AbstractMapObject> items;
              {            
                items = addItems(result);
              }
              
              setupLayers(items);
              
              MapObjectsOverlay overlay = itemsOverlay;
              MapController controller = getMap().getController();
              Rect bounds = overlay.getBounds();
              
              if (bounds != null)
                controller.zoomToSpan(bounds.width(), bounds.height());
              
              if (getHelper() != null && getMap() != null)
                getHelper().setSpanZoomLevel(getMap().getZoomLevel());
              
              GeoPoint center = overlay.getCenter();
              if(DEBUG) Log.d("MapA", "Center "+center);
              controller.setCenter(overlay.getCenter());
            }
          });
          
        }
        else
        {
          // Without an overlay, map or controller the page is not shown; the state of each is
          // reported as an error event instead.
          final StringBuilder builderInfo = new StringBuilder(200);
          
          builderInfo.append("itemsOverlay=").append(itemsOverlay).append(";\n").
                      append("getMap()=").append(getMap()).append(";\n");
          
          if (getMap() != null)
            builderInfo.append("getMap().getController()=").append(getMap().getController());
          
          FlurryHelper.onError("NPE in MapActivity", builderInfo.toString(), "NullPointerException");
        }
      }

      @Override 
      public Class<GroupedItemsList> getModelClass() {
        return GroupedItemsList.class;
      }
    });
  }

  /**
   * Appends the model elements of each MapObjectsOverlay currently on the map to the given list
   * and returns that same list. The new page comes first, followed by the items already shown.
   */
  private ArrayList addItems(ArrayList mapItems) 
  {
    List<Overlay> overlays = getMap().getOverlays();    
    for (Overlay o : overlays) {
      if(o instanceof MapObjectsOverlay){
        ArrayList items = ((MapObjectsOverlay)o).getModelElements();
        mapItems.addAll(items);
      }
    }
    return mapItems;
  }
  
  @Override
  public Map<String, String> getEventParameters() {
    Map<String, String> params = new HashMap<String, String>();
    // itemType is null until prepareOverlay has found at least one item.
    params.put("type", FlurryEventStrategy.processMap(itemType));
    return params;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (loadMoreBtn != null) {
      // Saves whether load-more was enabled; initialize restores it when recreated with a saved
      // state.
      outState.putBoolean(EXTRA_LOAD_MORE, loadMoreBtn.isEnabled());
    }
  }

 @Override
  public Object onRetainNonConfigurationInstance() {
    OverlayItemsHolder state = new OverlayItemsHolder();
    if (itemsOverlay != null) 
    {
      // Items are retained only when an overlay exists; otherwise items stays null and the
      // intent's provider is used again.
      state.items = itemsOverlay.getModelElements();
    }
    state.parent = super.onRetainNonConfigurationInstance();
    
    return state;
  }
  

  @Override
  public Object getLastNonConfigurationInstance() 
  {
    
    // Unwraps the holder built by onRetainNonConfigurationInstance. It keeps the items in
    // lastItemsOverlay as a side effect and returns the base class's own object, so the base class
    // sees what it retained.
    final OverlayItemsHolder state = (OverlayItemsHolder) super.getLastNonConfigurationInstance();
    Object ret = null;
    if (state != null) 
    {
      lastItemsOverlay = state.items;      
      ret = state.parent;
    }

    return ret;
  }  
 
}
