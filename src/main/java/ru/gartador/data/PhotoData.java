/*
 * Describes one photo: its text, its image URLs, owner, author, place, comment count and creation
 * date. It is passed between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in exactly the same order and with the same
 * types. The main image URL is also turned into a Uri on demand and cached, and setImageMainUrl
 * clears that cache.
 */
package ru.gartador.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PhotoData extends UniqueObject implements Parcelable {

    private static final long serialVersionUID = -7645505606986773510L;

    private boolean editable;

    private String title;
    private String description;

    private String imageMainUrl;
    /**
     * Parsed from imageMainUrl on first use. It is transient and is not written to the parcel, so
     * it is rebuilt after unparceling.
     */
    private transient Uri imageMainUri;

    private String imageOriginalUrl;

    private String imagePreviewUrl;

    private long ownerId;

    private int commentsCount;

    private Date createDate;

    private AuthorData author;

    private PlaceForPhoto place;

    /**
     * Starts empty rather than null.
     */
    private String createDateString = "";

    private boolean nice;

    public PhotoData() {
    }

    /**
     * Builds a photo from a place. The main and original URLs both take the place's original
     * image, and the preview takes its map avatar. createDate is set to the epoch (0 ms) because
     * writeToParcel calls getTime on it. Title, author and place stay null.
     */
    public PhotoData(PlaceData place) {
        imageMainUrl = place.getImageOriginal();
        imageOriginalUrl = place.getImageOriginal();
        imagePreviewUrl = place.getMapAvatarUrl();
        createDate = new Date(0L);
        description = place.getDescription();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageMainUrl() {
        return imageMainUrl;
    }

    public Uri getImageMainUri() {
        // The Uri is parsed only once; later calls return the cached value until setImageMainUrl
        // clears it. A null URL gives a null Uri.
        if (imageMainUri == null && imageMainUrl != null) {
            imageMainUri = Uri.parse(imageMainUrl);
        }
        return imageMainUri;
    }

    public void setImageMainUrl(String imageMainUrl) {
        this.imageMainUrl = imageMainUrl;
        // Clears the cached Uri so the next getImageMainUri parses the new URL.
        imageMainUri = null;
    }

    public String getImageOriginalUrl() {
        return imageOriginalUrl;
    }

    public void setImageOriginalUrl(String imageOriginalUrl) {
        this.imageOriginalUrl = imageOriginalUrl;
    }

    public String getImagePreviewUrl() {
        return imagePreviewUrl;
    }

    public void setImagePreviewUrl(String imagePreviewUrl) {
        this.imagePreviewUrl = imagePreviewUrl;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public AuthorData getAuthor() {
        return author;
    }

    public void setAuthor(AuthorData authorData) {
        this.author = authorData;
    }

    public PlaceForPhoto getPlace() {
        return place;
    }

    public void setPlace(PlaceForPhoto pl) {
        this.place = pl;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getCreateDateString() {
        return createDateString;
    }

    public void setCreateDateString(String createDateString) {
        this.createDateString = createDateString;
    }

    public boolean isNice() {
        return nice;
    }

    public void setNice(boolean nice) {
        this.nice = nice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The inherited id is written first, and createFromParcel reads it first; any field added
        // here must be read at the same position there.
        dest.writeLong(id);
        // Booleans are stored as a byte of 1 or 0, and read back as true only for 1.
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageMainUrl);
        dest.writeString(imageOriginalUrl);
        dest.writeString(imagePreviewUrl);
        dest.writeLong(ownerId);
        dest.writeInt(commentsCount);
        // The date travels as epoch milliseconds, so a photo made with the no-argument constructor
        // and no date set cannot be written.
        dest.writeLong(createDate.getTime());
        // Author and place are written as nested Parcelables and read back with readParcelable in
        // the same order.
        dest.writeParcelable(author, flags);
        dest.writeParcelable(place, flags);
        dest.writeString(createDateString);
        dest.writeByte((byte) (nice ? 1 : 0));
    }

    public static final Parcelable.Creator<PhotoData> CREATOR =
            new Parcelable.Creator<PhotoData>() {

        @Override
        public PhotoData createFromParcel(Parcel source) {
            PhotoData photoData = new PhotoData();
            // Reads fields in the order writeToParcel wrote them; setId is the inherited setter
            // for id.
            photoData.setId(source.readLong());
            photoData.setEditable(source.readByte() == 1);
            photoData.setTitle(source.readString());
            photoData.setDescription(source.readString());
            photoData.setImageMainUrl(source.readString());
            photoData.setImageOriginalUrl(source.readString());
            photoData.setImagePreviewUrl(source.readString());
            photoData.setOwnerId(source.readLong());
            photoData.setCommentsCount(source.readInt());
            photoData.setCreateDate(new Date(source.readLong()));
            // The creator's own class loader is passed so readParcelable can find the classes of
            // the nested author and place objects.
            photoData.setAuthor((AuthorData) source.readParcelable(getClass().getClassLoader()));
            photoData.setPlace((PlaceForPhoto)source.readParcelable(getClass().getClassLoader()));
            photoData.setCreateDateString(source.readString());
            photoData.setNice(source.readByte() == 1);

            return photoData;
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }

    };

}
