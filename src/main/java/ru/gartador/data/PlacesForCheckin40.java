/*
 * Serializable holder pairing a current PlaceData with a message string; the constructor stores
 * both arguments unchecked, so either may be null, and setters can replace them later.
 */
package ru.gartador.data;

import java.io.Serializable;

public class PlacesForCheckin40 implements Serializable{

    private static final long serialVersionUID = 9024843084481690725L;
    private PlaceData current;
    
    private String message;

    
    public PlacesForCheckin40(PlaceData current, String messacge) {
        this.current = current;
        this.message = messacge;
    }
    
    
    public PlaceData getCurrent() {
        return current;
    }


    public String getMessage() {
        return message;
    }
 
    public void setCurrent(PlaceData current) {
		this.current = current;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	 
    
    
}
