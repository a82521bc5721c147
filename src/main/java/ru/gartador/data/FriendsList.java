/*
 * List of PersonData with three counters: friends, people invited by the user, and people who
 * invited the user.
 */
package ru.gartador.data;

import java.util.Collection;

public class FriendsList extends GroupedItemsList<PersonData> {
    private static final long serialVersionUID = -3952479753383895878L;

    /**
     * -1 marks a counter that was never set, and isValid relies on that.
     */
    private int friendsCount = -1;
    private int invitedByMeCount = -1;
    private int invitedMeCount = -1;

    public FriendsList(final Collection<PersonData> c) {
        super(c);
    }

    public int getFriendsCount() {
        return friendsCount;
    }

    public void setFriendsCount(final int friendsCount) {
        this.friendsCount = friendsCount;
    }
    
    public int getInvitedByMeCount() {
        return invitedByMeCount;
    }

    public void setInvitedByMeCount(final int invitedByMeCount) {
        this.invitedByMeCount = invitedByMeCount;
    }

    public int getInvitedMeCount() {
        return invitedMeCount;
    }

    public void setInvitedMeCount(final int invitedMeCount) {
        this.invitedMeCount = invitedMeCount;
    }

    /**
     * True only once all three counters hold 0 or more. With friendsCount at 3 but invitedMeCount
     * still -1, the result is false.
     */
    public boolean isValid() {
        return friendsCount >= 0 && invitedByMeCount >= 0 && invitedMeCount >= 0; 
    }
}
