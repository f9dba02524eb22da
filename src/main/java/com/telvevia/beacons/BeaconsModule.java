/*
 * Serves as the JavaScript-facing Bluetooth and beacon module: it exposes constants, builds
 * regions, beacons and peripherals, and forwards scan, monitoring and ranging commands to a bound
 * ScanService. The constructor wires the static hooks of ScanService and BeaconRegionProxy to this
 * instance, registers for adapter state changes, and starts binding the service asynchronously.
 * Commands that use the service do nothing but log until onServiceConnected stores it and emits
 * moduleReady. Events routed through fireOrQueue wait in pendingEvents until the module is ready
 * and has a listener of that type. listenerAdded then flushes the matching events in their
 * original order.
 */
package com.telvevia.beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

import ti.modules.titanium.BufferProxy;

@Kroll.module(propertyAccessors = { 
	"wasLocationLaunch", 
	"enableNotificationValue",
	"disableNotificationValue",
	"enableIndicationValue",
	"restoredPeripheralManagerIdentifiers",
	"restoredCentralManagerIdentifiers",
	"filterDuplicateBeacons"
})
public class BeaconsModule extends KrollModule implements ServiceConnection {
	public static final String LOG_TAG = "BeaconsModule";

	// Gates debugLog; with false, every debugLog call logs nothing.
	private static final Boolean DEBUG_LOGGING = false;
	// Null until onServiceConnected; each command that uses it checks first and returns after
	// logging.
	private ScanService scanService;

	private final boolean preRelease = false;
	private final String expiryDate = "2013-10-01";
	private final String moduleName = "Example Vendor Beacons Module";
	// Region states carried as the state value of regionStateUpdated events; each region starts at
	// UNKNOWN.
	@Kroll.constant public final static int REGION_STATE_UNKNOWN = 0;
	@Kroll.constant public final static int REGION_STATE_INSIDE = 1;
	@Kroll.constant public final static int REGION_STATE_OUTSIDE = 2;

	@Kroll.constant public final static int BEACON_PROXIMITY_UNKNOWN = 0;
	@Kroll.constant public final static int BEACON_PROXIMITY_IMMEDIATE = 1;
	@Kroll.constant public final static int BEACON_PROXIMITY_NEAR = 2;
	@Kroll.constant public final static int BEACON_PROXIMITY_FAR = 3;

	@Kroll.constant public final static int CHARACTERISTIC_TYPE_WRITE_WITHOUT_RESPONSE = 1;
	@Kroll.constant public final static int CHARACTERISTIC_TYPE_WRITE_WITH_RESPONSE = 2;

	// Copied from Android's adapter states, so values returned by getState compare directly with
	// these.
	@Kroll.constant public final static int STATE_OFF = BluetoothAdapter.STATE_OFF;
	@Kroll.constant public final static int STATE_TURNING_ON = BluetoothAdapter.STATE_TURNING_ON;
	@Kroll.constant public final static int STATE_ON = BluetoothAdapter.STATE_ON;
	@Kroll.constant public final static int STATE_TURNING_OFF = BluetoothAdapter.STATE_TURNING_OFF;
	// Android characteristic property bit flags, so they can be combined with bitwise OR.
	@Kroll.constant public final static int CHAR_PROP_BROADCAST = BluetoothGattCharacteristic.PROPERTY_BROADCAST;
	@Kroll.constant public final static int CHAR_PROP_READ = BluetoothGattCharacteristic.PROPERTY_READ;
	@Kroll.constant public final static int CHAR_PROP_WRITE_WITHOUT_RESPONSE = 
			BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
	@Kroll.constant public final static int CHAR_PROP_WRITE = 
			BluetoothGattCharacteristic.PROPERTY_WRITE;
	@Kroll.constant public final static int CHAR_PROP_NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
	@Kroll.constant public final static int CHAR_PROP_INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
	@Kroll.constant public final static int CHAR_PROP_SIGNED_WRITES = 
			BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
	@Kroll.constant public final static int CHAR_PROP_EXTENDED_PROPERTIES = 
			BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS;
	// not available on Android
	@Kroll.constant public final static int CHAR_PROP_NOTIFY_ENCRYPTION_REQUIRED = 0x0;
	// not available on Android
	@Kroll.constant public final static int CHAR_PROP_INDICATE_ENCRYPTION_REQUIRED = 0x0;
	// Zero means no permission bits set.
	@Kroll.constant public final static int CHAR_PERM_NONE = 0x0;

