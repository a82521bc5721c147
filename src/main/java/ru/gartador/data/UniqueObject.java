package ru.gartador.data;

import java.io.Serializable;

/**
 * Root of every server entity: carries the server id.
 */
public class UniqueObject implements Serializable {
    private static final long serialVersionUID = 2418693094520713645L;

    /** Server id; subclasses use Long.MIN_VALUE to mark it unset. */
    protected long id;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public <T extends UniqueObject> void copyValueTo(final T target) {
        target.id = id;
    }
}
