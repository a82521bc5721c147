/*
 * Reads the platform's neighbouring-cell list and keeps only entries with a known cell id. When
 * location debugging is on, it logs each kept cell's id, LAC, network type, PSC and RSSI. It also
 * copies both the cell id and the LAC of a neighbour into a GsmCellInfo.
 */
package ru.gartador.service.location;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class NeighborsStrategyNew extends NeighborsStrategy {

	@Override
	public ArrayList<NeighboringCellInfo> updateNeigbors(TelephonyManager telephonyManager) {
		List<NeighboringCellInfo> neighboringCellInfo = telephonyManager.getNeighboringCellInfo();
		// A null platform list is passed on as null, not as an empty list.
		if (neighboringCellInfo == null)
			return null;
		ArrayList<NeighboringCellInfo> n = new ArrayList<NeighboringCellInfo>(neighboringCellInfo.size());

		for (NeighboringCellInfo info : neighboringCellInfo) {

			// skip cells without a known cell id
			if (info.getCid() == NeighboringCellInfo.UNKNOWN_CID)
				continue;

			n.add(info);
		}
		// The log lists only the kept cells, each ending with a semicolon.
		if (DEBUG) {
			StringBuilder sb = new StringBuilder();
			for (NeighboringCellInfo cell : n) {
				sb.append("cid:").append(cell.getCid());
				sb.append(",lac:").append(cell.getLac());
				sb.append(",type:").append(cell.getNetworkType());
				sb.append(",psc:").append(cell.getPsc());
				sb.append(",rssi:").append(cell.getRssi());
				sb.append(";");
			}
			Log.d(TAG, "Neighbours updated: " + sb);

		}
		return n;
	}
	
	@Override
	public void updateGsmCellInfo(GsmCellInfo info, NeighboringCellInfo cell) {
		// Strength is not set here; the GsmCellInfo constructor sets it from the RSSI after this
		// call.
		info.cellId = cell.getCid();
		info.lac = cell.getLac();
	}
}
