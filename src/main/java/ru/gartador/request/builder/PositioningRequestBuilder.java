/*
 * Collects what the device knows about its position for one positioning request. This covers
 * coordinates from GPS or other sources, the device's own wifi MAC, scanned wifi networks, GSM
 * cells and whether the radios and location services are on, and several of these depend on
 * Constants flags. The superclass adds the platform parameters and the constructor adds a
 * clientid. The setters record in four flags which kinds of data were actually added, and execute
 * passes these flags to DebugUtils.displayProvidedInfo before handing over to the base class.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.telephony.TelephonyManager;

import java.util.Iterator;
import java.util.List;

import ru.gartador.Constants;
import ru.gartador.request.Operation;
import ru.gartador.service.location.GsmCellInfo;
import ru.gartador.utils.DebugUtils;
import ru.gartador.utils.Format;
import ru.gartador.utils.RequestPerformer;

/**
 * Prepares data for POSITIONING request
 * 
 */
public class PositioningRequestBuilder extends PlatformNotifierRequestBuilder {
	private static final boolean DEBUG = Constants.DEBUG_LOCATION;
	private static final String LOGTAG = "POSITION_RB";
	private static final String COMMA = ",";
	/**
	 * Maximum length of the MAC string passed to Format.trimString. 17 characters fits six hex
	 * pairs separated by colons.
	 */
	private static final int MAXLEN_MAC = 17;
	private static final int MAXLEN_DEVICEID = 100;
	private static final int MAXLEN_VERNAME = 100;

	public PositioningRequestBuilder(Context ctx, RequestPerformer<?> preformer) {
		super(ctx, preformer);

		TelephonyManager teleman = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is cut to MAXLEN_DEVICEID and sent as clientid, in addition to the imei
		// parameter that the superclass already added.
		addSimpleParameter("clientid", Format.trimString(teleman.getDeviceId(), MAXLEN_DEVICEID));
	}

	@Override
	public void clear() {
		super.clear();
		TelephonyManager teleman = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		addSimpleParameter("clientid", Format.trimString(teleman.getDeviceId(), MAXLEN_DEVICEID));
	}

	@Override
	public Operation getOperation() {
		return Operation.POSITIONING_REQUEST;
	}

	/**
	 * Adds location to the request
	 * 
	 * @param from
	 *            Where from location obtained
	 * @param lat
	 *            Latitude
	 * @param lon
	 *            Longitude
	 * @param alt
	 *            Altitude (in metres)
	 * @param prec
	 *            Precision (in metres)
	 * @return <tt>this</tt>
	 */
	public PositioningRequestBuilder setCoords(From from, Double lat, Double lon, Double alt, Double prec) {
		// from must not be null. lat and lon are not checked, while alt and prec are added only
		// when they are not null.
		if (from == null) {
			throw new IllegalArgumentException("Field <from> cannot be null");
		}
		// Only GPS and OTHER add anything. GARTADOR and GARTADOR_IP match no case, so they add no
		// parameters and set no sent flag.
		switch (from) {
			case GPS:
				addSimpleParameter("glatitude", String.valueOf(lat));
				addSimpleParameter("glongitude", String.valueOf(lon));
				if (alt != null) {
					addSimpleParameter("galtitude", String.valueOf(alt));
				}
				if (prec != null) {
					addSimpleParameter("gaccuracy", String.valueOf(prec));
				}
				gpsSent = true;
				break;
			// Coordinates are added only when FLAG_SEND_NETWORK_POSITION is on, but deviceSent is
			// set either way. Altitude is never sent for this source.
			case OTHER:
				// send overall device position
				if (Constants.FLAG_SEND_NETWORK_POSITION) {
					addSimpleParameter("iphlat", String.valueOf(lat));
					addSimpleParameter("iphlon", String.valueOf(lon));
					if (prec != null) {
						addSimpleParameter("iphaccuracy", String.valueOf(prec));
					}
				}
				deviceSent = true;
				break;
		}
		return this;
	}

