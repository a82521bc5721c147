/*
 * A list of PlaceType that starts with room for 20 entries and has a copy constructor; replaceWith
 * clears the list and then adds every element of the given list in order.
 */
package ru.gartador.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlaceTypesList
				extends ArrayList<PlaceType> {
	
	private static final long serialVersionUID = -2372200495006249854L;
	
	private static final int INITIAL_CAPACITY = 20;
	
	public PlaceTypesList() {
		super(INITIAL_CAPACITY);
	}
	
	public PlaceTypesList(PlaceTypesList list) {
		super(list);
	}
	
	@SuppressWarnings("unchecked")
	@Override	public void sort(Comparator how) {
		super.sort(how);
	}
	
	public void replaceWith(PlaceTypesList list) {
		// Passing this same list empties it, because the clear runs before the loop reads the
		// elements.
		this.clear();
		for (PlaceType placeType : list) {
			this.add(placeType);
		}
	}
}
