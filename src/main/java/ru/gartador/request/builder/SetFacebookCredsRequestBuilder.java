package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.social.SocialInfo;
import ru.gartador.utils.RequestPerformer;

/**
 * Builder for setting Facebook authentication information
 * 
 *
 */
public class SetFacebookCredsRequestBuilder extends RequestBuilder{

	public SetFacebookCredsRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}

	@Override
	public Operation getOperation() {
		return Operation.SET_FACEBOOK_CREDS;
	}
	
	/**
	 * Set information about user to this builder and it will prepare
	 * request's parameters by itself.
	 * 
	 * @param info information about user.
	 * @return Builder to allow next operations.
	 */
	public SetFacebookCredsRequestBuilder setInfo(SocialInfo info) {
		String facebookId = info.getUserId();
		if (facebookId != null) {
			addSimpleParameter("facebook_id", facebookId);
		} else {
			throw new IllegalArgumentException("Facebook ID is null");
		}
		return this;
	}

}
