/*
 * Describes a planned visit: a description, its moment as a Date, separately prepared full and
 * time-only display strings, and a flag for highlighting the time.
 */
package ru.gartador.data;

import java.util.Date;

/**
 * A planned visit to a place.
 */
public class MeetingData extends UniqueObject {
    private static final long serialVersionUID = 3893722717432306129L;

    private String description;
    /**
     * The Date and the two strings are set separately, and nothing here keeps them consistent with
     * each other.
     */
    private Date datetime;
    private String datetimeString;
    private String timeString;
    /**
     * A plain flag read by isHighLightTime, false until set.
     */
    private boolean highLightTime;

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(final Date datetime) {
        this.datetime = datetime;
    }

    public String getDatetimeString() {
        return datetimeString;
    }

    public void setDatetimeString(final String datetimeString) {
        this.datetimeString = datetimeString;
    }

    public String getTimeString() {
        return timeString;
    }

    public void setTimeString(final String timeString) {
        this.timeString = timeString;
    }

    public boolean isHighLightTime() {
        return highLightTime;
    }

    public void setHighLightTime(final boolean highLightTime) {
        this.highLightTime = highLightTime;
    }
}
