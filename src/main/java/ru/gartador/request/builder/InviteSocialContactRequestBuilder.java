/*
 * Builds an INVITE_SOCIAL_CONTACT request with a single "id" parameter, the contact id as decimal
 * text; setId returns the builder so calls can chain before execution.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class InviteSocialContactRequestBuilder extends RequestBuilder {

    public InviteSocialContactRequestBuilder(Context context,
	    RequestPerformer<?> support) {
	super(context, support);
    }

    public InviteSocialContactRequestBuilder setId(long id){
	addSimpleParameter("id", String.valueOf(id));

	return this;
    }

    @Override
    public Operation getOperation() {
	return Operation.INVITE_SOCIAL_CONTACT;
    }

}
