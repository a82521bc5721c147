/*
 * Abstract base over PlatformNotifierRequestBuilder that adds email and phone parameters,
 * rejecting null values before anything is added.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.utils.RequestPerformer;

public abstract class EmailPhoneRequestBuilder extends PlatformNotifierRequestBuilder
{
    public EmailPhoneRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Throws IllegalArgumentException on null, so no parameter is added; the return type is this
     * base class, so a chained call loses the subclass type.
     */
    public EmailPhoneRequestBuilder setEmail(String value)
    {
        if(value == null)
            throw new IllegalArgumentException("Email is null");
        
        addSimpleParameter("email", value);
        return this;
    }
    
    public EmailPhoneRequestBuilder setPhone(String value)
    {
        if(value == null)
            throw new IllegalArgumentException("Phone is null");
        
        addSimpleParameter("phone", value);
        return this;
    }
}
