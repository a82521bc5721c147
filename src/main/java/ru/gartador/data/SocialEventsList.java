/*
 * Grouped list of SocialEventData items, built empty or from an existing collection.
 */
package ru.gartador.data;

import java.util.Collection;

public class SocialEventsList extends GroupedItemsList<SocialEventData> {

    private static final long serialVersionUID = -6468375607202387933L;

    public SocialEventsList() {
        super();
    }

    public SocialEventsList(Collection<SocialEventData> data) {
        super(data);
    }

}
