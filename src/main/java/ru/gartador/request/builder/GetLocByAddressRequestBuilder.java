/*
 * Builds the Operation.GET_LOC_BY_COORDS request from latitude and longitude passed as ints.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.Format;
import ru.gartador.utils.RequestPerformer;

public class GetLocByAddressRequestBuilder extends RequestBuilder
{
    public GetLocByAddressRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Format.floatCoord converts the int before it is added, so callers pass the integer form and
     * the request carries whatever string that method returns.
     */
    public GetLocByAddressRequestBuilder setLat(int lat)
    {
        addSimpleParameter("lat", Format.floatCoord(lat));
        return this;
    }
    
    public GetLocByAddressRequestBuilder setLng(int lng)
    {
        addSimpleParameter("lng", Format.floatCoord(lng));
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.GET_LOC_BY_COORDS;
    }
}
