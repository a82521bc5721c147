/*
 * Parses a list of SocialEventData, also reading timestamp, and wraps the elements in a
 * SocialEventsList each time the model is requested.
 */
package ru.gartador.response.parser.context;

import android.util.Log;

import ru.gartador.Constants;
import ru.gartador.data.SocialEventData;
import ru.gartador.data.SocialEventsList;
import ru.gartador.response.parser.ParserContext;

public class EventsListContext extends ListResultContext<SocialEventData> {
	private static final String TAG = "EventsListC";
	private static final boolean DEBUG = Constants.DEBUG_PARSER;

	private long timestamp = 0;

	public EventsListContext() {
		super(SocialEventData.class);

		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String text) {
				// Key logging is controlled by the parser debug constant.
				if (DEBUG)
					Log.d(TAG, key);

				if ("timestamp".equals(key))
					timestamp = Long.parseLong(text);
			}
		});
	}

	@Override
	public SocialEventsList getModel() {
		// A new wrapper is built on each call around the current element list.
		return new SocialEventsList(getElements());
	}
}
