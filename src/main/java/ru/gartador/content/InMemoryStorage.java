/*
 * Holds one location row in memory and returns it as a cursor. setLocationData copies selected
 * ContentValues entries into an array laid out by PositionData.Contract.COLUMNS, replacing any
 * earlier row. getLocationDataCursor returns null until the first set, and after that a one-row
 * MatrixCursor.
 */
package ru.gartador.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import ru.gartador.data.PositionData;

/**
 * In memory storage for location data.
 */
class InMemoryStorage {
	
	/**
	 * Null until setLocationData runs. Slots 0 to 9 follow the column order of
	 * PositionData.Contract.COLUMNS, which must have at least ten entries.
	 */
	private Object[] locationData;
	
	public void setLocationData(ContentValues values) {
		Object row[] = new Object[PositionData.Contract.COLUMNS.length];
		row[0] = values.get("auth");
		row[3] = values.get("checkin_place_id");
		row[1] = values.get("lat");
		row[2] = values.get("lon");
		row[7] = values.get("ncity");
		row[6] = values.get("ncountry");
		row[5] = values.get("nexactly");
		row[8] = values.get("pos_type_code");
		row[9] = values.get("pos_type+name");
		row[4] = values.get("prec");
		locationData = row;
	}
	
	public Cursor getLocationDataCursor() {
		return createCursor(PositionData.Contract.COLUMNS, locationData);
	}

	/**
	 * A null storage yields a null cursor rather than an empty one, so callers must check for
	 * null.
	 */
	private static Cursor createCursor(String[] projection, Object[] storage) {
		Cursor result;
		if (storage == null) {
			result = null;
		} else {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(storage);
			result = cursor;
		}
		return result;
	}	
}
