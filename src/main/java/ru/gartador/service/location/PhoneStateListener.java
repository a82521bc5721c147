/*
 * Collects GSM cell data from the telephony callbacks and writes it into every GsmDataStorage
 * given to the constructor. A cell-location change builds a pending cell, and a signal-strength
 * change makes that pending cell the current one and attaches the strength. Both callbacks then
 * refresh the neighbouring cells and rewrite each storage with the current cell. The neighbours
 * are added too, but only when they were read under that same current cell. start() subscribes to
 * both events and stop() unsubscribes.
 */
package ru.gartador.service.location;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.ArrayList;

import ru.gartador.Constants;
import ru.gartador.service.location.PositionUpdateManager.GsmDataStorage;

class PhoneStateListener extends android.telephony.PhoneStateListener {
	static final String TAG = "PhoneStateListener";
	static final boolean DEBUG = Constants.DEBUG_LOCATION;
	private static final NeighborsStrategy N_STRATEGY = NeighborsStrategy.getInstance();

	private final TelephonyManager telephonyManager;
	private final GsmDataStorage[] storages;
	private GsmCellInfo newCell, lastCell, catchedAtCell;
	private ArrayList<NeighboringCellInfo> neighbors;
	/**
	 * -200 marks that no strength has arrived yet; a strength seen before any cell exists is held
	 * here and applied to the next cell built.
	 */
	private int savedAsu = -200;

	public PhoneStateListener(TelephonyManager telephonyManager, GsmDataStorage... storages) {
		this.telephonyManager = telephonyManager;
		this.storages = storages;
	}

	public void start() {
		telephonyManager.listen(this, LISTEN_CELL_LOCATION | LISTEN_SIGNAL_STRENGTH);
		CellLocation.requestLocationUpdate();
		if (DEBUG) {
			Log.d(TAG, "Neighbours strategy: " + N_STRATEGY);
		}
	}

	public void stop() {
		telephonyManager.listen(this, LISTEN_NONE);
	}

	private void setNewCell(String name, int mcc, int mnc, GsmCellLocation loc) {
		this.newCell = new GsmCellInfo(name, mcc, mnc, loc);
		if (savedAsu != -200) {
			newCell.setStrengthAsu(savedAsu);
		}
		if (DEBUG) {
			Log.d(TAG, "New cell: " + newCell);
		}
		if (lastCell == null) {
			lastCell = newCell;
		}
	}

	private void updateNeighbours() {
		ArrayList<NeighboringCellInfo> n = N_STRATEGY.updateNeigbors(telephonyManager);
		if (n != null && n.size() > 0) {
			neighbors = n;
			// Remembers which current cell object the neighbours were read under, so addToStorage
			// pairs them only with that same cell.
			catchedAtCell = lastCell;
		}
	}

	private void addToStorage(GsmDataStorage s) {
		GsmCellInfo cell = lastCell;
		// newUpdates locks the storage and starts a fresh list; the commit in finally releases the
		// lock even if adding fails, on the same thread that took it.
		s.newUpdates();

		try {
			if (DEBUG) {
				Log.d(TAG, "Save main GSM cell.");
			}

			s.addCellInfo(cell);

			if (lastCell == catchedAtCell) {
				if (DEBUG) {
					Log.d(TAG, "Save GSM neighbors.");
				}

				String op = cell.operator;
				int mcc = cell.mcc;
				int mnc = cell.mnc;
				ArrayList<NeighboringCellInfo> n = neighbors;
				int len = n.size();
				// Neighbours take the serving cell's operator, MCC and MNC and are added in
				// reverse list order.
				for (int i = len - 1; i >= 0; i--) {
					s.addCellInfo(new GsmCellInfo(op, mcc, mnc, n.get(i)));
				}

			}

		} finally {
			s.commit();
		}
	}

	private void addToStorages() {
		if (lastCell != null) {
			if (DEBUG) {
				Log.d(TAG, "Save GSM info to storages.");
			}
			for (GsmDataStorage s : storages) {
				addToStorage(s);
			}
		}
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		if (location instanceof GsmCellLocation) {
			final TelephonyManager tm = telephonyManager;
			final String op = tm.getNetworkOperator();
			// The numeric operator is MCC digits followed by MNC, e.g. "12345" gives mcc 123 and
			// mnc 45; a null or shorter value skips the update.
			if (op != null && op.length() >= 4) {
				GsmCellLocation gsmCell = (GsmCellLocation) location;
				String name = tm.getNetworkOperatorName();
				int mcc = Integer.parseInt(op.substring(0, 3));
				int mnc = Integer.parseInt(op.substring(3));

				setNewCell(name, mcc, mnc, gsmCell);

				updateNeighbours();
				addToStorages();
			}
		}
	}

	@Override
	public void onSignalStrengthChanged(int asu) {
		Log.d(TAG, "Signal strength: " + asu);
		// The pending cell becomes current only here, so a cell change is stored under its new
		// identity once a strength reading follows.
		lastCell = newCell;
		if (lastCell == null) {
			savedAsu = asu;
		} else {
			lastCell.setStrengthAsu(asu);
		}

		updateNeighbours();

		addToStorages();
	}
}
