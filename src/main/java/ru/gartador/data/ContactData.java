/*
 * Contact record with a name, an avatar, social network ids, any number of emails and phones,
 * descriptions, a relation code and a group id. The group id answers
 * GroupedItemsList.SortGroupAware and the relation code answers RelationAwareElement; neither
 * value is checked here.
 */
package ru.gartador.data;

import java.util.ArrayList;

import ru.gartador.utils.RelationAwareElement;

public class ContactData extends UniqueObject implements GroupedItemsList.SortGroupAware, RelationAwareElement {
    private static final long serialVersionUID = 1778487578838073920L;

    private String name;
    private String twitterUid;
    private String avatarUrl;
    private String userId;
    private String friendshipDescription;
    private String socialDescription;
    /**
     * Stays 0 until setRelation runs; any int is accepted.
     */
    private int relation = 0;
    private String fbUid;
    private String vkUid;
    private boolean showMore;
    /**
     * Both lists start empty rather than null, so getEmails and getPhones can be iterated without
     * a null check.
     */
    private ArrayList<String> emails = new ArrayList<String>();
    private ArrayList<String> phones = new ArrayList<String>();
    private int groupId;
    

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The Twitter, Facebook and VKontakte setters store the raw ids in the Uid fields; nothing is
     * parsed or validated.
     */
    public void setTwitter(String twitter) {
        this.twitterUid = twitter;
    }

    /**
     * Appends without checking for duplicates or null, so adding the same number twice lists it
     * twice.
     */
    public void addPhone(String phone) {
        this.phones.add(phone);
    }

    public void addEmail(String email) {
        this.emails.add(email);
    }

    public void setFacebook(String fb) {
        this.fbUid = fb;
    }
    
    public void setVkontakte(String vk) {
        this.vkUid = vk;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public void setAvatarUrl(String url) {
        this.avatarUrl = url;
    }
    
    public void setSocialDescription(String desc) {
        this.socialDescription = desc;
    }

    @Override
    public void setRelation(int relation) {
        this.relation = relation;
    }

    public void setFriendshipDescription(final String desc) {
        this.friendshipDescription = desc;
    }
    
    public String getName() {
        return name;
    }

    public String getTwitter() {
        return twitterUid;
    }

    /**
     * Returns the internal list itself, so a caller that adds or removes entries changes this
     * contact.
     */
    public ArrayList<String> getEmails() {
        return emails;
    }

    public ArrayList<String> getPhones() {
        return phones;
    }

    public String getFacebook() {
        return fbUid;
    }

    public String getVkontakte() {
        return vkUid;
    }
    
    public String getUserId() {
        return userId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
    
    public String getSocialDescription() {
        
        return socialDescription;
    }

    public String getFriendshipDescription() {
        return this.friendshipDescription;
    }

    @Override
    public int getRelation() {
        return relation;
    }

    public boolean isShowMore() {
        return showMore;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Sort group read by GroupedItemsList; stays 0 until setGroupId runs.
     */
    @Override
    public int getSortGroupId() {
        return groupId;
    }
}
