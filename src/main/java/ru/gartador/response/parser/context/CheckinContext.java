/*
 * Builds a CheckinData from a posted PlaceData plus the url and text fields of the reply. Values
 * are gathered first, and the check-in is assembled only in processResults, so getModel and
 * getCheckinData return null until then.
 */
package ru.gartador.response.parser.context;

import android.net.Uri;
import android.util.Log;

import java.io.Serializable;

import ru.gartador.Constants;
import ru.gartador.data.CheckinData;
import ru.gartador.data.PlaceData;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.utils.Format;

public class CheckinContext extends ParserContext {
    private static final String TAG = "CheckinC";
    private CheckinData checkinData = null;
    private PlaceData placeData = null;
    /**
     * Starts as an empty string so that a reply without url or text still yields non-null values.
     */
    private String url = "";
    private String text = "";

    public CheckinContext() {
        defineSimpleResultHandler(new CheckinHandler());
    }

    @Override
    public Serializable getModel() {
        return checkinData;
    }

    public CheckinData getCheckinData() {
        return checkinData;
    }

    @Override
    public void postData(Object data) {
        // Only PlaceData is kept; if none is posted, the check-in is built from null.
        if (data instanceof PlaceData)
            placeData = (PlaceData) data;
    }

    @Override
    public Uri processResults() {
        // A new CheckinData is created on each call, replacing any earlier one.
        checkinData = new CheckinData(placeData);
        checkinData.setUrl(url);
        checkinData.setPostCheckinText(text);
        // Logging only happens when API debugging is switched on.
        if (Constants.DEBUG_API) {
            Log.d(TAG, Format.entityToString(placeData));
            Log.d(TAG, Format.entityToString(checkinData));
        }
        return super.processResults();
    }

    class CheckinHandler extends SimpleResultHandler {
        @Override
        public void handleValue(String key, String text) {
            if ("url".equals(key))
                url = text;
            else if ("text".equals(key))
                CheckinContext.this.text = text;
        }
    }
}
