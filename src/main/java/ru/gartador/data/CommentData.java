/*
 * A comment on a place, with an author, a creation date, text, a place rating and a nice flag,
 * identified by an id given at construction.
 */
package ru.gartador.data;

import java.util.Date;

public class CommentData extends UniqueObject {
    private static final long serialVersionUID = -8095762266643527180L;
    
    private PersonData authorData = null;
    /**
     * The Date and its display string are set separately and neither setter updates the other, so
     * they can disagree if only one of them is set.
     */
    private Date createDate = null;
    private String createDateString = "";
    private String commentText = "";
    /**
     * Stays 0 until setPlaceRating is called, which stores any int without a range check.
     */
    private int placeRating = 0;
    private boolean nice;

    public CommentData(final long id) {
        this.id = id;
    }
    
    public int getPlaceRating() {
        return placeRating;
    }
    
    public Date getCreateDate() {
        return createDate;
    }
    
    public String getCommentText() {
        return commentText;
    }
    
    public PersonData getAuthorData() {
        return authorData;
    }
    
    public boolean isNice() {
        return nice;
    }
    
    public void setPlaceRating(final int userRating) {
        this.placeRating = userRating;
    }
    
    public void setCreateDate(final Date createDate) {
        this.createDate = createDate;
    }
    
    public void setCommentText(final String text) {
        this.commentText = text;
    }
    
    public void setAuthorData(final PersonData user) {
        this.authorData = user;
    }
    
    public void setNice(final boolean nice) {
        this.nice = nice;
    }

    public String getCreateDateString() {
        return createDateString;
    }

    public void setCreateDateString(final String createDateString) {
        this.createDateString = createDateString;
    }
}
