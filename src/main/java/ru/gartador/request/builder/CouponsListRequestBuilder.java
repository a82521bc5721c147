/*
 * Builds the paged Operation.COUPONS_LIST request and restores it from a Parcel: CREATOR reads a
 * RequestDescription and passes it to the description constructor, which puts the saved offset
 * back.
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

public class CouponsListRequestBuilder extends ListRequestBuilder
{
    public CouponsListRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Scans the description's simple parameters for the first one named "offset" and hands it to
     * setOffset; if there is none, the offset stays as super(rd) left it.
     */
    public CouponsListRequestBuilder(RequestDescription rd)
    {
        super(rd);
        LinkedList<Parameter> list = rd.getSimpleParameters().getChildren();
        for(Parameter p : list)
        {
            if("offset".equals(p.getName()))
            {
                // The matching parameter must be a ParameterValue, or this cast throws
                // ClassCastException.
                setOffset((ParameterValue)p);
                break;
            }
        }
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.COUPONS_LIST;
    }
    
    public static final Parcelable.Creator<CouponsListRequestBuilder> CREATOR = new Parcelable.Creator<CouponsListRequestBuilder>()
        {
            @Override
            public CouponsListRequestBuilder createFromParcel(Parcel source)
            {
                // Reads with RequestDescription's class loader so the parcelled type can be
                // resolved, then goes through the description constructor to recover the offset.
                return new CouponsListRequestBuilder((RequestDescription)source.readParcelable(RequestDescription.class.getClassLoader()));
            }
            
            @Override
            public CouponsListRequestBuilder[] newArray(int size)
            {
                return null;
            }
        };
}
