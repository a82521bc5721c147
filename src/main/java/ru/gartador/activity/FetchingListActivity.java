/*
 * Binds a list screen to a Fetcher adapter. It supplies the Fetcher callback, builds the adapter
 * with the screen's request token, narrows getAdapter to Fetcher, and always allows reloading.
 */
package ru.gartador.activity;

import android.content.Context;

import ru.gartador.data.UniqueObject;
import ru.gartador.request.builder.ListRequestBuilder;
import ru.gartador.widget.Fetcher;
import ru.gartador.widget.ModelListAdapter;

public abstract class FetchingListActivity<MT extends UniqueObject> extends
		RequestBuilderListActivity<MT, ListRequestBuilder, Fetcher<MT>> {
	@Override
	protected Fetcher.FetcherRequestCallback<MT> createCallback() {
		return new Fetcher.FetcherRequestCallback<MT>();
	}

	@Override
	public Fetcher<MT> createAdapter(Context context, ModelListAdapter.ElementRenderer<MT> item) {
		return new Fetcher<MT>(context, item, getRequestToken());
	}

	@Override
	public Fetcher<MT> getAdapter() {
		return (Fetcher<MT>)super.getAdapter();
	}

	@Override
	protected boolean canBeReloaded() {
		return true;
	}
}
