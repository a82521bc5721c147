/*
 * Holds one GSM cell reading (operator, MCC, MNC, cell id, LAC and signal strength in dBm), built
 * from the serving cell location or from a neighbouring cell, and written out as one
 * comma-separated record by render.
 */
package ru.gartador.service.location;

import android.telephony.NeighboringCellInfo;
import android.telephony.gsm.GsmCellLocation;

public final class GsmCellInfo {
	
	/**
	 * Strength keeps this value until a known RSSI arrives, so render and toString print it for
	 * cells without a reading.
	 */
	public static final int STRENGTH_UDEFINED = -200;
	
    final String operator;
    final int mcc, mnc;
        
    int cellId;
    int lac;
    int strength = STRENGTH_UDEFINED;
    
    private static final String COMMA=",";
    private static final int CELL_ID_MASK = 0x0000FFFF;
    
    /**
     * Computes 2 * asu - 113, so ASU 31 gives -51 dBm and ASU 0 gives -113 dBm.
     */
    public static int asuToDBm(int asu) {
    	return asu * 2 - 113;
    }
    
    public GsmCellInfo(final String operator, final int mcc, final int mnc, final int cid, final int lac) {
        super();
        this.operator = operator;
        this.mcc = mcc;
        this.mnc = mnc;
        // Only the low 16 bits of the cell id are kept, so -1 becomes 65535.
        this.cellId = cid & CELL_ID_MASK;
        this.lac=lac;
    }
    
    public GsmCellInfo(final String operator, final int mcc, final int mnc, GsmCellLocation loc) {
    	this(operator,mcc,mnc,loc.getCid(),loc.getLac());
    }
    
    public GsmCellInfo(final String operator, final int mcc, final int mnc, NeighboringCellInfo cell) {
    	// Placeholder cid and lac of -1 come first; the strategy then overwrites the cell id, and
    	// on newer SDKs the LAC too.
    	this(operator,mcc,mnc,-1,-1);
    	NeighborsStrategy.getInstance().updateGsmCellInfo(this, cell);
        if (cell.getRssi() != NeighboringCellInfo.UNKNOWN_RSSI) strength = asuToDBm(cell.getRssi());
    }
    
    /**Устанавливает надежность сигнала
     * @param strength уровень сигнала в ASU
     */
    public void setStrengthAsu(int strength) {
    	if (strength != NeighboringCellInfo.UNKNOWN_RSSI) this.strength = asuToDBm(strength);
    }
    
    /**
     * Appends six fields in a fixed order with no trailing separator, so the caller must delimit
     * records.
     */
    public void render(StringBuilder sb) {
        sb.append(operator).append(COMMA).append(mcc).append(COMMA).append(mnc)
          .append(COMMA).append(cellId).append(COMMA).append(lac).append(COMMA).append(strength);
    	
    }
    
    @Override
    public String toString() {
    	return "op:"+operator + ", mcc:"+mcc+", mnc:"+mnc+", cid:"+cellId+", lac:"+lac+", strength:"+strength;
    }
}
