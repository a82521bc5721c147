/*
 * Builds a request that revokes a change of the login email or phone, chosen by an integer type
 * code.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class RevokeAuthChangeRequestBuilder extends RequestBuilder {
	public static final int TYPE_EMAIL = 0;
	public static final int TYPE_PHONE = 1;

	public RevokeAuthChangeRequestBuilder(Context ctx,
			RequestPerformer<?> performer) {
		super(ctx, performer);
	}

	public RevokeAuthChangeRequestBuilder setType(int type) {
		// TYPE_EMAIL maps to "email" and TYPE_PHONE to "phone". Any other code adds nothing, so
		// type stays unset.
		switch (type) {
		case TYPE_EMAIL:
			addSimpleParameter("type", "email");
			break;
		case TYPE_PHONE:
			addSimpleParameter("type", "phone");
			break;
		}
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.REVOKE_AUTH_CHANGE;
	}
}
