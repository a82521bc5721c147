/*
 * Runs a timer-driven loop that gathers Wi-Fi scans, GSM cells and device locations and sends them
 * as a positioning request, turning server answers back into locations for the service. All
 * control goes as Message codes through UpdateHandler on a private worker thread, where Machine
 * moves between the off, interval and sending states. The public calls only post messages, while
 * the Wi-Fi receiver, PhoneStateListener and updateLocation fill PositioningDataBuffer, which
 * exportData turns into a request. Request callbacks reach positioningPerformed, which posts
 * REQUEST_DONE to end the sending state; destroy quits the thread and must come last.
 */
package ru.gartador.service.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.gartador.Constants;
import ru.gartador.data.PositionData;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.PositioningRequestBuilder;
import ru.gartador.request.builder.PositioningRequestBuilder.From;
import ru.gartador.service.GartadorService;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.DebugUtils;
import ru.gartador.utils.ServiceRequestPerformer;

public final class PositionUpdateManager implements MapLocationManager.LocationUpdateListener {
	private static final String TAG = "PosUpdMan";
	private static final boolean DEBUG = Constants.DEBUG_LOCATION;
	/**
	 * Milliseconds (two minutes) after which a timer tick in the sending state stops waiting for
	 * the answer and ends the request.
	 */
	private static final int SENDING_TIMEOUT = 120000;

	static final class State {
		public static final int OFF = 0;
		public static final int INTERVAL = 1;
		public static final int SENDING = 2;

		private State() {
		}

		public static String toString(int state) {
			final String s;
			switch (state) {
			case State.OFF:
				s = "off";
				break;
			case State.INTERVAL:
				s = "interval";
				break;
			case State.SENDING:
				s = "sending";
				break;
			default:
				s = "??";
			}
			return s;
		}
	}

	/**
	 * These codes are also the Message.what values posted to UpdateHandler, so they must stay
	 * distinct from UpdateHandler.EXTRA_OFF.
	 */
	static final class Command {
		public static final int START = 0;
		public static final int STOP = 1;
		public static final int TIMER_FIRED = 2;
		public static final int REQUEST_DONE = 3;

		private Command() {
		}

		public static String toString(int command) {
			final String s;
			switch (command) {
			case Command.START:
				s = "start";
				break;
			case Command.STOP:
				s = "stop";
				break;
			case TIMER_FIRED:
				s = "timer";
				break;
			case REQUEST_DONE:
				s = "request_done";
				break;
			default:
				s = "??";
			}
			return s;
		}
	}

	final class Machine {
		private int state = State.OFF;
		/**
		 * Set by STOP while a request is in flight, so the machine goes off only after the request
		 * ends; a later START clears it.
		 */
		private boolean mustStop = false;
		private long sendingTimeStamp;
		/**
		 * Records a timer tick that arrived during sending, so requestDone fires a new tick at
		 * once instead of losing it.
		 */
		private boolean updateRequested = false;