	/**
	 * Accuracy is passed only when the Location has one, so a fix without accuracy leaves out
	 * gaccuracy or iphaccuracy. Altitude is always passed, because getAltitude returns 0.0 when
	 * the fix has no altitude.
	 */
	public PositioningRequestBuilder setCoords(From from, Location loc) {
		if (loc != null) {
			Double prec = null;
			if (loc.hasAccuracy()) {
				prec = new Double(loc.getAccuracy());
			}
			setCoords(from, loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), prec);
		}
		return this;
	}

	/**
	 * The MAC is cut to 17 characters and sent only when FLAG_SEND_WIFI is on.
	 */
	public PositioningRequestBuilder setSelfMac(String mac) {
		if (Constants.FLAG_SEND_WIFI) {
			addSimpleParameter("wifi_MAC", Format.trimString(mac, MAXLEN_MAC));
		}
		return this;
	}

	public PositioningRequestBuilder setWifiList(List<ScanResult> list) {
		// The list must not be null. An empty list adds nothing and leaves wifiSent false, so the
		// debug report shows no wifi.
		if (Constants.FLAG_SEND_WIFI && !list.isEmpty()) {
			addSimpleParameter("wifinetworks", renderWifiList(list));
			wifiSent = true;
		}
		return this;
	}

	public PositioningRequestBuilder addGsmList(List<GsmCellInfo> list) {
		// Follows the same rules as setWifiList, but for GSM cells and FLAG_SEND_GSM.
		if (Constants.FLAG_SEND_GSM && !list.isEmpty()) {
			addSimpleParameter("gsmnetworks", renderGsmList(list));
			gsmSent = true;
		}
		return this;
	}

	public PositioningRequestBuilder addWifiEnabled(boolean en) {
		addSimpleParameter("iswifienabled", en);
		return this;
	}

	public PositioningRequestBuilder addGpsEnabled(boolean en) {
		addSimpleParameter("gpsenabled", en);
		return this;
	}

	public PositioningRequestBuilder addNetworkEnabled(boolean en) {
		addSimpleParameter("networkenabled", en);
		return this;
	}

	public PositioningRequestBuilder addLocationEnabled(boolean en) {
		addSimpleParameter("locationenabled", en);
		return this;
	}

	// ==============================================
	private static String renderWifiList(List<ScanResult> list) {
		// Each network becomes index, BSSID and level, all joined by commas into one flat string.
		// For example, two networks give "0,B1,-60,1,B2,-72", where B1 and B2 are their BSSIDs.
		StringBuilder buf = new StringBuilder();

		int id = 0;
		// id is advanced by the loop's update clause, so it is both the separator check and the
		// zero-based index written to the output.
		for (Iterator<ScanResult> it = list.iterator(); it.hasNext(); ++id) {
			final ScanResult res = it.next();
			if (id > 0) {
				buf.append(COMMA);
			}
			buf.append(id).append(COMMA). //
					append(res.BSSID).append(COMMA).
					append(res.level);
		}

		return buf.toString();
	}

	private static String renderGsmList(List<GsmCellInfo> list) {
		// Uses the same flat layout as renderWifiList: the index, then whatever GsmCellInfo.render
		// appends for that cell.
		StringBuilder buf = new StringBuilder();

		int id = 0;
		for (Iterator<GsmCellInfo> it = list.iterator(); it.hasNext(); ++id) {
			final GsmCellInfo info = it.next();
			if (id > 0) {
				buf.append(COMMA);
			}
			buf.append(id).append(COMMA);
			info.render(buf);
		}

		return buf.toString();
	}

	// ==============================================
	public enum From {
		/**
		 * Only GARTADOR and GARTADOR_IP override isGartador to return true, and setCoords acts
		 * only on GPS and OTHER.
		 */
		GPS,
		OTHER,
		/** Position provided by GartaDor's geolocation service */
		GARTADOR {
			public boolean isGartador() {
				return true;
			}
		},
		GARTADOR_IP {
			public boolean isGartador() {
				return true;
			}
		};

		public boolean isGartador() {
			return false;
		}
	}

	// ==============================================
	private boolean wifiSent;
	/**
	 * These flags are private to this class and clear() does not reset them, so they stay set when
	 * the builder is reused.
	 */
	private boolean gsmSent;
	private boolean gpsSent;
	private boolean deviceSent;

	// ==============================================
	@Override
	public void execute(int token) {
		// Reports which kinds of data were added before the base class runs the request. The token
		// is passed through unchanged.
		DebugUtils.displayProvidedInfo(getContext(), wifiSent, gsmSent, deviceSent, gpsSent);
		super.execute(token);
	}
}
