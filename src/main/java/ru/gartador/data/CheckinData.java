/*
 * Serializable record of a check-in, holding the place, a URL and the post-check-in text.
 */
package ru.gartador.data;

import java.io.Serializable;

public class CheckinData implements Serializable {
    private static final long serialVersionUID = -4715030696336901523L;

    private PlaceData place;
    /**
     * The URL and the text start as empty strings rather than null, but their setters accept null.
     */
    private String url = "";
    private String text = "";
    
    public CheckinData(final PlaceData place) {
        super();
        this.place = place;
    }
    
    public PlaceData getPlace() {
        return place;
    }
    
    public String getUrl() {
        return url;
    }
    
    public String getPostCheckinText() {
        return text;
    }
    
    public void setPlace(final PlaceData place) {
        this.place = place;
    }
    
    public void setUrl(final String url) {
        this.url = url;
    }

    public void setPostCheckinText(final String text) {
        this.text = text;
    }
}
