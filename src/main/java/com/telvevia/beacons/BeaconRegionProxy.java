/*
 * Models one beacon region as a UUID/major/minor filter and works out, scan cycle by scan cycle,
 * whether the device is inside it. Callers report each matching beacon through onBeaconSeen and
 * close every cycle with finishScanCycle. That method sets the region state, drops beacons not
 * seen for over 10 s and, when ranged, emits the current beacon list. State changes raise
 * regionStateUpdated, enteredRegion or exitedRegion only while monitoring is on. Events go to the
 * one shared module once the Kroll runtime is up; before that they wait in a static queue that
 * attachModule replays.
 */
package com.telvevia.beacons;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollRuntime;

public class BeaconRegionProxy extends KrollProxy {
	/**
	 * Used only by dispatchEvent while the Kroll runtime is down, to ask the service to bring up
	 * the app's activity.
	 */
	static public ScanService scanService;

	/**
	 * One module shared by all regions: dispatchEvent fires through it and finishScanCycle reads
	 * its duplicate-filter flag, so both need attachModule to have run first.
	 */
	private static BeaconsModule module;
	private static String logTag = "BeaconsModule";

	// Queue events sent if no activity is alive, or not initialized!
	private static ArrayList<NamedEvent> pendingEvents = new ArrayList<NamedEvent>();

	/**
	 * Starts at UNKNOWN, so the first finishScanCycle always counts as a change. It is compared
	 * with int values in updateState through unboxing.
	 */
	private Integer state = BeaconsModule.REGION_STATE_UNKNOWN;
	/**
	 * Beacons seen since they were last expired; entries persist across cycles until
	 * finishScanCycle finds them more than 10 s stale.
	 */
	private HashSet<BeaconProxy> beacons = new HashSet<BeaconProxy>();

	/*
	 * Private data
	 */
	private String identifier;
	private String uuid;
	private Integer major;
	private Integer minor;
	private boolean ranged;
	private boolean monitoring;

	/*
	 * Constructor
	 */
	public BeaconRegionProxy(String identifier, String UUID, Integer major, 
			Integer minor) {
		super();

		this.identifier = identifier;
		// Uppercased once here so that matchesBeacon compares against a single form; a null UUID
		// throws NullPointerException at this call.
		this.uuid = UUID.toUpperCase();
		// A null major or minor acts as a wildcard in matchesBeacon.
		this.major = major;
		this.minor = minor;
		this.ranged = false;
		this.monitoring = false;
	}

	/*
	 * Getters for read-only properties
	 */
	public String getIdentifier() {
		return identifier;
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}

	public String getUUID() {
		return uuid;
	}

	public boolean getNotifyEntryStateOnDisplay() {
		return false;
	}

	public void setNotifyEntryStateOnDisplay(boolean newValue) {

	}

	/**
	 * Identity is the identifier alone, so two regions with the same identifier but a different
	 * UUID, major or minor are equal and hash alike, and a hash set keeps only one of them.
	 */
	@Override
	public int hashCode() {
		return identifier.hashCode();
	}

	@Override
	public boolean equals(Object that) {
		if (that instanceof BeaconRegionProxy) {
			BeaconRegionProxy thatBeaconRegionProxy = (BeaconRegionProxy) that;
			return (thatBeaconRegionProxy.identifier.equals(this.identifier));
		} else {
			return false;
		}
	}

	/*
	 * Helper functions
	 */
	public boolean matchesBeacon(BeaconProxy iBeacon) {
		// Every non-null field must match. String equals is case-sensitive, so a beacon UUID must
		// be uppercase to match the stored value.
		return (uuid == null || iBeacon.getUUID().equals(uuid))
				&& (major == null || iBeacon.getMajor() == major)
				&& (minor == null || iBeacon.getMinor() == minor);
	}

	public void setMonitoring(boolean newValue) {
		// Fires only on the false-to-true transition, so the current state is reported once when
		// monitoring starts and repeated true calls stay quiet. It runs before the flag is set,
		// which is safe because notifyStateUpdated does not check the flag.
		if (!monitoring && newValue) {
			// Monitoring turned on; tell JS what happened
			notifyStateUpdated();
		}
		monitoring = newValue;
	}

	public boolean isMonitoring() {
		return monitoring;
	}

	public void setRanged(boolean newValue) {
		ranged = newValue;
	}

	public boolean isRanged() {
		return ranged;
	}

	/**
	 * Sends each queued event through the module's fireOrQueue and then empties the static list.
	 * The module constructor calls this before setting ready, so every replayed event moves into
	 * the module's own queue and waits there for a listener.
	 */
	static public void attachModule(BeaconsModule moduleInstance) {
		module = moduleInstance;

		// Handle events triggered before module is present (i.e. during initial notifications)
		module.replayQueue(pendingEvents);
		pendingEvents.clear();
	}

