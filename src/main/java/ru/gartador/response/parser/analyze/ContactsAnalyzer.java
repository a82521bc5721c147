/*
 * Builds a two-group list for display. Entries from the response that are PersonData go into group
 * 1. Every contact from the contacts list is appended into group 2. The shared group definitions
 * are attached, and the list is handed back through setResultModel instead of a URI.
 */
package ru.gartador.response.parser.analyze;

import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedList;

import ru.gartador.data.ContactData;
import ru.gartador.data.GroupedItemsList;
import ru.gartador.data.PersonData;
import ru.gartador.data.UniqueObject;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.context.ContactsContext;
import ru.gartador.service.GartadorService;

public class ContactsAnalyzer extends ContextAnalyzer<ContactsContext> {

    /**
     * Group ids are fixed when the class loads: 1 for users and 2 for contacts. GROUPS holds both
     * in that order and is shared by every call.
     */
    private static final GroupedItemsList.SortGroup USERS_GROUP;
    private static final GroupedItemsList.SortGroup CONTACTS_GROUP;
    private static final ArrayList<GroupedItemsList.SortGroup> GROUPS;

    static {
        USERS_GROUP = new GroupedItemsList.SortGroup();
        USERS_GROUP.setId(1);

        CONTACTS_GROUP = new GroupedItemsList.SortGroup();
        CONTACTS_GROUP.setId(2);

        GROUPS = new ArrayList<GroupedItemsList.SortGroup>(2);

        GROUPS.add(USERS_GROUP);
        GROUPS.add(CONTACTS_GROUP);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Uri analyze(ContactsContext parserContext, GartadorService context) {
        final int uGroupId = USERS_GROUP.getId();
        final int cGroupId = CONTACTS_GROUP.getId();
        GroupedItemsList<UniqueObject> result = parserContext.getElements();

        // A null element list becomes an empty list, so the contacts can still be appended to it.
        if (result == null) {
            result = new GroupedItemsList<UniqueObject>();
        } else if (!result.isEmpty()) {
            int l = result.size();
            for (int i = 0; i < l; i++) {
                UniqueObject uo = result.get(i);
                // Only PersonData entries are tagged with the users group, and other UniqueObject
                // entries keep their existing group.
                if (uo instanceof PersonData) {
                    ((PersonData) uo).setGroupId(uGroupId);
                }
            }
        }

        // Groups are detached while contacts are added and reattached afterwards.
        result.setGroups(null);
        LinkedList<ContactData> contacts = parserContext.getContactsList();
        if (!contacts.isEmpty()) {
            for (ContactData cd : contacts) {
                cd.setGroupId(cGroupId);
                result.add(cd);
            }
        }
        result.setGroups(GROUPS);
        parserContext.setResultModel(result);

        return null;
    }
}
