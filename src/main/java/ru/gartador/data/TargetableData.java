/*
 * Points an event or notification at its target: a type code, the target's id and address, and an
 * avatar address. Its own id, inherited from UniqueObject, is separate from objectId.
 */
package ru.gartador.data;

/**
 * Link target (person, place, url, ...) of an event or a notification.
 */
public class TargetableData extends UniqueObject {
    private static final long serialVersionUID = -3519604637148212961L;

    /** One of the {@link TargetType} constants. */
    private int objectType;
    /**
     * Zero until set, whereas the inherited id defaults to Long.MIN_VALUE.
     */
    private long objectId;
    private String objectUrl;
    private String avatarUrl;

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(final int objectType) {
        this.objectType = objectType;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(final long objectId) {
        this.objectId = objectId;
    }

    public String getObjectUrl() {
        return objectUrl;
    }

    public void setObjectUrl(final String objectUrl) {
        this.objectUrl = objectUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(final String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
