/*
 * Builds the Operation.EDIT_SELF_INFO request from profile fields: each chained setter adds one
 * string parameter under a fixed key and returns this.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class EditProfileRequestBuilder extends RequestBuilder
{
    public EditProfileRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * No null check is made here, unlike EmailPhoneRequestBuilder, so a null is passed straight to
     * addSimpleParameter.
     */
    public EditProfileRequestBuilder setFirstName(String s)
    {
        addSimpleParameter("first_name", s);
        return this;
    }
    
    public EditProfileRequestBuilder setLastName(String s)
    {
        addSimpleParameter("last_name", s);
        return this;
    }
    
    /**
     * The key is "bday"; the string is sent as given, with no parsing or date format check.
     */
    public EditProfileRequestBuilder setBDate(String s)
    {
        addSimpleParameter("bday", s);
        return this;
    }
    
    /**
     * The key is "sex", not "gender", and the value is passed through unchanged.
     */
    public EditProfileRequestBuilder setGender(String s)
    {
        addSimpleParameter("sex", s);
        return this;
    }
    
    /**
     * The key is "email", so setMail and the key name differ; callers and server must agree on
     * "email".
     */
    public EditProfileRequestBuilder setMail(String s)
    {
        addSimpleParameter("email", s);
        return this;
    }
    
    public EditProfileRequestBuilder setPhone(String s)
    {
        addSimpleParameter("phone", s);
        return this;
    }
    
    public EditProfileRequestBuilder setSite(String s)
    {
        addSimpleParameter("site", s);
        return this;
    }
    
    public EditProfileRequestBuilder setBlog(String s)
    {
        addSimpleParameter("blog", s);
        return this;
    }

    public EditProfileRequestBuilder setSkype(String s)
    {
        addSimpleParameter("skype", s);
        return this;
    }
    
    public EditProfileRequestBuilder setIcq(String s)
    {
        addSimpleParameter("icq", s);
        return this;
    }
    
    @Override
    public Operation getOperation()
    {
        return Operation.EDIT_SELF_INFO;
    }
}
