/*
 * Describes a user's photo album: title, description, privacy level with its display text, photo
 * count, creation and update dates both as Date and as prepared strings, a cover photo address,
 * and whether photos may be uploaded or edited. The album id and serialization come from
 * UniqueObject.
 */
package ru.gartador.data;

import android.net.Uri;

import java.util.Date;

/**
 * User photo album.
 */
public class AlbumData extends UniqueObject {
    private static final long serialVersionUID = 5533726468613498240L;

    private String title;
    private String description;
    private int privacy;
    private String privacyText;
    private int photosCount;
    /**
     * Each Date field and its string form are set independently, and nothing here derives one from
     * the other, so callers must keep them in step.
     */
    private Date createDate;
    private Date updateDate;
    /**
     * Both date strings start empty rather than null, so their getters return "" before any setter
     * has run.
     */
    private String createDateString = "";
    private String updateDateString = "";
    /**
     * Kept as raw text and parsed into a Uri only when getPhotoUri is called, with a fresh parse
     * on each call.
     */
    private String photoUrl;
    private boolean canUploadPhoto;
    private boolean canEditPhoto;

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public int getPrivacy() {
        return privacy;
    }

    public void setPrivacy(final int privacy) {
        this.privacy = privacy;
    }

    public String getPrivacyText() {
        return privacyText;
    }

    public void setPrivacyText(final String privacyText) {
        this.privacyText = privacyText;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(final int photosCount) {
        this.photosCount = photosCount;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(final Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(final Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getCreateDateString() {
        return createDateString;
    }

    public void setCreateDateString(final String createDateString) {
        this.createDateString = createDateString;
    }

    public String getUpdateDateString() {
        return updateDateString;
    }

    public void setUpdateDateString(final String updateDateString) {
        this.updateDateString = updateDateString;
    }

    public void setPhotoUrl(final String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /** @return cover photo address, or null when the album has none */
    public Uri getPhotoUri() {
        // A null address gives a null Uri, because Uri.parse would throw on null; an empty string
        // is still parsed.
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public boolean isCanUploadPhoto() {
        return canUploadPhoto;
    }

    public void setCanUploadPhoto(final boolean canUploadPhoto) {
        this.canUploadPhoto = canUploadPhoto;
    }

    public boolean isCanEditPhoto() {
        return canEditPhoto;
    }

    public void setCanEditPhoto(final boolean canEditPhoto) {
        this.canEditPhoto = canEditPhoto;
    }
}
