/*
 * Builds a login request for a VK account. setVKUid adds the uid, a hash derived from it and meta
 * info naming the VK resolver, while setExpiration and setAccessToken add the token details.
 * setSessionInfo fills in only the uid from a stored session.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.Constants;
import ru.gartador.request.RequestDescription;
import ru.gartador.service.auth.LoginType;
import ru.gartador.service.auth.SessionInfo;
import ru.gartador.utils.Format;
import ru.gartador.utils.RequestPerformer;

/**
 * Builder for a login request with a VK account.
 * 
 *
 */
public class VKLoginRequestBuilder extends LoginRequestBuilder {

    public VKLoginRequestBuilder(Context context, RequestPerformer<?> support) {
        super(context, support);
    }

    @Override
    public LoginType getLoginType() {
        return LoginType.VKONTAKTE;
    }

    /**
     * The secret key is the Format.getMd5 hash of the uid, an underscore and
     * Constants.GARTADOR_SECRET, derived the same way as in SetVkontakteConnectionRequestBuilder;
     * a null uid adds nothing and throws.
     */
    public VKLoginRequestBuilder setVKUid(String vkUid) {
        if (vkUid != null) {
            addSimpleParameter("vkontakte_uid", vkUid);

            StringBuffer sb = new StringBuffer();
            sb.append(vkUid).append("_").append(Constants.GARTADOR_SECRET);
            String hashedSecret = Format.getMd5(sb.toString());

            addSimpleParameter("vkontakte_secret_key", hashedSecret);
            
            // No auth meta info is stored here, only the resolver and the uid as id.
            RequestDescription rd = getResult();
            rd.addMetaInfo("resolver", LoginType.VKONTAKTE.name());
            rd.addMetaInfo("id", vkUid);
        } else {
            throw new IllegalArgumentException("VK ID is null");
        }
        return this;
    }

    public VKLoginRequestBuilder setExpiration(long expiration) {
        addSimpleParameter("vkontakte_access_token_expires", String.valueOf(expiration));
        return this;
    }

    /**
     * The token is added without any check.
     */
    public VKLoginRequestBuilder setAccessToken(String accessToken) {
        addSimpleParameter("vkontakte_access_token", accessToken);
        return this;
    }
    
    @Override
    public LoginRequestBuilder setSessionInfo(SessionInfo info) {
        // Only the identifier is read and the session's authority is ignored, so the token and its
        // expiry have to be set separately.
        setVKUid(info.getIdentifer());
        return this;
    }

}
