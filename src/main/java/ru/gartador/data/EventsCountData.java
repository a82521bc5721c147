/*
 * Immutable serializable holder for a single event count, set once in the constructor with no
 * range check.
 */
package ru.gartador.data;

import java.io.Serializable;

public class EventsCountData implements Serializable {
    private static final long serialVersionUID = -440820018017859270L;

    private final int count;

    public EventsCountData(final int count) {
        super();
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
