package ru.gartador.data;

import java.io.Serializable;

/**
 * Root of every server entity: carries the server id.
 */
public class UniqueObject implements Serializable {
    private static final long serialVersionUID = 2418693094520713645L;

    /** Server id; Long.MIN_VALUE (Constants.INVALID_ID) until it is set. */
    protected long id = Long.MIN_VALUE;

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