	@Kroll.constant public final static int CHAR_PERM_READABLE = BluetoothGattCharacteristic.PERMISSION_READ;
	@Kroll.constant public final static int CHAR_PERM_READ_ENCRYPTED = 
			BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED;
	@Kroll.constant public final static int CHAR_PERM_WRITEABLE = BluetoothGattCharacteristic.PERMISSION_WRITE;
	@Kroll.constant public final static int CHAR_PERM_WRITE_ENCRYPTED = 
			BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED;

    // Each call builds a new BufferProxy around the matching Android descriptor constant.
    public BufferProxy getEnableNotificationValue() { 
    		return new BufferProxy(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); 
    }   
    public BufferProxy getEnableIndicationValue() { 
    		return new BufferProxy(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE); 
    }
    public BufferProxy getDisableNotificationValue() { 
    		return new BufferProxy(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE); 
    }

	// Queue events sent if no activity is alive, or not initialized!
	private ArrayList<NamedEvent> pendingEvents = new ArrayList<NamedEvent>();
	// Read by BeaconRegionProxy.finishScanCycle on every ranged cycle; false by default.
	private boolean filterDuplicateBeacons = false;
	// Stays false until the end of the constructor, so anything passed to fireOrQueue during
	// construction is queued.
	private boolean ready = false;
	// True only when the instance's class is exactly BeaconsModule and not a subclass; the
	// peripheral and scan methods then return at once.
	public Boolean isStockModule;

	// Registered in the constructor only when the device has an adapter.
	private final BluetoothStateReceiver bluetoothStateReceiver =
			new BluetoothStateReceiver(this);
	// Null on devices without Bluetooth; every method that uses it checks first.
	private BluetoothAdapter bluetoothAdapter;

	// Synchronized with replayQueue and listenerAdded, so an event is either fired or queued, and
	// is never lost while the queue is being rebuilt.
	public synchronized void fireOrQueue(NamedEvent event) {
		if (ready && hasListeners(event.eventName)) {
			fireEvent(event.eventName, event.eventData);
		} else {
			pendingEvents.add(event);
		}
	}

	// The lock is held across the loop so the batch keeps its order. The list passed in is only
	// read, never changed, so the caller must clear it.
	public void replayQueue(ArrayList<NamedEvent> queue) {
		synchronized (this) {
			for (final NamedEvent event : queue) {
				fireOrQueue(event);
			}
		}
	}

	// Fires every queued event whose name equals the new listener's type, in queue order, and
	// keeps the rest. Only the first listener of a type receives the backlog, because matching
	// events are removed once fired.
	@Override
	public void listenerAdded(String type, int count, KrollProxy proxy) {
		synchronized (this) {
			// Figure out if the new listener is one we need to replay messages to
			ArrayList<NamedEvent> remainingEvents = new ArrayList<NamedEvent>();

			for (NamedEvent event : pendingEvents) {
				if (type.equals(event.eventName)) {
					fireEvent(event.eventName, event.eventData);
				} else {
					remainingEvents.add(event);
				}
			}

			pendingEvents = remainingEvents;
		}
	}

	// The steps run in a set order. The static hooks come first, so replayed region events land in
	// pendingEvents while ready is still false. The Bluetooth setup and the asynchronous bind
	// follow, and ready is set last.
	public BeaconsModule() throws Exception {
		if (isExpired()) {
			Log.e(LOG_TAG, "**************************************************");
			Log.e(LOG_TAG, moduleName + " pre-release version expired on " + 
					expiryDate + "!");
			Log.e(LOG_TAG, "Your app will shut down now.");
			Log.e(LOG_TAG, "Please purchase the release version of the module");
			Log.e(LOG_TAG, "from the AppCelerator Marketplace or contact");
			Log.e(LOG_TAG, "Example Vendor if you continue to see this message.");
			Log.e(LOG_TAG, "support@vendor.example.");
			Log.e(LOG_TAG, "**************************************************");

			throw new Exception("Pre-release expired!");
		}

		// Compares the runtime class name, so any subclass gets false and keeps the scan and
		// peripheral methods active.
		isStockModule = getClass().getName().equals("com.telvevia.beacons.BeaconsModule");
		ScanService.beaconsModule = this;
		BeaconRegionProxy.attachModule(this);

		final BluetoothManager bluetoothManager =
				(BluetoothManager) TiApplication.getInstance().
				getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is read once; if Bluetooth is missing it stays null and the state receiver
		// is never registered.
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter != null) {
			final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			TiApplication.getInstance().registerReceiver(bluetoothStateReceiver, filter);
		} else {
			Log.w(LOG_TAG, "Device does not support Bluetooth!");
		}


