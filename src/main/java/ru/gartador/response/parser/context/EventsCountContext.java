/*
 * Reads the event_count value of a reply into an EventsCountData model, which stays null if that
 * key is absent.
 */
package ru.gartador.response.parser.context;

import ru.gartador.data.EventsCountData;
import ru.gartador.response.parser.ParserContext;

public class EventsCountContext extends ParserContext {
	static final String TAG = "EventsCountC";
	private long timestamp = 0;
	private EventsCountData data;

	public EventsCountContext() {
		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String text) {
				// Both keys are parsed as numbers, and non-numeric text makes the parse throw
				// NumberFormatException.
				if ("time".equals(key))
					timestamp = Long.parseLong(text);
				else if ("event_count".equals(key))
					data = new EventsCountData(Integer.parseInt(text));
			}
		});
	}

	@Override
	public EventsCountData getModel() {
		return data;
	}
}
