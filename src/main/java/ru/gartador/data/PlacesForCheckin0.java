/*
 * Pairs a current place with a list of places in one Serializable holder; the constructor and
 * setters store the references as given, without copying them.
 */
package ru.gartador.data;

import java.io.Serializable;

public class PlacesForCheckin0
				implements Serializable {
	
	private static final long serialVersionUID = 9024843084481690725L;
	
	private PlaceData current;
	private PlacesList list;
	
	public PlacesForCheckin0(PlaceData current, PlacesList list) {
		this.current = current;
		this.list = list;
	}
	
	/**
	 * @return Текущее место.
	 */
	public PlaceData getCurrent() {
		return current;
	}
	/**
	 * @return Список мест.
	 */
	public PlacesList getPlacesList() {
		return list;
	}
	
	public void setCurrent(PlaceData current) {
		this.current = current;
	}
	public void setPlacesList(PlacesList list) {
		this.list = list;
	}
}
