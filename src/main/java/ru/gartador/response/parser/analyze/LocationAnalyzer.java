/*
 * Stores the parsed position in the location info URI. It also copies the position's nearest exact
 * address into the current user's "address" column, and returns the location URI.
 */
package ru.gartador.response.parser.analyze;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.PositionData;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.context.LocationContext;
import ru.gartador.service.GartadorService;

public class LocationAnalyzer extends ContextAnalyzer<LocationContext> {
    @Override
    public Uri analyze(LocationContext parserContext, GartadorService context) {
        PositionData data = parserContext.getPositionData();

        ContentValues cv = PositionData.Contract.toContentValues(data, new ContentValues(PositionData.Contract.COLUMNS.length));

        ContentResolver r = context.getContentResolver();

        r.update(GartadorContentProvider.Helper.URI_LOCATION_INFO, cv, null, null);

        // to use nearest location as our current address
        cv.clear();
        // The same map is cleared and reused, so the user update sends only the address column.
        // The update has no selection.
        cv.put("address", data.getNearestExactly());
        r.update(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv, null, null);

        return GartadorContentProvider.Helper.URI_LOCATION_INFO;
    }
}