		/**
		 * Leaves the sending state: goes off and stops updates if a stop was pending, otherwise
		 * returns to interval; replays a missed tick and releases the wake lock taken when sending
		 * began.
		 */
		private void requestDone() {
			if (mustStop) {
				state = State.OFF;
				doStopUpdates();
			} else {
				state = State.INTERVAL;
			}
			if (updateRequested) {
				handler.sendEmptyMessage(Command.TIMER_FIRED);
			}
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		/**
		 * OFF accepts only START; INTERVAL sends on TIMER_FIRED and stops on STOP; SENDING waits
		 * for REQUEST_DONE or the timeout and defers STOP and START through mustStop. Other
		 * commands are ignored.
		 */
		public synchronized void perform(int com) {
			if (DEBUG) {
				Log.d(TAG, "STATEMACHINE: state = " + State.toString(state) + ", command = " + Command.toString(com));
			}
			switch (state) {
			case State.OFF:
				switch (com) {
				case Command.START:
					mustStop = false;
					state = State.INTERVAL;
					doStartUpdates();
					break;
				default:
					if (DEBUG) {
						Log.i(TAG, "Ignore command");
					}
				}
				break;

			case State.INTERVAL:
				switch (com) {
				case Command.TIMER_FIRED:
					// The wake lock is held for the whole sending state and released in
					// requestDone.
					if (wakeLock != null) {
						wakeLock.acquire();
					}

					if (DEBUG) {
						Log.d(TAG, "triggered, pock wifi manager and send request");
					}

					state = State.SENDING;
					// Starts the timeout and is also the time given to locations built from the
					// answer.
					sendingTimeStamp = System.currentTimeMillis();
					updateRequested = false;
					forceWifiScan();
					sendPositioningRequest(false);
					break;
				case Command.STOP:
					state = State.OFF;
					doStopUpdates();
					break;
				default:
					if (DEBUG) {
						Log.i(TAG, "Ignore command");
					}
				}
				break;

			case State.SENDING:
				switch (com) {
				case Command.TIMER_FIRED:
					updateRequested = true;
					// Example: a tick 130000 ms after sending exceeds 120000, so the request is
					// treated as done even without an answer.
					if (System.currentTimeMillis() - sendingTimeStamp > SENDING_TIMEOUT) {
						requestDone();
					}
					break;
				case Command.REQUEST_DONE:
					requestDone();
					break;
				case Command.START:
					mustStop = false;
					if (DEBUG) {
						Log.d(TAG, "Cancel stopping...");
					}
					break;
				case Command.STOP:
					mustStop = true;
					if (DEBUG) {
						Log.d(TAG, "Will be stopped soon...");
					}
					break;
				default:
					if (DEBUG) {
						Log.i(TAG, "Ignore command");
					}
				}
				break;
			default:
				Log.e(TAG, "Unexpected state " + State.toString(state));
			}
			if (DEBUG) {
				Log.d(TAG, "New state: " + State.toString(state));
			}
		}

	}

	final class UpdateHandler extends Handler {
		final Machine machine = new Machine();
		/**
		 * Negative, so it never collides with a Command code; it quits the looper and ends the
		 * worker thread.
		 */
		public static final int EXTRA_OFF = -1;

		public UpdateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void dispatchMessage(Message msg) {
			final int what = msg.what;
			if (what == EXTRA_OFF) {
				if (DEBUG) {
					Log.d(TAG, "Stop thread");
				}
				getLooper().quit();
			} else {
				machine.perform(what);
				// Each tick schedules the next, and removing pending ticks first keeps at most one
				// queued. With an interval of 60000 the next tick comes 60 s later; an interval of
				// 0 or less leaves only forced ticks.
				if (what == Command.TIMER_FIRED && updateTimeInterval > 0) {
					removeMessages(Command.TIMER_FIRED);
					sendEmptyMessageDelayed(Command.TIMER_FIRED, updateTimeInterval);
					if (DEBUG) {
						Log.d(TAG, "New update scheduled " + updateTimeInterval);
					}
				}

			}
		}

	}

	/**
	 * Codes compared with PositionData.getPosTypeCode() in positioningPerformed.
	 */
	private static final int POSTYPE_GPS = 0;
	private static final int POSTYPE_PHONE = 8;
	private static final int POSTYPE_IP = 3;

