/*
 * Builds the paged Operation.COUPONS_USED_LIST request. CREATOR reads a RequestDescription from a
 * Parcel and hands it to the description constructor, so a recreated builder gets its offset back.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

import ru.gartador.request.Operation;
import ru.gartador.request.Parameter;
import ru.gartador.request.ParameterValue;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

public class CouponsUsedListRequestBuilder extends ListRequestBuilder
{
    public CouponsUsedListRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Walks the simple parameters of the description and stops at the first one named "offset",
     * passing it to setOffset; a description without one leaves the offset as super(rd) set it.
     */
    public CouponsUsedListRequestBuilder(RequestDescription rd)
    {
        super(rd);
        LinkedList<Parameter> list = rd.getSimpleParameters().getChildren();
        for(Parameter p : list)
        {
            if("offset".equals(p.getName()))
            {
                // A parameter named "offset" that is not a ParameterValue makes this cast throw
                // ClassCastException.
                setOffset((ParameterValue)p);
                break;
            }
        }
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.COUPONS_USED_LIST;
    }
    
    public static final Parcelable.Creator<CouponsUsedListRequestBuilder> CREATOR = new Parcelable.Creator<CouponsUsedListRequestBuilder>()
        {
            @Override
            public CouponsUsedListRequestBuilder createFromParcel(Parcel source)
            {
                // Uses RequestDescription's class loader to read the parcelled description, then
                // rebuilds through the constructor above.
                return new CouponsUsedListRequestBuilder((RequestDescription)source.readParcelable(RequestDescription.class.getClassLoader()));
            }
            
            @Override
            public CouponsUsedListRequestBuilder[] newArray(int size)
            {
                return null;
            }
        };
}
