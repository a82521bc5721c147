/*
 * Builds a CHECK_CONTACTS request with one nested contact group per addContact call. Each group
 * gets a running id, optional email and phone subgroups, and the display name.
 */
package ru.gartador.request.builder;

import android.content.Context;

import java.util.List;

import ru.gartador.contacts.Contact;
import ru.gartador.contacts.ContactDetail;
import ru.gartador.request.Operation;
import ru.gartador.request.ParametersGroup;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class CheckContactsRequestBuilder extends RequestBuilder {

    /**
     * Counter per builder: the first added contact gets id 1, the second 2, so ids are unique only
     * within one request.
     */
    private int idCounter = 0;

    public CheckContactsRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    @Override
    public Operation getOperation() {
        return Operation.CHECK_CONTACTS;
    }

    /**
     * Adds one child per detail in list order; e.g. two emails give an emails group with two email
     * children.
     */
    private static ParametersGroup buildGroup(String name, String childName,
            List<ContactDetail> details) {
        ParametersGroup g = new ParametersGroup();
        g.setName(name);
        for (ContactDetail d : details) {
            g.addSimpleParameter(childName, d.getValue());
        }
        return g;
    }

    public CheckContactsRequestBuilder addContact(Contact c) {
        ParametersGroup g = new ParametersGroup();
        g.setName("contact");
        g.addSimpleParameter("id", String.valueOf(++idCounter));
        List<ContactDetail> cEmails = c.getEmails();
        // A null or empty list adds no subgroup at all rather than an empty one; the name is
        // always added last, after any subgroups.
        if (cEmails != null && !cEmails.isEmpty()) {
            g.addParameter(buildGroup("emails", "email", cEmails));
        }
        List<ContactDetail> cPhones = c.getPhones();
        if (cPhones != null && !cPhones.isEmpty()) {
            g.addParameter(buildGroup("phones", "phone", cPhones));
        }
        g.addSimpleParameter("name", c.getDisplayName());
        addParameter(g);
        return this;
    }
}
