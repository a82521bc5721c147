/*
 * Captures a parsed PositionData and the response's auth flag, then combines them when results are
 * processed. The simple value handler sets auth from the "auth" field, and postData stores the
 * position object. processResults copies auth onto the position before delegating to the base
 * class, so a PositionData must have been posted by then. getAnalyzer supplies one shared
 * LocationAnalyzer instance.
 */
package ru.gartador.response.parser.context;

import android.net.Uri;

import ru.gartador.data.PositionData;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.analyze.LocationAnalyzer;

public class LocationContext extends ParserContext {
    
    private static final LocationAnalyzer ANALYZER = new LocationAnalyzer();
	
	/**
	 * Only the exact value "1" counts as true; any other value, including "true", sets it false.
	 */
	boolean auth = false;
	PositionData positionData;
	
	public LocationContext() {
		defineSimpleResultHandler(new LocationHandler());
	}
	
	public PositionData getPositionData() {
		return positionData;
	}
	
	@Override
	public void postData(Object data) {
		positionData = (PositionData)data;
	}

	@Override
	public Uri processResults() {
	    positionData.setAuth(auth);
		return super.processResults();
	}
	
	class LocationHandler extends SimpleResultHandler {
		
		@Override
		public void handleValue(String name, String value) {
			if ("auth".equals(name)) {
				auth = "1".equals(value);
			}
		}
	}
	
    @Override
    protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
        return (ContextAnalyzer<T>)ANALYZER;
    }
}