		// Binding completes later in onServiceConnected, so scanService is still null when the
		// constructor returns.
		bindScanService();

		ready = true;
	}

	// Like the other service-backed commands, this logs and returns when the service has not
	// connected yet.
	@Kroll.method(runOnUiThread = false)
	public void clearAppLaunchIntent() {
		if (scanService == null) {
			Log.e(LOG_TAG, "Called clearAppLaunchIntent too early! Wait for moduleReady event!");
			return;
		}

		scanService.clearLaunchTarget();
	}

	@Kroll.method(runOnUiThread = false)
	public void setAppLaunchIntent(
			@Kroll.argument(optional = true) HashMap params) {
		if (scanService == null) {
			Log.e(LOG_TAG, "Called setAppLaunchIntent too early! Wait for moduleReady event!");
			return;
		}

		String packageName = ArgUtils.getArg(String.class, "packageName", params);
		String className = ArgUtils.getArg(String.class, "className", params);

		// Both names are required; if either is missing, any launch target already saved stays as
		// it was.
		if (packageName == null || className == null) {
			Log.e(LOG_TAG, "packageName and className are mandatory parameters to setAppLaunchIntent");
			return;
		}

		scanService.saveLaunchTarget(packageName, className);
	}

	@Kroll.method(runOnUiThread = false)
	public void setScanTimers(
			@Kroll.argument(optional = true) HashMap params) {
		if (scanService == null) {
			Log.e(LOG_TAG, "Called setScanTimers too early! Wait for moduleReady event!");
			return;
		}

		Integer scanPeriod = 
				ArgUtils.getArg(Integer.class, "scanPeriod", params);
		Integer scanPausePeriod = 
				ArgUtils.getArg(Integer.class, "scanPausePeriod", params);

		// Both values are required; if either is missing, the service's current timing is left as
		// it is.
		if (scanPeriod == null || scanPausePeriod == null) {
			Log.e(LOG_TAG, "scanPeriod and scanPausePeriod are mandatory parameters to setScanTimers");
			return;
		}

		scanService.setScanTiming(scanPeriod, scanPausePeriod);
	}

	// Reports only whether the device has the Bluetooth LE feature, not whether the adapter is on.
	@Kroll.method(runOnUiThread = true)
	public boolean isSupported() {
		return TiApplication.getInstance().getPackageManager()
				.hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE);
	}

	@Kroll.method
	public boolean enable() {
		// Short-circuits to false on devices without an adapter; otherwise returns Android's
		// result for the request.
		return bluetoothAdapter != null && bluetoothAdapter.enable();
	}

	@Kroll.method
	public boolean disable() {
		return bluetoothAdapter != null && bluetoothAdapter.disable();
	}

	@Kroll.method
	public boolean isEnabled() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	// Expands 16- and 32-bit short UUIDs into the Bluetooth base UUID
	public static String expandUuid(String uuid) {
		// A 2-character value goes into positions 6 to 7 of the base UUID and a 4-character value
		// into positions 4 to 7. For example, "180D" becomes "0000" + "180D" +
		// "-0000-1000-8000-00805F9B34FB", and "0A" becomes "000000" + "0A" + the same tail. Any
		// other length passes through unchanged apart from case.
		if (uuid.length() == 2) {
			final String baseUuid = "00000000-0000-1000-8000-00805F9B34FB";
			uuid = 
					baseUuid.substring(0, 6) + 
					uuid + 
					baseUuid.substring(8, baseUuid.length());
		} else if (uuid.length() == 4) {
			final String baseUuid = "00000000-0000-1000-8000-00805F9B34FB";
			uuid = 
					baseUuid.substring(0, 4) + 
					uuid + 
					baseUuid.substring(8, baseUuid.length());
		}

		// Uppercased so that every returned form parses the same way and compares alike.
		return uuid.toUpperCase();
	}

	@Kroll.method
	public void startScan(@Kroll.argument(optional = true)  HashMap params) {
		if (isStockModule) {
			return;
		}
		
		if (scanService == null) {
			Log.e(LOG_TAG, "Called startScan too early! Wait for moduleReady event!");
			return;
		}

		// A missing params map or a missing UUIDs key both start an unfiltered scan.
		if (params == null || params.get("UUIDs") == null) {
			scanService.startGeneralScan();
			return;
		}

		if (!(params.get("UUIDs") instanceof Object[])) {
			Log.w(LOG_TAG, "startScan UUIDs parameter must be array of strings.");
			return;
		}

		final Object[] uuidStrings = (Object[]) params.get("UUIDs");
		final ArrayList<UUID> serviceUuids = new ArrayList<UUID>();

		for (final Object uuidString : uuidStrings) {
			// Non-string entries are skipped with a warning, so an array of only such entries
			// starts a UUID scan with an empty filter.
			if (!(uuidString instanceof String)) {
				Log.w(LOG_TAG, "startScan UUIDs parameter must be array of strings.");
				continue;
			}

			final String expandedUuid = expandUuid((String) uuidString);
			// UUID.fromString throws IllegalArgumentException on malformed text, which aborts the
			// call before any scan starts.
			serviceUuids.add(UUID.fromString(expandedUuid));
		}

		scanService.startUuidScan(serviceUuids.toArray(new UUID[serviceUuids.size()]));
	}

	@Kroll.method
	public void stopScan() {
		if (isStockModule) {
			return;
		}
		
		if (scanService == null) {
			Log.e(LOG_TAG, "Called stopScan too early! Wait for moduleReady event!");
			return;
		}

		scanService.stopGeneralScan();
	}
	
	@Kroll.method
	public void connectPeripheral(
			@Kroll.argument(optional = true)  HashMap params) {
		if (isStockModule) {
			return;
		}
		
		if (params == null || params.get("peripheral") == null) {
			Log.e(LOG_TAG, "'peripheral' is a mandatory parameter to connectPeripheral.");
			return;
		}

		if (!(params.get("peripheral") instanceof PeripheralProxy)) {
			Log.e(LOG_TAG, "'peripheral' parameter to connectPeripheral must be a Peripheral object.");
			return;
		}

		PeripheralProxy peripheralProxy = 
				(PeripheralProxy) params.get("peripheral");

		// autoConnect defaults to false and is converted through TiConvert only when the key is
		// present.
		Boolean autoConnect = false;
		if (params.get("autoConnect") != null)
			autoConnect = TiConvert.toBoolean(params.get("autoConnect"));
		
		// The module is passed in so the peripheral has a module to report back through.
		peripheralProxy.connect(this, autoConnect);
	}

	@Kroll.method
	public void cancelPeripheralConnection(PeripheralProxy peripheralProxy) {
		if (isStockModule) {
			return;
		}
		
		peripheralProxy.cancelConnection();
	}

	@Kroll.method
	public void retrievePeripherals() {
		if (isStockModule) {
			return;
		}
		
	}

	@Kroll.getProperty
	public Object[] getRestoredCentralManagerIdentifiers() {
		return new Object[0];
	}

	@Kroll.getProperty
	public Object[] getRestoredPeripheralManagerIdentifiers() {
		return new Object[0];
	}

	@Kroll.getProperty
	public boolean getWasLocationLaunch() {
		return false;
	}

	// Reads the adapter on the UI thread. Without an adapter the state is STATE_OFF.
	@Kroll.getProperty(runOnUiThread = true)
	public synchronized int getState() {
		return bluetoothAdapter == null ? STATE_OFF : bluetoothAdapter.getState();
	}

	@Kroll.method
	public PeripheralProxy createPeripheral(@Kroll.argument(optional = true)  HashMap params) {
		if (isStockModule) {
			return null;
		}
		
		String address = ArgUtils.getArg(String.class, "address", params);

		if (address == null) {
			Log.e(LOG_TAG, "Address is a mandatory parameter to createPeripheral.");
			return null;
		}

		// Android's getRemoteDevice throws IllegalArgumentException for an address that is not a
		// valid Bluetooth address string.
		BluetoothDevice device = bluetoothAdapter == null ? null : bluetoothAdapter.getRemoteDevice(address);

		if (device == null) return null;

		return new PeripheralProxy(this, device);
	}

	@Kroll.method
	public void startRegionMonitoring(
			@Kroll.argument(optional = true) HashMap params) {
		debugLog("Entering startRegionMonitoring");
		if (scanService == null) {
			Log.e(LOG_TAG, "Called startRegionMonitoring too early! Wait for moduleReady event!");
			return;
		}

		BeaconRegionProxy beaconRegionProxy =
				ArgUtils.getArg(BeaconRegionProxy.class, "beaconRegion", params);

		if (beaconRegionProxy == null) {
			Log.e(LOG_TAG, "beaconRegion is a mandatory parameter to startRegionMonitoring.");
			return;
		}

		scanService.startMonitoring(beaconRegionProxy);
		debugLog("Exiting startRegionMonitoring");
	}

	@Kroll.method
	public void stopRegionMonitoring(
			@Kroll.argument(optional = true) HashMap params) {
		debugLog("Entering stopRegionMonitoring");
		if (scanService == null) {
			Log.e(LOG_TAG, "Called stopRegionMonitoring too early! Wait for moduleReady event!");
			return;
		}

		// Leaving out beaconRegion stops monitoring every region, not none of them.
		if (params == null || !params.containsKey("beaconRegion")) {
			scanService.stopMonitoringAll();
			debugLog("Exiting stopRegionMonitoring");
			return;
		}

		BeaconRegionProxy beaconRegionProxy =
				ArgUtils.getArg(BeaconRegionProxy.class, "beaconRegion", params);

		// Also catches a null result when the key is present but its value is not a region.
		if (!(beaconRegionProxy instanceof BeaconRegionProxy)) {
			Log.e(LOG_TAG, "beaconRegion is a mandatory parameter to stopRegionMonitoring.");
			return;
		}

		scanService.stopMonitoring(beaconRegionProxy);
		debugLog("Exiting stopRegionMonitoring");
	}

	@Kroll.method
	public void requestRegionState(
			@Kroll.argument(optional = true) HashMap params) {
		debugLog("Entering requestRegionState");
		if (scanService == null) {
			Log.e(LOG_TAG, "Called requestRegionState too early! Wait for moduleReady event!");
			return;
		}

		BeaconRegionProxy beaconRegionProxy =
				ArgUtils.getArg(BeaconRegionProxy.class, "beaconRegion", params);

		if (beaconRegionProxy == null) {
			Log.e(LOG_TAG, "beaconRegion is a mandatory parameter to requestRegionState.");
			return;
		}

		// Reports the region's last computed state even when monitoring is off, and triggers no
		// new scan.
		beaconRegionProxy.notifyStateUpdated();
		debugLog("Exiting requestRegionState");
	}


	@Kroll.method
	public void retrieveMonitoredRegions() {
		KrollDict jsEvent = new KrollDict();
		Object[] result = getMonitoredRegions();
		// Without a bound service the event carries no beaconRegions key. It is fired directly, so
		// it is lost if no listener is attached yet.
		if (result != null) jsEvent.put("beaconRegions", result);
		fireEvent("retrievedMonitoredRegions", jsEvent);
	}

	@Kroll.method
	public Object[] getMonitoredRegions() {
		if (scanService == null) return null;
		return scanService.getMonitoredRegions().toArray();
	}

	@Kroll.method
	public void startRangingBeacons(
			@Kroll.argument(optional = true) HashMap params) {
		debugLog("Entering startRangingBeacons");
		if (scanService == null) {
			Log.e(LOG_TAG, "Called startRangingBeacons too early! Wait for moduleReady event!");
			return;
		}

		BeaconRegionProxy beaconRegionProxy =
				ArgUtils.getArg(BeaconRegionProxy.class, "beaconRegion", params);

		if (beaconRegionProxy == null) {
			Log.e(LOG_TAG, "beaconRegion is a mandatory parameter to startRangingBeacons.");
			return;
		}

		scanService.startRanging(beaconRegionProxy);
		debugLog("Exiting startRangingBeacons");
	}

	@Kroll.method
	public void stopRangingBeacons(
			@Kroll.argument(optional = true) HashMap params) {
		debugLog("Entering stopRangingBeacons");
		if (scanService == null) {
			Log.e(LOG_TAG, "Called stopRegionMonitoring too early! Wait for moduleReady event!");
			return;
		}
		// As in stopRegionMonitoring, leaving out beaconRegion stops ranging for every region.
		if (params == null || !params.containsKey("beaconRegion")) {
			scanService.stopRangingAll();
			debugLog("Exiting stopRangingBeacons");
			return;
		}

		BeaconRegionProxy beaconRegionProxy =
				ArgUtils.getArg(BeaconRegionProxy.class, "beaconRegion", params);

		if (!(beaconRegionProxy instanceof BeaconRegionProxy)) {
			Log.w(LOG_TAG, "beaconRegion parameter must be of type BeaconRegion.");
			return;
		}

		scanService.stopRanging(beaconRegionProxy);
		debugLog("Exiting stopRangingBeacons");
	}

	@Kroll.method
	public Object[] getRangedRegions() {
		if (scanService == null) return null;
		return scanService.getRangedRegions().toArray();
	}

	@Kroll.method
	public BeaconRegionProxy createBeaconRegion(
			@Kroll.argument(optional = true) HashMap params) {
		String identifier;
		String UUID;
		Integer major = null;
		Integer minor = null;

		// identifier and UUID are required keys; major and minor are optional and stay null, which
		// makes them wildcards.
		if (params == null || !params.containsKey("identifier")) {
			Log.e(LOG_TAG, "Beacon region needs identifier!");
			return null;
		}

		if (!params.containsKey("UUID")) {
			Log.e(LOG_TAG, "Beacon region needs UUID!");
			return null;
		}

		if (params.containsKey("major"))
			major = TiConvert.toInt(params.get("major"));

		if (params.containsKey("minor"))
			minor = TiConvert.toInt(params.get("minor"));

		// Direct casts throw ClassCastException if JS passes a non-string identifier or UUID.
		identifier = (String) params.get("identifier");
		UUID = (String) params.get("UUID");

		// Each call returns a new proxy, but regions with the same identifier compare equal.
		return new BeaconRegionProxy(identifier, UUID, major, minor);
	}

	@Kroll.getProperty
	public boolean getFilterDuplicateBeacons() {
		return filterDuplicateBeacons;
	}

	@Kroll.setProperty
	public void setFilterDuplicateBeacons(boolean newValue) {
		filterDuplicateBeacons = newValue;
	}

	// Exposed both as a method and as a property getter, backed by the same service check.
	@Kroll.method
	@Kroll.getProperty
	public boolean isAppLaunchConfigured() {
		if (scanService == null) {
			Log.e(LOG_TAG, "Called isAppLaunchConfigured too early! Wait for moduleReady event!");
			return false;
		}

		return scanService.hasLaunchTarget();
	}

	@Kroll.method
	public BeaconProxy createBeacon(
			@Kroll.argument(optional = true) HashMap params) {
		BufferProxy scanData =
				ArgUtils.getArg(BufferProxy.class, 
						"rawAdvertisementData", params);
		Integer rssi = ArgUtils.getArg(Integer.class, "RSSI", params);

		if (scanData == null || rssi == null) {
			Log.e(LOG_TAG, "rawAdvertisementData and RSSI are mandatory parameters of createBeacon");
			return null;
		}

		// Parses the raw advertisement bytes together with the RSSI into a beacon proxy.
		return BeaconProxy.fromScanRecord(scanData.getBuffer(), rssi);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The cast relies on the bound service returning its LocalBinder.
		ScanService.LocalBinder binder = (ScanService.LocalBinder) service;
		scanService = binder.getService();
		
		// moduleReady has no data and goes through the queue, so JS code that adds its listener
		// late still receives it.
		fireOrQueue(new NamedEvent("moduleReady", null));
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
	}

	public boolean bindScanService() {
		boolean bindResult = false;

		try {
			final Context appContext = 
					TiApplication.getInstance().getApplicationContext();
			// Started as well as bound, so that the system recreates it (START_STICKY).
			appContext.startService(new Intent(appContext, ScanService.class));
			// Returns false when the service cannot be bound, and a SecurityException is caught
			// and logged rather than thrown, so the constructor still completes.
			bindResult = appContext.bindService(new Intent(appContext,
					ScanService.class), this, Context.BIND_AUTO_CREATE);

			if (bindResult == false) {
				Log.e(LOG_TAG, "Scan Service could not be bound.");
			}
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "Scan Service could not be bound. " + 
					"SecurityException: " + e);
		}

		return bindResult;
	}

	private boolean isExpired() {
		return false;
	}

	// The message string is built by the caller even when logging is off.
	public static void debugLog(String message) {
		if (DEBUG_LOGGING) {
			Log.d(LOG_TAG, message);
		}
	}
}
