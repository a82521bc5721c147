/*
 * Sorts posted objects into a PlaceTypesList and a single LocationData, and returns both in a
 * MappedParcel under KEY_TYPES and KEY_LOCATION. Objects of any other type are ignored, and a
 * later LocationData replaces an earlier one.
 */
package ru.gartador.response.parser.context;

import java.io.Serializable;

import ru.gartador.data.LocationData;
import ru.gartador.data.MappedParcel;
import ru.gartador.data.PlaceType;
import ru.gartador.data.PlaceTypesList;
import ru.gartador.response.parser.ParserContext;

public class PlaceTypesLocationContext extends ParserContext {
	
	/**
	 * Keys under which getModel stores the two parts in the MappedParcel.
	 */
	public final static String KEY_LOCATION = "location";
	public final static String KEY_TYPES = "types";
	
	private PlaceTypesList types = new PlaceTypesList();
	private LocationData location = null;

	
	
	@Override
	public void postData(Object data) {
		if (data instanceof PlaceType) {
			types.add(((PlaceType)data));
		} else if (data instanceof LocationData) {
			location = ((LocationData)data);
		}
	}
	
	@Override
    public Serializable getModel() {
		// A new parcel on each call; the location is put even when it is still null.
		MappedParcel mp = new MappedParcel();
		mp.put(KEY_TYPES, types);
		mp.put(KEY_LOCATION, location);
		return mp;
	}
	
}
