/*
 * Builds an INVITE_CONTACT_DETAILS request in which every contact id goes into one shared
 * "invitation_contacts" group as repeated "contact_id" entries.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.ParametersGroup;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class InviteContactDetailsRequestBuilder  extends RequestBuilder {
	private ParametersGroup mainGroup;
	public InviteContactDetailsRequestBuilder(Context context,
			RequestPerformer<?> support) {
		super(context, support);
	}

	public InviteContactDetailsRequestBuilder addContactId(long id){
		// The group is created and registered with the request only on the first id, so later ids
		// join it instead of adding more groups.
		if(mainGroup == null){
			mainGroup = new ParametersGroup();
			mainGroup.setName("invitation_contacts");
			addParameter(mainGroup);
		}
		mainGroup.addSimpleParameter("contact_id", String.valueOf(id));
		return this;
	}

	@Override
	public void clear() {
		super.clear();
		// Forgetting the group makes the next addContactId after clear create and register a fresh
		// one.
		mainGroup = null;
	}

	@Override
	public Operation getOperation() {
		return Operation.INVITE_CONTACT_DETAILS;
	}

}
