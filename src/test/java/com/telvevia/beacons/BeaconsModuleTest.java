/*
 * Checks module behaviour reached from JS: events queued until a listener exists, reading, setting
 * and broadcasting the adapter state, fixed descriptor values, and input checks in
 * createBeaconRegion and createBeacon. Each test starts from ModuleTestCase's fresh module with
 * ScanService bound. The log counts check that rejected input returns null and writes a line under
 * the module's tag.
 */
package com.telvevia.beacons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import ti.modules.titanium.BufferProxy;

public class BeaconsModuleTest extends ModuleTestCase {
    @Test
    public void moduleReadyAndQueuedEventsWaitForTheirListeners() {
        KrollDict first = new KrollDict();
        KrollDict second = new KrollDict();
        // With no enteredRegion listener yet, both events are held back rather than dropped.
        module.fireOrQueue(new NamedEvent("enteredRegion", first));
        module.fireOrQueue(new NamedEvent("enteredRegion", second));

        // moduleReady is already recorded once the listener is added, so it reaches a listener
        // that registers late.
        List<Object> ready = listen("moduleReady");
        assertEquals(1, ready.size());
        // ScanService is started as well as bound; Robolectric lists the bind among the starts.
        assertEquals(2, shadowOf(TiApplication.getInstance()).getAllStartedServices().size());

        // Adding the listener releases the queued events as the same objects, in the order they
        // were fired. ready staying at one shows that a second listener does not replay
        // moduleReady.
        List<Object> entered = listen("enteredRegion");
        assertEquals(Arrays.asList(first, second), entered);
        assertEquals(1, ready.size());
    }

    @Test
    public void adapterStateIsReadSetAndBroadcast() {
        List<Object> changes = listen("stateChanged");
        // The broadcast is delivered on the main looper, so idle(0) must run before the change is
        // recorded. The Android state is reported as the module's own STATE_TURNING_OFF.
        TiApplication.getInstance().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        idle(0);
        assertEquals(BeaconsModule.STATE_TURNING_OFF, data(changes, 0, "state"));

        // On Robolectric's adapter, disable and enable succeed and change the state at once.
        assertTrue(module.disable());
        assertFalse(module.isEnabled());
        assertEquals(BeaconsModule.STATE_OFF, module.getState());
        assertTrue(module.enable());
        assertEquals(BeaconsModule.STATE_ON, module.getState());

        // isSupported follows the package manager's BLE feature flag, which starts off here.
        assertFalse(module.isSupported());
        shadowOf(TiApplication.getInstance().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(module.isSupported());
    }

    @Test
    public void fixedPropertiesAreAndroidValues() {
        // Each BufferProxy holds the same bytes as the matching Android descriptor constant.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, module.getEnableNotificationValue().getBuffer());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, module.getEnableIndicationValue().getBuffer());
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, module.getDisableNotificationValue().getBuffer());
        assertFalse(module.getWasLocationLaunch());
        assertEquals(0, module.getRestoredCentralManagerIdentifiers().length);
        assertEquals(0, module.getRestoredPeripheralManagerIdentifiers().length);
    }

    @Test
    public void createBeaconRegionNeedsIdentifierAndUuid() {
        // The lower-case UUID comes back upper-case, and the omitted minor stays null rather than
        // becoming 0.
        BeaconRegionProxy region = module.createBeaconRegion(params("identifier", "a", "UUID", UUID.toLowerCase(), "major", 7));
        assertEquals(UUID, region.getUUID());
        assertEquals(Integer.valueOf(7), region.getMajor());
        assertNull(region.getMinor());

        // A missing UUID and a missing identifier each give null and one log line, so two lines in
        // total.
        assertNull(module.createBeaconRegion(params("identifier", "a")));
        assertNull(module.createBeaconRegion(params("UUID", UUID)));
        assertEquals(2, ShadowLog.getLogsForTag(BeaconsModule.LOG_TAG).size());
    }

    @Test
    public void createBeaconReadsRawAdvertisementData() {
        // RSSI is passed apart from the raw bytes; iBeacon(1, 2) builds a record with major 1 and
        // minor 2.
        BeaconProxy beacon = module.createBeacon(params("rawAdvertisementData", new BufferProxy(iBeacon(1, 2)), "RSSI", -59));
        assertEquals(UUID, beacon.getUUID());
        assertEquals(1, beacon.getMajor());
        assertEquals(2, beacon.getMinor());

        // A record that holds only the flags structure contains no iBeacon, and a record without
        // RSSI is refused. Only one of these two nulls writes a log line.
        assertNull(module.createBeacon(params("rawAdvertisementData", new BufferProxy(new byte[] { 2, 1, 6 }), "RSSI", -59)));
        assertNull(module.createBeacon(params("rawAdvertisementData", new BufferProxy(iBeacon(1, 2)))));
        assertEquals(1, ShadowLog.getLogsForTag(BeaconsModule.LOG_TAG).size());
    }
}
