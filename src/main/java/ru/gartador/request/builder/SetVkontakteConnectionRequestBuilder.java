/*
 * Builds the request that links a VK account to the current user, filling in the VK user id, a
 * hash derived from it, and the access token and its expiry from a VKInfo.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.Constants;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.social.vkontakte.VKInfo;
import ru.gartador.utils.Format;
import ru.gartador.utils.RequestPerformer;

public class SetVkontakteConnectionRequestBuilder extends RequestBuilder {

	public SetVkontakteConnectionRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}

	public SetVkontakteConnectionRequestBuilder setInfo(VKInfo info) {
		String userId = info.getUserId();
		// Only the user id is checked; the access token is added without any check.
		if (userId == null) {
			throw new IllegalArgumentException("VK ID is null");
		}
		StringBuffer sb = new StringBuffer();
		addSimpleParameter("vkontakte_uid", userId);

		// The secret key is the Format.getMd5 hash of the user id, an underscore and
		// Constants.GARTADOR_SECRET; for example, uid 42 hashes the string "42_" followed by that
		// constant.
		sb.append(userId).append("_").append(Constants.GARTADOR_SECRET);
		String hashedSecret = Format.getMd5(sb.toString());

		addSimpleParameter("vkontakte_secret_key", hashedSecret);
        addSimpleParameter("vkontakte_access_token_expires", String.valueOf(info.getExpires()));
        addSimpleParameter("vkontakte_access_token", info.getAccessToken());

		return this;
	}
	
	/**
	 * The flag is added without any check.
	 */
	public SetVkontakteConnectionRequestBuilder setVkontakteAction(String actionFlag) {
		addSimpleParameter("vkontakte_action_flag", actionFlag);
		return this;
	}
	
    @Override
    public Operation getOperation() {
        return Operation.SET_VKONTAKTE_CREDS;
    }

}