	/**
	 * With the runtime up the event is fired straight on the module, skipping the module's own
	 * queue. Otherwise the service is asked to start the activity and the event is held until
	 * attachModule runs.
	 */
	private void dispatchEvent(String eventName, KrollDict eventObj) {
		// If the runtime is not up yet, start the app and queue the event
		if (KrollRuntime.isInitialized()) {
			BeaconsModule.debugLog("KrollRuntime is initialized; firing event: " + eventName);
			module.fireEvent(eventName, eventObj);
		} else {
			BeaconsModule.debugLog("KrollRuntime is not initialized; starting app!");
			scanService.sendEventToActivity(eventName);
			pendingEvents.add(new NamedEvent(eventName, eventObj));
		}
	}

	/**
	 * Fires whether or not monitoring is on; setMonitoring and the module's requestRegionState
	 * both rely on that.
	 */
	public void notifyStateUpdated() {
		KrollDict jsEvent = new KrollDict();
		jsEvent.put("region", this);
		jsEvent.put("state", state);
		dispatchEvent("regionStateUpdated", jsEvent);
	}

	private void updateState(int newState) {
		// A repeated state does nothing. The state is still stored while not monitoring, so
		// turning monitoring on later reports the latest value.
		if (state != newState) {
			state = newState;
			if (monitoring) {
				notifyStateUpdated();
				KrollDict jsEvent = new KrollDict();
				jsEvent.put("region", this);
				
				// UNKNOWN raises only regionStateUpdated, with neither exit nor enter.
				if (state == BeaconsModule.REGION_STATE_OUTSIDE)
					dispatchEvent("exitedRegion", jsEvent);
				if (state == BeaconsModule.REGION_STATE_INSIDE) 
					dispatchEvent("enteredRegion", jsEvent);
			}
		}
	}

	public void onBeaconSeen(BeaconProxy beaconProxy) {
		updateState(BeaconsModule.REGION_STATE_INSIDE);

		// HashSet.add does not replace an element that is already present, so removing first makes
		// the stored object the newest proxy, which carries the latest last-seen time.
		beacons.remove(beaconProxy);
		beacons.add(beaconProxy);
	}

	public void finishScanCycle() {
		BeaconsModule.debugLog("Finishing scan cycle for region " + uuid);

		// Wall-clock time in milliseconds, compared against each beacon's getLastSeen.
		Long nowTimestamp = (new Date()).getTime();
		ArrayList<BeaconProxy> rangedBeacons = new ArrayList<BeaconProxy>();
		ArrayList<BeaconProxy> expiredBeacons = new ArrayList<BeaconProxy>();

		// Update state based on this scan
		if (beacons.size() > 0)
			updateState(BeaconsModule.REGION_STATE_INSIDE);
		else
			updateState(BeaconsModule.REGION_STATE_OUTSIDE);

		// Figure out which ranged beacons and which to expire
		for (BeaconProxy beaconProxy : beacons) {
			// The state above is taken from the set before this expiry step. So a single beacon
			// last seen 12 000 ms ago leaves the region INSIDE, is expired here because 12 000 >
			// 10 000, is left out of the ranged list, and only the next cycle's empty set switches
			// the state to OUTSIDE. At exactly 10 000 ms a beacon still counts as ranged.
			if ((nowTimestamp - beaconProxy.getLastSeen().getTime()) > 10 * 1000) {
				expiredBeacons.add(beaconProxy);
			} else {
				rangedBeacons.add(beaconProxy);
			}
		}

		// Remove stale beacons from the internal set
		for (BeaconProxy beaconProxy : expiredBeacons) {
			beacons.remove(beaconProxy);
		}

		// Ranged regions emit on every cycle, even when the list is empty.
		if (ranged) {
			BeaconsModule.debugLog("Region " + uuid + " is ranged.");
			KrollDict jsEvent = new KrollDict();
			jsEvent.put("region", this);

			// With filtering on, the array comes from a HashSet, so entries equal under
			// BeaconProxy.equals collapse and the order follows the set's iteration.
			if (module.getFilterDuplicateBeacons()) {
				// Filter out multiple-seen beacons
				HashSet<BeaconProxy> filteredBeacons = new HashSet<BeaconProxy>();
				for (BeaconProxy beaconProxy : rangedBeacons) {
					filteredBeacons.add(beaconProxy);
				}

				jsEvent.put("beacons", filteredBeacons.toArray());
			} else {
				jsEvent.put("beacons", rangedBeacons.toArray());
			}

			dispatchEvent("rangedBeacons", jsEvent);
		}
	}
}
