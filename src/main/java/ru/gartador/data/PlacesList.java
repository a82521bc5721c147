/*
 * Grouped list of PlaceData that also carries three counters, each starting at -1 to mean not yet
 * set; isValid tells callers whether all three have been filled in.
 */
package ru.gartador.data;

import java.util.Collection;

public class PlacesList extends GroupedItemsList<PlaceData> {

    private static final long serialVersionUID = -2372200495006249854L;

    private int createdCount = -1;

    private int checkinVisitedCount = -1;

    private int meetingCount = -1;

    public PlacesList(Collection<PlaceData> places) {
        super(places);
    }

    public int getCreatedCount() {
        return createdCount;
    }

    public int getCheckinVisitedCount() {
        return checkinVisitedCount;
    }

    public int getMeetingCount() {
        return meetingCount;
    }

    public void setCreatedCount(int createdCount) {
        this.createdCount = createdCount;
    }

    public void setCheckinVisitedCount(int checkinVisitedCount) {
        this.checkinVisitedCount = checkinVisitedCount;
    }

    public void setMeetingCount(int meetingCount) {
        this.meetingCount = meetingCount;
    }

    /**
     * True only when every counter is zero or more; for example, after setCreatedCount(3) alone
     * the other two are still -1, so this returns false.
     */
    public boolean isValid(){
        return (createdCount >= 0)
                && (checkinVisitedCount >= 0)
                && (meetingCount >= 0);
    }

}
