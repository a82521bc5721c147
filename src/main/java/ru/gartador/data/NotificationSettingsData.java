/*
 * Holds the settings for one kind of notification: a title, a type (NORMAL or GENERAL), email and
 * push values that start at -1 until set, flags for whether each channel is enabled, and a sort
 * group id. The class is used as an element of GroupedItemsList.
 */
package ru.gartador.data;

import java.io.Serializable;

public class NotificationSettingsData extends UniqueObject implements
        GroupedItemsList.SortGroupAware, Serializable {

    private static final long serialVersionUID = -7517928575735230298L;

    public static final int NORMAL = 0;
    public static final int GENERAL = 1;

    private int type = NORMAL;
    private String title;
    private int email = -1;
    private int push = -1;
    private int sortGroupId;
    private boolean emailEnabled = true;
    private boolean pushEnabled = true;
    /**
     * This private field hides the id field inherited from UniqueObject, so getId and setId in
     * this class read and write this one only.
     */
    private long id;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    public int getEmail() {
        return email;
    }

    public int getPush() {
        return push;
    }

    public int getSortGroupId() {
        return sortGroupId;
    }

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setEmail(int email) {
        this.email = email;
    }

    public void setPush(int push) {
        this.push = push;
    }

    public void setSortGroupId(int sortGroupId) {
        this.sortGroupId = sortGroupId;
    }

    public void setEmailEnabled(boolean emailEnabled) {
        this.emailEnabled = emailEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }
}
