/*
 * Runs Bluetooth LE scans for two uses that share one callback: a cycled beacon scan that hands
 * parsed beacons to observed regions, and a general scan that fires discoveredPeripheral for every
 * advertisement. Because both use the same adapter scan, starting or stopping one restarts the
 * adapter scan for the other. Regions live in one set, locked on itself, and stay there while
 * monitored or ranged. Monitored regions are saved as JSON in private preferences. A start with no
 * module linked restores them if a launch activity was saved. Beacon cycles are driven by Handler
 * posts that end each cycle after scanPeriod and restart it after pausePeriod.
 */
package com.telvevia.beacons;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ti.modules.titanium.BufferProxy;

public class ScanService extends Service {

    /**
     * Not assigned in this file. It is null when no app code has linked itself, which onCreate
     * uses to detect a standalone start and reportScanError checks before firing.
     */
    public static BeaconsModule beaconsModule;

    private static final String logTag = "BeaconsModule";

    /**
     * Name of the private preferences file that holds the launch target (packageName, className)
     * and the monitored regions, stored as a JSON array under monitoredRegions.
     */
    private static final String prefsName = "BLEScanService";

    private static final String uuidFilterWarning = "Scanning with service UUIDs " +
            "is not compatible with beacon monitoring!";

    /**
     * True from the start of a beacon scan until stopBeaconScan; it stays true across cycle ends
     * and pauses.
     */
    private boolean beaconScanning;
    /**
     * Decides whether the shared callback fires discoveredPeripheral; startUuidScan sets it too,
     * so filtered results take the same path.
     */
    private boolean generalScanning;
    /**
     * Marks that the adapter scan is filtered by service UUIDs; while it and generalScanning are
     * both set, startBeaconScan refuses to run.
     */
    private boolean uuidScanning;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Holds every region that is monitored, ranged or both. Every add and remove locks on the set,
     * because BeaconDetectTask iterates it from a background thread.
     */
    private HashSet<BeaconRegionProxy> observedRegions = new HashSet<BeaconRegionProxy>();

    /**
     * Set when the timed stop ends a cycle, so the restart call passes the already-running check
     * even though beaconScanning is still true.
     */
    private boolean cycleEnded;

    /**
     * Milliseconds the adapter scans per cycle; 0 or less posts no timed stop, so the scan then
     * runs without cycles and regions never get finishScanCycle from here.
     */
    private static final long defaultScanPeriod = 1100;
    // If 0, pauses are disabled
    private static final long defaultPausePeriod = 0;

    /**
     * Bound to the looper of the thread that creates the service, the main thread for an Android
     * service, so cycle runnables run there; stopBeaconScan clears every pending post on it.
     */
    private Handler handler = new Handler();
    private long scanPeriod = defaultScanPeriod;
    /**
     * A negative value restarts at once, like 0, since only a value above 0 posts a pause.
     */
    private long pausePeriod = defaultPausePeriod;

    /**
     * Returned from onBind so a client in the same process can call getService and use the public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public ScanService getService() {
            return ScanService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later binds.
        return false;
    }
    /**
     * Both saved strings must be present; sendEventToActivity applies the same check.
     */
    public boolean hasLaunchTarget() {
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String packageName = prefs.getString("packageName", null);
        String className = prefs.getString("className", null);
        return packageName != null && className != null;
    }

    /**
     * The periods take effect only when a cycle is posted, so a running beacon scan is stopped,
     * which drops the pending posts, and restarted with the new values.
     */
    public void setScanTiming(long scanPeriod, long scanPausePeriod) {
        boolean scanRunning = beaconScanning;

        if (scanRunning)
            stopBeaconScan();

        this.scanPeriod = scanPeriod;
        this.pausePeriod = scanPausePeriod;

        if (scanRunning)
            startBeaconScan();
    }

