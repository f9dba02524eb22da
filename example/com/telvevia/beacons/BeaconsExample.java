package com.telvevia.beacons;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: it does the host's part and no more. Titanium's (the app, its JS runtime, the module
 * once JS requires it, listeners and calls as JS makes them) and Android's (ScanService bound with
 * BIND_AUTO_CREATE, advertisements from the radio, scan cycles on Robolectric's clock). It is no
 * test; the README runs it with -Dexample="UUID [major [minor]] HEX:RSSI ...".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TiApplication.class)
public class BeaconsExample {
    private static final String[] EVENTS = { "moduleReady", "stateChanged", "regionStateUpdated",
            "enteredRegion", "exitedRegion", "rangedBeacons", "sdkException" };

    @Test
    public void run() throws Exception {
        List<String> region = new ArrayList<String>();
        List<String> advertisements = new ArrayList<String>();
        for (String arg : System.getProperty("example", "").trim().split("\\s+"))
            (arg.contains(":") ? advertisements : region).add(arg);

        BeaconsModule module = startModule();
        for (String event : EVENTS)
            module.addEventListener(event, data -> System.out.println(event + " " + describe(data)));
        module.addEventListener("moduleReady", data -> {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("identifier", "example");
            params.put("UUID", region.get(0));
            if (region.size() > 1) params.put("major", region.get(1));
            if (region.size() > 2) params.put("minor", region.get(2));
            HashMap<String, Object> beaconRegion = new HashMap<String, Object>();
            beaconRegion.put("beaconRegion", module.createBeaconRegion(params));
            module.startRegionMonitoring(beaconRegion);
            module.startRangingBeacons(beaconRegion);
        });
        shadowOf(Looper.getMainLooper()).idle();

        for (String advertisement : advertisements) {
            String[] hexAndRssi = advertisement.split(":");
            advertise(hex(hexAndRssi[0]), Integer.parseInt(hexAndRssi[1]));
        }

        // Beacons expire by the wall clock, so each scan cycle also takes its time for real.
        for (int cycle = 0; cycle < 12; cycle++) {
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
    }

    /**
     * The app with its JS runtime running, the radio on, and ScanService declared as the app's
     * manifest does; then the module, created as JS's require() has the host create it.
     */
    public static BeaconsModule startModule() throws Exception {
        TiApplication app = TiApplication.getInstance();
        KrollRuntime.setInitialized(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, ScanService.class));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return new BeaconsModule();
    }

    /**
     * Hands an advertisement to the LE scans running, as the radio does.
     */
    public static void advertise(byte[] scanRecord, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
            callback.onLeScan(device, rssi, scanRecord);
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String describe(Object value) {
        if (value instanceof BeaconRegionProxy)
            return "region " + ((BeaconRegionProxy) value).getIdentifier();
        if (value instanceof BeaconProxy) {
            BeaconProxy beacon = (BeaconProxy) value;
            return "{uuid=" + beacon.getUUID() + ", major=" + beacon.getMajor() + ", minor=" + beacon.getMinor()
                    + ", proximity=" + beacon.getProximity() + ", accuracy=" + String.format("%.2f", beacon.getAccuracy()) + "}";
        }
        if (value instanceof Object[]) {
            List<String> items = new ArrayList<String>();
            for (Object item : (Object[]) value) items.add(describe(item));
            return items.toString();
        }
        if (value instanceof Map) {
            Map<String, String> entries = new HashMap<String, String>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                entries.put(String.valueOf(entry.getKey()), describe(entry.getValue()));
            return entries.toString();
        }
        return String.valueOf(value);
    }
}
