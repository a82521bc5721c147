/*
 * Abstract base for form builders over SocialFlagsRequestBuilder: subclasses must supply setText,
 * while setId, setPhoto and setDiscount are optional hooks.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.graphics.Bitmap;

import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

public abstract class FormActivityRequestBuilder extends SocialFlagsRequestBuilder
{
    public FormActivityRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    protected FormActivityRequestBuilder(RequestDescription rd)
    {
        super(rd);
    }
    
    public abstract FormActivityRequestBuilder setText(String t);
    
    /**
     * Does nothing and returns this, as do setPhoto and setDiscount, so they chain on any
     * subclass; only an override makes them add anything.
     */
    public FormActivityRequestBuilder setId(long t)
    {
        return this;
    }
    
    public FormActivityRequestBuilder setPhoto(Bitmap b)
    {
        return this;
    }

    public FormActivityRequestBuilder setDiscount(boolean value)
    {
        return this;
    }

}
