/*
 * Base for list activities that fetch their data once and never reload it. The adapter is a
 * OneTimeLoadAdapter built from the renderer, the subclass's canBeIndexed answer and the request
 * token. The callback is the default RBAdapterCallback, and canBeReloaded always returns false.
 */
package ru.gartador.activity;

import android.content.Context;

import ru.gartador.data.UniqueObject;
import ru.gartador.request.RequestBuilder;
import ru.gartador.widget.ModelListAdapter;
import ru.gartador.widget.OneTimeLoadAdapter;
import ru.gartador.widget.RequestBuilderAdapter;

/**
 * Activities derived from this one load their data once and cannot be reloaded.
 * @param <MT> element type
 */
abstract class OneTimeLoadListActivity<MT extends UniqueObject> extends
    RequestBuilderListActivity<MT, RequestBuilder, OneTimeLoadAdapter<MT>> {
    
    @Override
    protected RequestBuilderAdapter.RBAdapterCallback<MT, RequestBuilder, OneTimeLoadAdapter<MT>> createCallback() {
        return new RequestBuilderAdapter.RBAdapterCallback<MT, RequestBuilder, OneTimeLoadAdapter<MT>>();
    }

    @Override
    protected OneTimeLoadAdapter<MT> createAdapter(final Context context,
                                                   final ModelListAdapter.ElementRenderer<MT> renderer) {
        // canBeIndexed is asked here, while the adapter is created, so subclasses must answer it
        // before their own setup has run.
        return new OneTimeLoadAdapter<MT>(context, renderer, canBeIndexed(), getRequestToken());
    }

    @Override
    protected boolean canBeReloaded() {
        return false;
    }
    
    /** @return true if data can be indexed; false otherwise */
    protected abstract boolean canBeIndexed();
    
}