	private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent i) {
			// Runs on each scan-results broadcast; the results are stamped with the receive time
			// and replace the buffer's previous scan.
			final List<ScanResult> scanResults = wifi.getScanResults();
			final long ts = System.currentTimeMillis();
			primaDataBuffer.addWifiScanResults(scanResults, ts);
		}
	};

	/**
	 * Keeps at most one location per From source, indexed by enum ordinal, so a newer item
	 * replaces the older one of the same source.
	 */
	final class LocStorage implements Iterable<LocData> {
		private final LocData[] array = new LocData[PositioningRequestBuilder.From.values().length];

		public void put(LocData item) {
			if (item != null) {
				final int pos = item.from.ordinal();
				array[pos] = item;
				if (DEBUG) {
					Log.d(TAG, "Locations: " + Arrays.toString(array));
				}
			}
		}

		public void clear() {
			for (int i = 0; i < array.length; i++) {
				array[i] = null;
			}
		}

		public Iterator<LocData> iterator() {
			return new Iterator<LocData>() {
				private int position = 0;
				private final int last;

				{
					// last is the highest filled slot when the iterator is made, or -1 if all are
					// empty; slots filled later past it are not visited.
					int i;
					for (i = array.length - 1; i >= 0; i--) {
						if (array[i] != null) {
							break;
						}
					}
					last = i;
				}

				public boolean hasNext() {
					return position <= last;
				}

				public LocData next() {
					// Skips empty slots between filled ones.
					while (position < array.length) {
						final LocData item = array[position++];
						if (item != null) {
							return item;
						}
					}
					throw new NoSuchElementException();
				}

				public void remove() {
					if (position >= array.length) {
						throw new NoSuchElementException();
					}
					array[position] = null;
					++position;
				}
			};
		}
	}

	/**
	 * Holds the latest inputs for the next request; wifiData is guarded by its own monitor because
	 * scans come through the broadcast receiver while export runs on the worker thread.
	 */
	class PositioningDataBuffer {
		GsmDataStorage gsmStorage = new GsmDataStorage();
		WifiScanStorage wifiData = new WifiScanStorage();
		private boolean hasNewData = false;
		private LocData locationData = null;

		public void addWifiScanResults(List<ScanResult> scanResults, long timestamp) {
			synchronized (wifiData) {
				wifiData.addAll(scanResults, timestamp);
				hasNewData = true;
			}
		}

		public boolean hasNewData() {
			return hasNewData;
		}

		public boolean addLocationData(LocData loc) {
			// Locations whose source reports isGartador are refused; the false result tells
			// updateLocation not to force a send.
			if (loc.from.isGartador()) {
				return false;
			} else {
				locationData = loc;
				hasNewData = true;
				return true;
			}
		}

		protected PositioningRequestBuilder createBuilder() {
			return new PositioningRequestBuilder(gartadorService, requestPerformer);
		}

		/**
		 * Builds one request from the own MAC, the Wi-Fi list (emptied afterwards when
		 * clearAfterExport is set), the last location, the GSM cells and the enabled state of
		 * Wi-Fi, GPS and network location; location counts as enabled if either GPS or network is.
		 */
		protected PositioningRequestBuilder exportData(boolean clearAfterExport) {
			final PositioningRequestBuilder builder = createBuilder();

			final String mac = wifi.getConnectionInfo().getMacAddress();

			if (mac != null) {
				builder.setSelfMac(mac);
			}

			synchronized (wifiData) {
				final List<ScanResult> list = wifiData.asWifiList();
				builder.setWifiList(list);
				if (clearAfterExport) {
					wifiData.clear();
				}
			}

			if (locationData != null) {
				builder.setCoords(locationData.from, locationData.loc);
			}

			final List<GsmCellInfo> gsmData = gsmStorage.getInfo();

			builder.addGsmList(gsmData);

			builder.addWifiEnabled(AppUtils.isWifiEnabled(gartadorService));

			boolean gpsEnabled = AppUtils.isGpsEnabled(gartadorService);
			boolean networkEnabled = AppUtils.isNetworkEnabled(gartadorService);

			builder.addGpsEnabled(gpsEnabled);
			builder.addNetworkEnabled(networkEnabled);

			builder.addLocationEnabled(gpsEnabled || networkEnabled);

			return builder;
		}

		public PositioningRequestBuilder exportData() {
			return exportData(true);
		}
	}

	static final class LocData {
		final Location loc;
		final From from;

		public LocData(From from, Location loc) {
			this.loc = loc;
			this.from = from;
		}

		@Override
		public String toString() {
			return from + "-" + loc.getLatitude() + "/" + loc.getLongitude();
		}
	}

	static final class StampedScanResult {
		final ScanResult scanres;
		final long timestamp;

		public StampedScanResult(ScanResult sr, long ts) {
			this.scanres = sr;
			this.timestamp = ts;
		}
	}

	static class WifiScanStorage extends LinkedList<StampedScanResult> {

		private static final long serialVersionUID = 6377661719537061703L;

		public void addAll(List<ScanResult> scanResults, long timestamp) {
			// A null or empty scan keeps the previous results; otherwise the list is replaced and
			// every entry shares one time stamp.
			if (scanResults != null && !scanResults.isEmpty()) {
				clear();
				for (ScanResult sr : scanResults) {
					final StampedScanResult ssr = new StampedScanResult(sr, timestamp);
					add(ssr);
				}
			}
		}

		public List<ScanResult> asWifiList() {
			final List<ScanResult> list = new LinkedList<ScanResult>();
			for (StampedScanResult ssr : this) {
				final ScanResult scanres = ssr.scanres;
				list.add(scanres);
			}
			return list;
		}

	}

	/**
	 * A writer calls newUpdates, then addCellInfo, then commit, all on one thread, because a
	 * ReentrantLock must be released by the thread that took it; getInfo waits until commit.
	 */
	static final class GsmDataStorage {
		private LinkedList<GsmCellInfo> cellsList;
		private Lock lock = new ReentrantLock();

		public void newUpdates() {
			lock.lock();
			cellsList = new LinkedList<GsmCellInfo>();
		}

		public void addCellInfo(GsmCellInfo info) {
			// Takes no lock itself; valid only between newUpdates and commit.
			cellsList.add(info);
		}

		public void commit() {
			lock.unlock();
		}

		public List<GsmCellInfo> getInfo() {
			lock.lock();
			try {
				// Returns the stored list itself, or an empty list before the first update;
				// newUpdates swaps in a new list rather than changing this one.
				List<GsmCellInfo> result = cellsList;
				if (result == null) {
					result = Collections.emptyList();
				}
				return result;
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Shared sink: the Wi-Fi receiver, PhoneStateListener through gsmStorage, and updateLocation
	 * write here, and exportData reads it.
	 */
	private final PositioningDataBuffer primaDataBuffer = new PositioningDataBuffer();
	private final HandlerThread worker = new HandlerThread("gartador-pos-update-thread");
	final UpdateHandler handler;
	PowerManager.WakeLock wakeLock;
	private final GartadorService gartadorService;
	/**
	 * Milliseconds between ticks, read by UpdateHandler when it reschedules.
	 */
	long updateTimeInterval;
	final WifiManager wifi;
	private final PhoneStateListener phoneStateListener;
	private final ServiceRequestPerformer requestPerformer;

	void forceWifiScan() {
		// Results arrive later through wifiScanReceiver, so the request sent right after may still
		// carry the previous scan; failures to start a scan are only logged.
		if (AppUtils.isWifiEnabled(gartadorService)) {
			try {
				wifi.startScan();
			} catch (Exception e) {
				if (DEBUG) {
					Log.e(TAG, "Cannot start wifi scan", e);
				}
			}
		}
	}

	void positioningPerformed(Uri data) {
		// A null URI means the request failed; REQUEST_DONE is posted only when the machine is not
		// off.
		if (data == null) {
			if (DEBUG) {
				Log.d(TAG, "Positioning was failed, change state of the machine");
			}
			if (handler.machine.state != State.OFF) {
				handler.sendEmptyMessage(Command.REQUEST_DONE);
			}
		} else {
			// The answer is read from the first row of the cursor for the given URI.
			Cursor c = gartadorService.getContentResolver().query(data, null, null, null, null);
			c.moveToFirst();
			PositionData pd = PositionData.Contract.fromCursor(c, new PositionData());
			c.close();
			if (DEBUG) {
				Log.d(TAG, "Last position data: " + pd);
			}
			final boolean isRealsend = Constants.DEV_MODE;
			DebugUtils.displayServerCoords(gartadorService, pd);
			if (isRealsend) {
				Location appLoc = gartadorService.getCurrentLocation();
				if (appLoc != null) {
					Location serverLoc = new Location(pd.getPosTypeName());
					serverLoc.setLatitude(pd.getLatitude());
					serverLoc.setLongitude(pd.getLongitude());
					serverLoc.setAccuracy(pd.getPrecision());
					DebugUtils.displayDelta(gartadorService, appLoc, serverLoc);
				} else {
					Log.e(TAG, "appLoc NULL!");
				}
			}

			if (handler.machine.state == State.OFF) {
				if (DEBUG) {
					Log.d(TAG, "We are turned off!");
				}
			} else {
				String prov;
				// GPS and phone type answers produce no location; IP answers are tagged
				// GARTADOR_IP and all others GARTADOR_GENERAL, which updateLocation maps back to
				// From values.
				switch (pd.getPosTypeCode()) {
				case POSTYPE_GPS:
				case POSTYPE_PHONE:
					prov = null;
					break;

				case POSTYPE_IP:
					prov = "GARTADOR_IP";
					break;
				default:
					prov = "GARTADOR_GENERAL";
				}
				if (prov != null) {
					Location l = new Location(prov);
					l.setAccuracy(pd.getPrecision());
					l.setLatitude(pd.getLatitude());
					l.setLongitude(pd.getLongitude());
					l.setAltitude(0);
					long time = handler.machine.sendingTimeStamp;
					// sendingTimeStamp stays 0 until the first send, in which case the time is
					// taken as two seconds ago.
					if (time == 0) {
						time = System.currentTimeMillis() - 2000;
						Log.w(TAG, "Send timestamp is unknown");
					}
					l.setTime(time);
					gartadorService.provideLocation(l);
				}

				// Posting instead of calling perform keeps every state change on the worker
				// thread.
				handler.sendEmptyMessage(Command.REQUEST_DONE);
			}
		}
	}

	void sendPositioningRequest(boolean force) {
		GartadorService s = gartadorService;
		if (s == null) {
			handler.sendEmptyMessage(Command.REQUEST_DONE);
		} else {
			// Sends only when authenticated and there is new data or force is set; otherwise
			// REQUEST_DONE is posted at once, so the machine leaves the sending state without
			// waiting for the timeout.
			if (s.getGartador().getAuthManager().isAuthenticated() && (primaDataBuffer.hasNewData || force)) {
				// The result comes back asynchronously through requestPerformer's callbacks to
				// positioningPerformed.
				primaDataBuffer.exportData().execute();
			} else {
				if (DEBUG) {
					Log.d(TAG, "Have no new data");
				}
				handler.sendEmptyMessage(Command.REQUEST_DONE);
			}
		}
	}

	void doStartUpdates() {
		if (DEBUG) {
			Log.d(TAG, "starting...");
		}

		final IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		try {
			// Registration errors are logged instead of thrown, so the phone listener and the
			// first tick still start.
			gartadorService.registerReceiver(wifiScanReceiver, filter);
		} catch (Throwable e) {
			Log.w(TAG, "Exception while registering receiver", e);
		}

		if (DEBUG) {
			Log.d(TAG, "receiver registered... " + this + " - " + wifiScanReceiver);
		}

		phoneStateListener.start();

		// schedule first update
		handler.sendEmptyMessageDelayed(Command.TIMER_FIRED, 4000);
	}

	void doStopUpdates() {
		if (DEBUG) {
			Log.d(TAG, "stopping... " + this + " - " + wifiScanReceiver);
		}
		phoneStateListener.stop();
		try {
			gartadorService.unregisterReceiver(wifiScanReceiver);
			if (DEBUG) {
				Log.d(TAG, "Wifi receiver was removed");
			}
		} catch (Throwable e) {
			Log.w(TAG, "Exception while unregistering receiver", e);
		}
		// Clears pending ticks so none fires after the machine is off.
		handler.removeMessages(Command.TIMER_FIRED);
	}

	/**
	 * Must be called before discarding an instance
	 */
	public void destroy() {
		// stop queues its messages ahead of EXTRA_OFF, so they are handled before the looper
		// quits.
		stop();
		handler.sendEmptyMessage(UpdateHandler.EXTRA_OFF);
	}

	public void start(long interval) {
		updateTimeInterval = interval;
		handler.sendEmptyMessage(Command.START);
	}

	public void stop() {
		// In SENDING, REQUEST_DONE first ends the request and STOP then turns the machine off; in
		// INTERVAL, REQUEST_DONE is ignored and STOP stops at once. Either way nothing waits for
		// an answer.
		handler.removeMessages(Command.TIMER_FIRED);
		handler.sendEmptyMessage(Command.REQUEST_DONE);
		handler.sendEmptyMessage(Command.STOP);
	}

	public void changeUpdateInterval(long time) {
		if (updateTimeInterval != time) {
			if (DEBUG) {
				Log.d(TAG, "New interval = " + time);
			}
			// While sending, STOP only sets mustStop and START clears it, so the request continues
			// and the new interval applies from the next tick; in interval the machine stops and
			// restarts with a first tick after 4000 ms.
			handler.sendEmptyMessage(Command.STOP);
			updateTimeInterval = time;
			handler.sendEmptyMessage(Command.START);
		}
	}

	public void forceServerUpdate() {
		// Replaces any pending tick with an immediate one; during sending it is recorded through
		// updateRequested and replayed when the request ends.
		handler.removeMessages(Command.TIMER_FIRED);
		handler.sendEmptyMessage(Command.TIMER_FIRED);
	}

	public PositionUpdateManager(GartadorService gartadorService) {

		// The thread must be started before getLooper, which waits until its looper exists.
		worker.start();
		handler = new UpdateHandler(worker.getLooper());
		this.gartadorService = gartadorService;
		wakeLock = ((PowerManager) gartadorService.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "apiposition wakelock");
		wifi = ((WifiManager) gartadorService.getSystemService(Context.WIFI_SERVICE));
		final TelephonyManager tManager = (TelephonyManager) gartadorService
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The listener writes into the same gsmStorage that exportData reads.
		phoneStateListener = new PhoneStateListener(tManager, primaDataBuffer.gsmStorage);
		requestPerformer = new ServiceRequestPerformer(gartadorService, new ServiceRequestPerformer.RequestCallback() {

			@Override
			protected boolean filterOperation(Operation op) {
				// Only positioning request results reach these callbacks.
				return op == Operation.POSITIONING_REQUEST;
			}

			@Override
			protected void onError(Operation operation, int errorCode, String internalMessage) {
				if (DEBUG) {
					Log.w(TAG, "Position was not updated because of an error: " + errorCode + " / " + internalMessage);
				}
				positioningPerformed(null);
			}

			@Override
			protected void onSuccess(Operation operation, String message, Uri dataUri) {
				if (DEBUG) {
					Log.d(TAG, "Positioning was performed " + dataUri);
				}
				positioningPerformed(dataUri);
			}
		});
	}

	@Override
	public void updateLocation(Location loc) {
		if (loc != null) {
			final String strfrom = loc.getProvider();
			if (DEBUG) {
				Log.d(TAG, "provider " + strfrom);
			}
			final From from;

			// Provider names map to From sources; the two GARTADOR names are the ones set in
			// positioningPerformed, and any other provider becomes OTHER.
			if (LocationManager.GPS_PROVIDER.equals(strfrom)) {
				from = From.GPS;
			} else if ("GARTADOR_IP".equals(strfrom)) {
				from = From.GARTADOR_IP;
			} else if ("GARTADOR_GENERAL".equals(strfrom)) {
				from = From.GARTADOR;
			} else {
				from = From.OTHER;
			}

			final LocData item = new LocData(from, loc);
			// An accepted location triggers an immediate send.
			if (primaDataBuffer.addLocationData(item)) {
				forceServerUpdate();
			}
		}
	}

	@Override
	public void fineProviderFinished(Location loc) {
		// Handled the same way as a regular update.
		updateLocation(loc);
	}

}
