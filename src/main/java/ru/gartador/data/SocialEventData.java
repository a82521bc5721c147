/*
 * Feed event describing something a person did, with its message, time text, comment information,
 * linked targets, event descriptions and images. Most person-related getters delegate to whoDid,
 * so whoDid must be set before they are called. For the map it supplies the person's name and
 * imagelink44, builds a description by joining the event descriptions, and chooses a profile
 * intent from the links, preferring a place over the person.
 */
package ru.gartador.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import ru.gartador.Gartador;
import ru.gartador.Constants;

public class SocialEventData extends AbstractMapObject {

    private static final long serialVersionUID = -1047038052526365676L;

    private PersonData whoDid;

    private ArrayList<TargetableData> links;

    private boolean hasComments;

    private String message;

    private String howDid;

    private String timeAgoStr;

    private String commentsCount;

    private ArrayList<EventDescription> eventDescriptions;
    
    /**
     * Transient, so it is not serialized; after deserialization it is null and hasImage reports
     * false until setImageData is called again.
     */
    private transient ArrayList<ImageData> imageData;

    public SocialEventData(PersonData whoDid, String message, String timeAgoStr,
            String howDid, String commentsCount) {
        this.whoDid = whoDid;
        this.message = message;
        this.timeAgoStr = timeAgoStr;
        this.howDid = howDid;
        this.commentsCount = commentsCount;
    }

    public PersonData getWhoDid() {
        return whoDid;
    }

    public String getMessage() {
        return message;
    }

    public String getTimeAgoStr() {
        return timeAgoStr;
    }

    public String getHowDid() {
        return howDid;
    }

    public String getCommentsCount() {
        return commentsCount;
    }

    public void setWhoDid(PersonData whoDid) {
        this.whoDid = whoDid;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHowDid(String howDid) {
        this.howDid = howDid;
    }

    public void setCommentsCount(String commentsCount) {
        this.commentsCount = commentsCount;
    }

    public void setTimeAgoStr(String timeAgoStr) {
        this.timeAgoStr = timeAgoStr;
    }

    public String getAvatarUrl() {
        return getWhoDid().getImagelink44();
    }

    public Integer getIconId() {
        return getWhoDid().getRankId();
    }

    public String getRatingScore() {
        return getWhoDid().getRatingScore();
    }

    public String getFirstName() {
        return getWhoDid().getFirstName();
    }

    public String getFullName() {
        return getWhoDid().getFullName();
    }

    public String getLastName() {
        return getWhoDid().getLastName();
    }

    public String getPeriod() {
        return getTimeAgoStr();
    }

    public String getImagelinkFull() {
        return getWhoDid().getImagelinkFull();
    }

    public ArrayList<TargetableData> getLinks() {
        return links;
    }

    public void setLinks(ArrayList<TargetableData> links) {
        this.links = links;
    }

    public ArrayList<ImageData> getImageData() {
        return imageData;
    }

    public void setImageData(ArrayList<ImageData> imageLinks) {
        this.imageData = imageLinks;
    }

    public ArrayList<EventDescription> getEventDescriptions() {
        return eventDescriptions;
    }

    public void setEventDescriptions(ArrayList<EventDescription> eventDescriptions) {
        this.eventDescriptions = eventDescriptions;
    }

    /**
     * False both when no image list was set and when the list is empty.
     */
    public boolean hasImage() {
        return imageData != null && !imageData.isEmpty();
    }

    public boolean hasComments() {
        return hasComments;
    }

    public void setHasComments(boolean hasComments) {
        this.hasComments = hasComments;
    }

    @Override
    public String toString() {
        // Calls getWhoDid().getFullName(), so whoDid must not be null here.
        return "SocialEventData[" + getWhoDid().getFullName() + " "
                + getEventDescriptions() + "]";
    }

    /* FOR MAP */

    @Override
    public String getMapTitle() {
        return this.whoDid.getFullName();
    }

    @Override
    public String getMapIconUrl() {
        return this.whoDid.getImagelink44();
    }

    @Override
    public String getMapAvatarUrl() {
        // FIXME use avatar instead of icon
        return this.whoDid.getImagelink44();
    }

    @Override
    public int getMapType() {
        return 4;
    }

    /**
     * Joins each description's before-message, title and after-message with trailing spaces,
     * skipping empty parts. The first description's before-message is put at the start of the
     * builder and then skipped inside the loop by the first flag. For [A(before "went", title
     * "Cafe"), B(before "with", title "Ann")] the result is "went Cafe with Ann ". With a null or
     * empty list the result is an empty string.
     */
    @Override
    public String getMapDescription() {
        String result = "";
        if (eventDescriptions != null && !eventDescriptions.isEmpty()) {
            StringBuilder b = new StringBuilder(eventDescriptions.get(0).getBeforeMessage()).append(" ");
            // the first description's before-message is already appended above
            boolean first = false;
            for (EventDescription ev : eventDescriptions) {
                // On the first pass first is still false, so this branch is skipped and the else
                // branch only flips the flag; later entries append their before-message when it is
                // not empty.
                if (!TextUtils.isEmpty(ev.getBeforeMessage()) && first) {
                    b.append(ev.getBeforeMessage()).append(" ");
                } else if (!first) {
                    first = true;
                }
                if (!TextUtils.isEmpty(ev.getTitle())) {
                    b.append(ev.getTitle()).append(" ");
                }
                if (!TextUtils.isEmpty(ev.getAfterMessage())) {
                    b.append(ev.getAfterMessage()).append(" ");
                }
            }
            result = b.toString();
        } else {
            result = new String();
        }
        return result;
    }

    /**
     * Scans links in order and returns the place profile intent for the first link of type PLACE;
     * if none exists, falls back to the profile of whoDid by id. The loop dereferences links, so
     * links must be set before this is called.
     */
    @Override
    public Intent profileIntent(Context context) {
        Intent i = null;
        for (TargetableData d : links) {
            if (d.getObjectType() == TargetType.PLACE) {
                if (Constants.DEBUG_GUI) {
                    Log.i("SocialEventData",
                            "profileIntent: returning PLACE intent");
                }
                i = Gartador.placeProfileTabIntent(context, d.getObjectId());
                return i;
            }
        }
        if (Constants.DEBUG_GUI) {
            Log.i("SocialEventData",
                    "profileIntent: no places was found. returning USER intent");
        }
        i = Gartador.profileTabIntent(context, whoDid.getId());
        return i;
    }

}
