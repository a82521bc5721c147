/*
 * Builds a GET_SOCIAL_FRIENDS request from address-book contacts. Each addContact call turns one
 * Contact into a "contact" group with its id, optional "emails" and "phones" subgroups made by
 * buildGroup, and its display name, then appends that group. setFirstLoad adds its flag only when
 * true.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.gartador.contacts.Contact;
import ru.gartador.contacts.ContactDetail;
import ru.gartador.request.Operation;
import ru.gartador.request.ParametersGroup;
import ru.gartador.utils.RequestPerformer;

public class ImportFriendsRequestBuilder extends SocialRequestBuilder {

	/**
	 * Set true by addContact and back to false by clear.
	 */
	private boolean hasContacts;

	public ImportFriendsRequestBuilder(Context context,
			RequestPerformer<?> support) {
		super(context, support);
	}

	/**
	 * Wraps each detail in a child group holding contact_value and contact_type and skips details
	 * whose value is null or empty, so two emails with one blank give a group with a single child;
	 * the group is returned even if every detail was skipped.
	 */
	private static ParametersGroup buildGroup(String name, String childName, List<ContactDetail> details){
		ParametersGroup g = new ParametersGroup();
		g.setName(name);

		for (ContactDetail d : details) {
			if(TextUtils.isEmpty(d.getValue())){
				continue ;
			}
			ParametersGroup child = new ParametersGroup();
			child.setName(childName);

			child.addSimpleParameter("contact_value", d.getValue());
			child.addSimpleParameter("contact_type", d.getType());

			g.addParameter(child);
		}

		return g;
	}

	public ImportFriendsRequestBuilder addContact(Contact c){
		ParametersGroup g = new ParametersGroup();
		g.setName("contact");

		g.addSimpleParameter("id", String.valueOf(c.getId()));

		{ // emails
			List<ContactDetail> cEmails = c.getEmails();
			// Null or empty lists add no subgroup at all, so a contact without emails sends no
			// empty "emails" group.
			if(cEmails!=null && !cEmails.isEmpty()){
				ParametersGroup emials = buildGroup("emails", "email", cEmails);

				g.addParameter(emials);
			}
		}

		{ // phones
			List<ContactDetail> cPhones = c.getPhones();
			if(cPhones!=null && !cPhones.isEmpty()){
				ParametersGroup phones = buildGroup("phones", "phone", cPhones);

				g.addParameter(phones);
			}
		}
		g.addSimpleParameter("name", c.getDisplayName());
		addParameter(g);
		hasContacts = true;
		return this;
	}

	public ImportFriendsRequestBuilder setFirstLoad(boolean value){
		if(value){
			addSimpleParameter("first_load", value);
		}
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_SOCIAL_FRIENDS;
	}

	@Override
	public void clear() {
		// The marker is reset before the base reset so the builder starts over as if no contact
		// had been added.
		hasContacts = false;
		super.clear();
	}
}
