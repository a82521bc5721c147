package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

/**
 * Basic builder for all social networks request builders with setting flags of which networks
 * you need get contact lists from 
 * 
 *
 */
public abstract class SocialRequestBuilder extends RequestBuilder {

	public SocialRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}
	
	public SocialRequestBuilder setFacebook(boolean facebook) {
		if (facebook) {
			addSimpleParameter("get_facebook", true);
		}
		return this;
	}
	
	public SocialRequestBuilder setVkontakte(boolean vkontakte) {
		if (vkontakte) {
			addSimpleParameter("get_vkontakte", true);
		}
		return this;
	}
	
	public SocialRequestBuilder setTwitter(boolean twitter) {
		if (twitter) {
			addSimpleParameter("get_twitter", true);
		}
		return this;
	}
	
	public SocialRequestBuilder setContacts(boolean contacts) {
		if (contacts) {
			addSimpleParameter("get_address_book", true);
		}
		return this;
	}

}
