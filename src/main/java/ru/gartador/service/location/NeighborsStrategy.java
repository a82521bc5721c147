/*
 * Chooses once per process how neighbouring cells are read. On SDK levels above 5 it loads
 * NeighborsStrategyNew by reflection. If the level is lower or loading fails, this base class is
 * used, which reports no neighbours and copies only a neighbour's cell id.
 */
package ru.gartador.service.location;

import android.os.Build;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

import ru.gartador.Constants;

class NeighborsStrategy {

	static final String TAG="NeighborsStrategy";
	static final boolean DEBUG = Constants.DEBUG_LOCATION;

	/**
	 * Created on the first getInstance call; later calls return the same object.
	 */
	private static NeighborsStrategy instance;

	public static NeighborsStrategy getInstance() {
		if (instance == null) {
			NeighborsStrategy s = new NeighborsStrategy();
			if (Integer.parseInt(Build.VERSION.SDK) > 5) {
				try {
					Class<? extends NeighborsStrategy> classNr = Class
							.forName("ru.gartador.service.location.NeighborsStrategyNew")
							.asSubclass(NeighborsStrategy.class);
					s = classNr.newInstance();
				} catch (Exception e) {
					// The exception is logged and the base strategy in s is kept.
					Log.e(TAG, "Cannot initialize neighbors strategy for newer SDK version", e);
				}
			}
			instance = s;
		}

		return instance;
	}

	public ArrayList<NeighboringCellInfo> updateNeigbors(TelephonyManager telephonyManager) {
		// Null means no neighbour list is available, so callers must handle it.
		return null;// for eclair this api is not available
	}

	public void updateGsmCellInfo(GsmCellInfo info, NeighboringCellInfo cell) {
		Log.w(TAG, "updateGsmCellInfo() should not be called for eclair!");
		// Only the cell id is copied, so lac keeps the value it already had.
		info.cellId = cell.getCid();
	}

}
