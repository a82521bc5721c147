/*
 * Holds an image address with its width and height, both 0 until set; unlike the other data
 * classes it is not Serializable, so it cannot be a ResponseData model on its own.
 */
package ru.gartador.data;

import android.net.Uri;

/**
 * Image attached to a feed event.
 */
public class ImageData {
    private Uri imageLink;
    private int imageWidth;
    private int imageHeight;

    public Uri getImageLink() {
        return imageLink;
    }

    public void setImageLink(final Uri imageLink) {
        this.imageLink = imageLink;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(final int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(final int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
