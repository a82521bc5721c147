/*
 * Builds an INVITE_SOCIAL_ALL request, a SocialRequestBuilder whose only own parameter is
 * "group_type", passed exactly as the caller gives it.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class InviteSocialAllRequestBuilder extends SocialRequestBuilder {

	public InviteSocialAllRequestBuilder(Context context,
			RequestPerformer<?> support) {
		super(context, support);
	}

	public InviteSocialAllRequestBuilder setGroupType(String value){
		addSimpleParameter("group_type", value);

		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.INVITE_SOCIAL_ALL;
	}

}
