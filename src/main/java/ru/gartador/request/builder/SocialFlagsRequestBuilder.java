/*
 * Base for requests that toggle boolean social flags. Each setter adds one keyed flag through the
 * boolean form of addSimpleParameter and returns the builder for chaining.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.RequestBuilder;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

/**
 * @see SocialRequestBuilder
 *
 */
public abstract class SocialFlagsRequestBuilder extends RequestBuilder {

	public SocialFlagsRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}
	
	/**
	 * Lets a subclass wrap an existing RequestDescription instead of starting from a context and a
	 * performer.
	 */
	protected SocialFlagsRequestBuilder(RequestDescription rd) {
		super(rd);
	}
	
	/**
	 * These setters add the parameter even when the value is false, whereas SocialRequestBuilder's
	 * setters add one only for true.
	 */
	public SocialFlagsRequestBuilder setOnLivejournal(boolean value) {
		addSimpleParameter("on_livejournal", value);
		return this;
	}
	
	public SocialFlagsRequestBuilder setOnPush(boolean value) {
		addSimpleParameter("on_pushn", value);
		return this;
	}
	
	public SocialFlagsRequestBuilder setOnFacebook(boolean value) {
		addSimpleParameter("on_facebook", value);
		return this;
	}
	
	public SocialFlagsRequestBuilder setOnTwitter(boolean value) {
		addSimpleParameter("on_twitter", value);
		return this;
	}
	
	public SocialFlagsRequestBuilder setOnVkontakte(boolean value) {
		addSimpleParameter("on_vkontakte", value);
		return this;
	}

}
