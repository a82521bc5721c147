/*
 * Builds a Facebook login request: setFbUid adds the user id and a key derived from it, then
 * records meta info on the result description.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.Constants;
import ru.gartador.request.RequestDescription;
import ru.gartador.service.auth.LoginType;
import ru.gartador.service.auth.SessionInfo;
import ru.gartador.utils.Format;
import ru.gartador.utils.RequestPerformer;

public class FacebookLoginRequestBuilder extends LoginRequestBuilder
{
    public FacebookLoginRequestBuilder(Context context, RequestPerformer<?> support)
    {
        super(context, support);
    }
    
    @Override
    public LoginType getLoginType()
    {
        return LoginType.FACEBOOK;
    }
    
    public FacebookLoginRequestBuilder setFbUid(String fbUid)
    {
        if(fbUid == null)
            throw new IllegalArgumentException("FB ID is null");
        addSimpleParameter("facebook_uid", fbUid);
        // The key is Format.getMd5 of the id, an underscore and a constant from Constants, so it
        // changes if either part changes.
        addSimpleParameter("facebook_secret_key", Format.getMd5(fbUid + "_" + Constants.GARTADOR_SECRET));
        RequestDescription result = this.getResult();
        // Tags the description with LoginType.FACEBOOK's name as "resolver" and the raw id as
        // "id".
        result.addMetaInfo("resolver", LoginType.FACEBOOK.name());
        result.addMetaInfo("id", fbUid);
        return this;
    }

    @Override
    public LoginRequestBuilder setSessionInfo(SessionInfo info)
    {
        // Delegates to setFbUid with the session identifier; a null identifier throws
        // IllegalArgumentException.
        return this.setFbUid(info.getIdentifer());
    }
}
