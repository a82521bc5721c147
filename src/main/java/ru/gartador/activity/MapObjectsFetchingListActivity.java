/*
 * List activity whose fetched elements can also be shown on a map. The map is always available,
 * and its provider is built from a copy of the adapter's non-placeholder elements with the chosen
 * icon set. The map button first postpones unbinding from the API service, then hands the click to
 * the action bar support if there is one.
 */
package ru.gartador.activity;

import android.view.View;

import ru.gartador.data.AbstractMapObject;
import ru.gartador.utils.ActionBarSupport;
import ru.gartador.utils.CommonMapObjectsProvider;
import ru.gartador.utils.MapObjectsProvider;

/**
 * List activity whose fetched items can also be shown on a map.
 */ 
abstract class MapObjectsFetchingListActivity<MT extends AbstractMapObject> 
       extends FetchingListActivity<MT> 
{
  
  @Override
  protected boolean isMapAvailable() {
    return true;
  }
  
  /**
   * Whether the map should use the alternative icons for the items.
   */
  protected boolean isMapAlternativeIcons() {
    return false;
  }
  
  @Override
  protected MapObjectsProvider createMapObjectsProvider() {
    return new CommonMapObjectsProvider(getAdapter().copyNonFictionElements(),
                                        isMapAlternativeIcons());
  }
  
  private View.OnClickListener listener = new View.OnClickListener() {
    @Override
    public void onClick(View v) 
    {
      // Postponed before the click is handed on, so the API binding is not dropped while switching
      // to the map.
      postponeApiUnbind();
      final ActionBarSupport actionBarSupport = getActionBarSupport();
      if (actionBarSupport != null) 
        actionBarSupport.onClick(v);
    }
  };
  
  @Override
  public View.OnClickListener getMapButtonListener() {
    return listener;
  }
}
