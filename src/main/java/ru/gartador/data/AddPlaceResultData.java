package ru.gartador.data;

import java.io.Serializable;

/**
 * Result of adding a place: the new place id and the server's text and page.
 */
public class AddPlaceResultData implements Serializable {
    private static final long serialVersionUID = -2581046914311542087L;

    private long id;
    private String text;
    private String url;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }
}