    @Override
    public void onCreate() {
        // Publishes this instance through a static field of BeaconRegionProxy.
        BeaconRegionProxy.scanService = this;

        BluetoothManager bluetoothManager =
                (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // A null module means no app code has linked itself. Saved regions are restored only if a
        // launch activity was saved; otherwise the service stops itself.
        if (beaconsModule == null) {
            BeaconsModule.debugLog("ScanService started standalone.");

            if (hasLaunchTarget())
                restoreMonitoredRegions();
            else {
                BeaconsModule.debugLog("App launch not requested; exiting.");
                stopSelf();
            }
        }
        else
            BeaconsModule.debugLog("ScanService started from app.");
    }

    /**
     * Rebuilds each saved region from its identifier and uuid, with the other two constructor
     * arguments null, and monitors it; startMonitoring saves the list again and starts the beacon
     * scan. A missing key reads as an empty array, so nothing is restored. A malformed entry ends
     * the loop, and regions restored before it stay monitored.
     */
    private void restoreMonitoredRegions() {
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String regionsAsJSONString = prefs.getString("monitoredRegions", "[]");

        try {
            JSONArray regionsJSON = new JSONArray(regionsAsJSONString);
            for (int i = 0; i < regionsJSON.length(); i++) {
                JSONObject regionJSON = regionsJSON.getJSONObject(i);

                BeaconRegionProxy region = new BeaconRegionProxy(regionJSON.getString("identifier"),
                        regionJSON.getString("uuid"), null, null);

                startMonitoring(region);
            }
        } catch (JSONException e) {
            Log.e(logTag, "Saved monitored regions have invalid format!");
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Also removes the posted cycle callbacks, so no restart fires after destruction. The
        // general scan flag is cleared first, so stopBeaconScan does not restart the shared scan.
        generalScanning = false;
        stopBeaconScan();
    }

    /**
     * The match relies on BeaconRegionProxy.equals, so the returned object can differ from the
     * argument; callers use it to carry flags over to the new object.
     */
    private BeaconRegionProxy findStoredEquivalent(BeaconRegionProxy region) {
        synchronized (observedRegions) {
            for (BeaconRegionProxy proxy : observedRegions) {
                if (proxy.equals(region))
                    return proxy;
            }
        }

        return null;
    }

    /**
     * commit writes synchronously, so the target is saved before the call returns.
     */
    public void saveLaunchTarget(String packageName, String className) {
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("packageName", packageName);
        editor.putString("className", className);
        editor.commit();
    }

    /**
     * Afterwards a standalone start stops itself, and sendEventToActivity does nothing.
     */
    public void clearLaunchTarget() {
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("packageName");
        editor.remove("className");

        editor.commit();
    }

    /**
     * The class name is prefixed with the package name, so className must be relative: package
     * com.example.app with class MainActivity launches com.example.app.MainActivity. NEW_TASK is
     * needed to start an activity from a service context.
     */
    public void sendEventToActivity(String eventName) {
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String packageName = prefs.getString("packageName", null);
        String className = prefs.getString("className", null);

        if (packageName != null && className != null) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, packageName + "." + className));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("eventName", eventName);

            startActivity(intent);
        }
    }

    /**
     * Rewrites the whole saved list from the regions currently flagged as monitoring, so regions
     * that are only ranged are left out. An entry whose put fails is skipped, not the whole save.
     */
    private void persistMonitoredRegions() {
        JSONArray regionsJSON = new JSONArray();

        synchronized (observedRegions) {
            for (BeaconRegionProxy r : observedRegions) {
                if (r.isMonitoring()) {
                    JSONObject regionJSON = new JSONObject();
                    try {
                        regionJSON.put("uuid", r.getUUID());
                        regionJSON.put("identifier", r.getIdentifier());
                        regionsJSON.put(regionJSON);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("monitoredRegions", regionsJSON.toString());
        editor.commit();
    }

    /**
     * A scan is started only when none is running, so repeated calls do not restart the current
     * cycle.
     */
    public void startMonitoring(BeaconRegionProxy region) {
        BeaconRegionProxy storedEquivalent = findStoredEquivalent(region);

        // Replace a stored equivalent region, keeping its ranging state.
        if (storedEquivalent != null) {
            synchronized (observedRegions) {
                observedRegions.remove(storedEquivalent);
            }

            if (storedEquivalent.isRanged()) {
                region.setRanged(true);
            }
        }

        synchronized (observedRegions) {
            observedRegions.add(region);
        }

        // Set before saving, because persistMonitoredRegions writes only regions whose monitoring
        // flag is set.
        region.setMonitoring(true);

        persistMonitoredRegions();

        if (!beaconScanning) {
            startBeaconScan();
        }
    }

    /**
     * Works on the stored equivalent found through equals. If that region is also ranged, the
     * argument takes its place with ranging kept; otherwise the region leaves the set. The beacon
     * scan stops once no region is observed.
     */
    public void stopMonitoring(BeaconRegionProxy region) {
        if (observedRegions.contains(region)) {
            BeaconRegionProxy storedEquivalent = findStoredEquivalent(region);
            synchronized (observedRegions) {
                observedRegions.remove(storedEquivalent);
            }

            // Both objects are cleared, so neither the caller's copy nor the replaced one still
            // reports monitoring.
            storedEquivalent.setMonitoring(false);
            region.setMonitoring(false);

            if (storedEquivalent.isRanged()) {
                region.setRanged(true);

                synchronized (observedRegions) {
                    observedRegions.add(region);
                }
            }

            persistMonitoredRegions();

            if (beaconScanning && observedRegions.size() == 0)
                stopBeaconScan();
        }
        else
            Log.w(logTag, "Tried to stop monitoring for unmonitored region.");
    }

    /**
     * Builds a new list on each call, so callers can keep it while the set changes.
     */
    public ArrayList<BeaconRegionProxy> getMonitoredRegions() {
        ArrayList<BeaconRegionProxy> result = new ArrayList<BeaconRegionProxy>();

        for (BeaconRegionProxy regionProxy : observedRegions) {
            if (regionProxy.isMonitoring())
                result.add(regionProxy);
        }

        return result;
    }

    public void stopMonitoringAll() {
        // Removals are collected first and applied after the loop, because removing from a HashSet
        // while iterating it throws ConcurrentModificationException.
        ArrayList<BeaconRegionProxy> removables = new ArrayList<BeaconRegionProxy>();

        synchronized (observedRegions) {
            for (BeaconRegionProxy region : observedRegions) {
                region.setMonitoring(false);
                if (!region.isRanged())
                    removables.add(region);
            }

            for (BeaconRegionProxy region : removables) {
                observedRegions.remove(region);
            }
        }

        // Saves an empty list, since no region is flagged as monitoring any more.
        persistMonitoredRegions();

        if (beaconScanning && observedRegions.size() == 0)
            stopBeaconScan();
    }

    /**
     * Works like startMonitoring for ranging, but saves nothing, since only monitoring is
     * persisted.
     */
    public void startRanging(BeaconRegionProxy region) {
        BeaconRegionProxy storedEquivalent = findStoredEquivalent(region);

        // Replace a stored equivalent region, keeping its monitoring state.
        if (storedEquivalent != null) {
            synchronized (observedRegions) {
                observedRegions.remove(storedEquivalent);
            }

            if (storedEquivalent.isMonitoring()) {
                region.setMonitoring(true);
            }
        }

        synchronized (observedRegions) {
            observedRegions.add(region);
        }

        region.setRanged(true);

        if (!beaconScanning) {
            startBeaconScan();
        }
    }

    /**
     * Works like stopMonitoring for ranging. The list is saved again only when the region stays as
     * monitored; a region that was only ranged never appeared in the saved list.
     */
    public void stopRanging(BeaconRegionProxy region) {
        BeaconsModule.debugLog("Entering stopRanging");
        BeaconsModule.debugLog("observedRegions.size(): " + observedRegions.size());

        if (observedRegions.contains(region)) {
            BeaconRegionProxy storedEquivalent = findStoredEquivalent(region);
            synchronized (observedRegions) {
                observedRegions.remove(storedEquivalent);
            }

            storedEquivalent.setRanged(false);
            region.setRanged(false);

            if (storedEquivalent.isMonitoring()) {
                region.setMonitoring(true);

                synchronized (observedRegions) {
                    observedRegions.add(region);
                }

                persistMonitoredRegions();
            }

            if (beaconScanning && observedRegions.size() == 0)
                stopBeaconScan();
        }
        else
            Log.w(logTag, "Tried to stop ranging for unranged region.");

        BeaconsModule.debugLog("observedRegions.size(): " + observedRegions.size());
        BeaconsModule.debugLog("Exiting stopRanging");
    }

    /**
     * Reads the set without taking its lock; the result is a new list.
     */
    public ArrayList<BeaconRegionProxy> getRangedRegions() {
        ArrayList<BeaconRegionProxy> result = new ArrayList<BeaconRegionProxy>();

        for (BeaconRegionProxy regionProxy : observedRegions) {
            if (regionProxy.isRanged())
                result.add(regionProxy);
        }

        return result;
    }

    /**
     * Works like stopMonitoringAll for ranging; the saved list is left as it is, because no
     * monitoring flag changes.
     */
    public void stopRangingAll() {
        BeaconsModule.debugLog("Entering stopRangingAll");
        ArrayList<BeaconRegionProxy> removables = new ArrayList<BeaconRegionProxy>();

        synchronized (observedRegions) {
            for (BeaconRegionProxy region : observedRegions) {
                region.setRanged(false);
                if (!region.isMonitoring())
                    removables.add(region);
            }

            for (BeaconRegionProxy region : removables) {
                observedRegions.remove(region);
            }
        }

        if (beaconScanning && observedRegions.size() == 0)
            stopBeaconScan();

        BeaconsModule.debugLog("Exiting stopRangingAll");
    }


    /**
     * Parses one advertisement per task off the main thread; a null result from
     * BeaconProxy.fromScanRecord is dropped, and a beacon is otherwise passed to every observed
     * region whose matchesBeacon accepts it.
     */
    private class BeaconDetectTask extends AsyncTask<ScanData, Void, Void> {

        protected Void doInBackground(ScanData...params) {
            ScanData scanData = params[0];

            BeaconProxy beaconProxy = BeaconProxy.fromScanRecord(scanData.scanRecord, scanData.rssi);

            if (beaconProxy != null) {
                BeaconsModule.debugLog("Beacon detected :"+beaconProxy.getUUID()+" "+beaconProxy.getMajor()+" "+
                        beaconProxy.getMinor() + " accuracy: " + beaconProxy.getAccuracy() + " proximity: " +
                        beaconProxy.getProximity() );

                // Holding the set lock keeps adds and removes on the main thread from changing the
                // set during this loop.
                synchronized (observedRegions) {
                    for (BeaconRegionProxy beaconRegionProxy : observedRegions) {
                        if (beaconRegionProxy.matchesBeacon(beaconProxy))
                            beaconRegionProxy.onBeaconSeen(beaconProxy);
                    }
                }
            }

            return null;
        }

    }

    /**
     * Carries one callback's raw record and signal strength into the task, since AsyncTask takes a
     * single parameter type.
     */
    private class ScanData {
        public int rssi;
        public byte[] scanRecord;

        public ScanData(byte[] scanRecord, int rssi) {
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }
    }

    /**
     * One callback serves both scans, so the two flags, read when each advertisement arrives,
     * decide whether it goes to discoveredPeripheral, the beacon task, or both.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BeaconsModule.debugLog("Entering onLeScan; general scan: " + generalScanning +
                    " beacon scan: " + beaconScanning);

            if (generalScanning) {
                KrollDict jsEvent = new KrollDict();

                jsEvent.put("peripheral", new PeripheralProxy(beaconsModule, device));
                jsEvent.put("RSSI", rssi);
                jsEvent.put("rawAdvertisementData", new BufferProxy(scanRecord));

                // Always an empty dictionary here; only the raw bytes carry the advertisement
                // content.
                jsEvent.put("advertisementData", new KrollDict());

                beaconsModule.fireEvent("discoveredPeripheral", jsEvent);
            }

            if (beaconScanning) {
                new BeaconDetectTask().execute(new ScanData(scanRecord, rssi));
            }
        }
    };

    /**
     * Starts a beacon scan cycle, or restarts one when the previous cycle has ended. It refuses
     * and logs a warning while a UUID-filtered general scan runs.
     */
    private void startBeaconScan() {
        if (bluetoothAdapter == null) {
            Log.e(logTag, "Bluetooth adapter was not initialized!");
            return;
        }

        if (generalScanning) {
            if (uuidScanning) {
                Log.w(logTag, uuidFilterWarning);
                return;
            }
        }

        // After scanPeriod the LE scan stops, unless a general scan shares it, each region finishes
        // its cycle, and scanning restarts after pausePeriod, or at once if that is 0. With 1100
        // and 0 this gives back-to-back 1100 ms cycles. With a 5000 pause it gives 1100 ms of
        // scanning, then 5000 ms idle.
        if (scanPeriod > 0) {
            // Stop scanning after scanPeriod.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Does nothing if beacon scanning was turned off before this post ran.
                    if (beaconScanning) {
                        try {
                            // While a general scan shares the callback, the adapter scan keeps
                            // running and only the cycle bookkeeping below happens.
                            if (!generalScanning)
                                bluetoothAdapter.stopLeScan(scanCallback);
                        }
                        catch (NullPointerException ex) {
                            reportScanError("SDK exception in ScanService.java during defensive stopLeScan", ex);
                        }

                        // Marks the cycle as over, so the restart call below gets past the
                        // already-running check.
                        cycleEnded = true;
                        BeaconsModule.debugLog("Finishing scan cycle for " + observedRegions.size() + " observed regions");

                        synchronized (observedRegions) {
                            for (BeaconRegionProxy region : observedRegions) {
                                region.finishScanCycle();
                            }
                        }

                        if (pausePeriod > 0) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because scanning may have been stopped during
                                    // the pause.
                                    if (beaconScanning)
                                        startBeaconScan();
                                }
                            }, pausePeriod);
                        }
                        else
                            startBeaconScan();
                    }
                }
            }, scanPeriod);
        }

        // Without cycleEnded, a second start while a cycle runs returns here, leaving the adapter
        // scan alone.
        if (beaconScanning && !cycleEnded) {
            BeaconsModule.debugLog("Tried to start beacon scan while it was running.");
            return;
        }

        beaconScanning = true;
        cycleEnded = false;

        try {
            if (bluetoothAdapter != null) {
                try {
                    if (bluetoothAdapter.isEnabled()) {
                        // The callback's scan is stopped first, so a cycle restart does not start
                        // a scan that is already running on the same callback.
                        bluetoothAdapter.stopLeScan(scanCallback);
                        bluetoothAdapter.startLeScan(scanCallback);
                    }
                    else
                        Log.w(logTag, "Bluetooth is disabled, cannot scan.");
                }
                catch (NullPointerException ex) {
                    reportScanError("SDK exception in ScanService.java during scan restart.", ex);
                }
            }
        }
        catch (Exception e) {
            Log.e(logTag, "Exception during Bluetooth scan.");
        }
    }

    /**
     * Cancels every pending cycle post and stops the adapter scan. If a general scan is active, it
     * is started again on the same callback, since the stop also ended it.
     */
    private void stopBeaconScan() {
        BeaconsModule.debugLog("Entering stopBeaconScan");

        if(handler != null){
            // Cancel all delayed callbacks, otherwise they can try to start scanning
            // after we no longer want to.
            handler.removeCallbacksAndMessages(null);
        }

        if (bluetoothAdapter == null) {
            Log.e(logTag, "Bluetooth adapter was not initialized!");
            return;
        }

        if (beaconScanning) {
            try {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
            catch (NullPointerException ex) {
                reportScanError("SDK exception in ScanService.java during stopBeaconScan:stopLeScan.", ex);
            }

            beaconScanning = false;

            if (generalScanning) {
                try {
                    bluetoothAdapter.startLeScan(scanCallback);
                }
                catch (NullPointerException ex) {
                    reportScanError("SDK exception in ScanService.java during stopBeaconScan:startLeScan.", ex);
                }
            }
        }

        BeaconsModule.debugLog("Exiting stopBeaconScan");
    }

    /**
     * Starts the adapter scan only when no beacon scan runs. A running beacon scan already
     * delivers every advertisement to the shared callback, which now also fires
     * discoveredPeripheral, and while generalScanning is set its cycle ends no longer stop the
     * adapter.
     */
    public void startGeneralScan() {
        if (!generalScanning) {
            generalScanning = true;
            uuidScanning = false;

            if (!beaconScanning) {
                try {
                    bluetoothAdapter.startLeScan(scanCallback);
                }
                catch (NullPointerException ex) {
                    reportScanError("SDK exception in ScanService.java during startGeneralScan:startLeScan.", ex);
                }
            }
        }
    }

    /**
     * Beacon scanning is stopped first, because it cannot run alongside a UUID-filtered scan. A
     * running general scan on the same callback is stopped too, so the filtered scan can start.
     */
    public void startUuidScan(UUID[] serviceUuids) {
        if (beaconScanning) {
            Log.w(logTag, uuidFilterWarning);
            stopBeaconScan();
        }

        // Marked as a general scan so that results arrive as discoveredPeripheral; uuidScanning
        // then makes startBeaconScan refuse.
        generalScanning = true;
        uuidScanning = true;
        try {
            bluetoothAdapter.stopLeScan(scanCallback);
            bluetoothAdapter.startLeScan(serviceUuids, scanCallback);
        }
        catch (NullPointerException ex) {
            reportScanError("SDK exception in ScanService.java during startGeneralScan(serviceUuids):startLeScan.", ex);
        }
    }

    /**
     * Stops the adapter scan even if a beacon scan shares it. When regions remain, the beacon scan
     * is stopped and started again, because stopBeaconScan resets beaconScanning; without that,
     * startBeaconScan would return early as already running.
     */
    public void stopGeneralScan() {
        if (generalScanning) {
            generalScanning = false;
            uuidScanning = false;

            try {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
            catch (NullPointerException ex) {
                reportScanError("SDK exception in ScanService.java during stopGeneralScan", ex);
            }

            if (observedRegions.size() > 0) {
                // Restart beacon scan.
                stopBeaconScan();
                startBeaconScan();
            }
        }
    }

    /**
     * Fires through the static module. A service running without the app only logs the error.
     */
    private void reportScanError(String errorMessage, Exception e) {
        Log.e(logTag, errorMessage, e);

        KrollDict jsEvent = new KrollDict();
        jsEvent.put("errorMessage", errorMessage);
        // Only the exception's string form is sent, not its stack trace.
        jsEvent.put("exception", e.toString());
        if (beaconsModule != null)
            beaconsModule.fireEvent("sdkException", jsEvent);
    }
}
