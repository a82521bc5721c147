/*
 * Fixes the place-data renderer for every map-object list activity that shows places.
 */
package ru.gartador.activity;

import ru.gartador.data.PlaceData;
import ru.gartador.utils.Renderers;
import ru.gartador.widget.ModelListAdapter;

abstract class PlacesFetchingListActivity extends MapObjectsFetchingListActivity<PlaceData> {
	@Override
	protected ModelListAdapter.ElementRenderer<PlaceData> createRenderer() {
		return Renderers.PLACE_DATA_RENDERER;
	}
}
