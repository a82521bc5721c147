package ru.gartador.data;

/**
 * Event type filter entry, switched on or off by the user.
 */
public class EventType extends UniqueObject {
    private static final long serialVersionUID = -6160482374263551737L;

    private String title;
    private boolean active;

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }
}
