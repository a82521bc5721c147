/*
 * Parses a location reply through a LocationProcessor that is bound to this context. Every
 * key/value pair is forwarded to the processor. The LocationData posted back is kept as the model.
 * processResults must run before destroy, because destroy unbinds the processor and drops it.
 */
package ru.gartador.response.parser.context;

import android.net.Uri;

import java.io.Serializable;

import ru.gartador.data.LocationData;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.processor.LocationProcessor;

public class AddressLocationContext extends ParserContext {
	private LocationData location = null;
	/**
	 * One processor per context; its context link is set in the constructor and cleared in
	 * destroy.
	 */
	private LocationProcessor processor = new LocationProcessor();

	public AddressLocationContext() {
		processor.setContext(this);
		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String text) {
				processor.processValue(key, text);
			}
		});
	}

	/**
	 * Stores the location data posted to this context.
	 * 
	 * @param data
	 *            a {@link LocationData} object; other objects are ignored
	 */
	@Override
	public void postData(Object data) {
		// A later LocationData replaces an earlier one; if none is posted, getModel returns null.
		if (data instanceof LocationData)
			location = (LocationData) data;
	}

	@Override
	public Uri processResults() {
		// Flushes the processor before the base processing runs, so anything it still holds
		// reaches this context first.
		processor.syncData();

		return super.processResults();
	}

	@Override
	public void destroy() {
		super.destroy();
		// Clears the back-reference before dropping the processor; after this, processResults
		// would fail on the null processor.
		processor.setContext(null);
		processor = null;
	}

	@Override
	public Serializable getModel() {
		return location;
	}
}
