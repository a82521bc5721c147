/*
 * Builds the login request for the app's own login/password pair, taking the values either
 * directly or from a SessionInfo, and records the credentials as meta info on the resulting
 * RequestDescription.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.RequestDescription;
import ru.gartador.service.auth.LoginType;
import ru.gartador.service.auth.SessionInfo;
import ru.gartador.utils.RequestPerformer;

/**
 * Default request-builder that sends login/password pair to authorize
 * 
 *
 */
public class SimpleLoginRequestBuilder extends LoginRequestBuilder {

    public SimpleLoginRequestBuilder(Context context, RequestPerformer<?> support) {
        super(context, support);
    }

    @Override
    public LoginType getLoginType() {
        return LoginType.GARTADOR;
    }

    /**
     * Set login and password
     * 
     * @param login user's login
     * @param pwd user's password
     * @return Builder to allow method chain
     */
    public SimpleLoginRequestBuilder setLoginPwd(String login, String pwd) {
        // Both values must be non-null; otherwise nothing is added, and the exception message
        // shows the login and prints a present password as *** or a missing one as null.
        if (login != null && pwd != null) {
            addSimpleParameter("login", login);
            addSimpleParameter("pwd", pwd);
            
            // Alongside the parameters, the meta info records the password as auth, GARTADOR as
            // the resolver and the login as id.
            RequestDescription rd = getResult();
            rd.addMetaInfo("auth", pwd);
            rd.addMetaInfo("resolver", LoginType.GARTADOR.name());
            rd.addMetaInfo("id", login);
        } else {
            throw new IllegalArgumentException("Login information is not full: " 
                    + login + ", " + (pwd == null ? null : "***"));
        }
        return this;
    }
    
    @Override
    public LoginRequestBuilder setSessionInfo(SessionInfo info) {
        // The identifier is used as the login and the authority as the password, so a SessionInfo
        // missing either one throws.
        return setLoginPwd(info.getIdentifer(), info.getAuthority());
    }

}
