/*
 * Checks the Bluetooth paths outside beacon regions. These are ScanService's general and UUID
 * scans reporting discoveredPeripheral, and a UUID scan holding off beacon handling until it
 * stops. Also checked are the stock module refusing to scan or create peripherals, and a GATT
 * connect, discover and disconnect round trip through PeripheralProxy. Finally, a scan with no
 * adapter reports sdkException. Advertisements reach the service through BeaconsExample.advertise,
 * which calls every registered LE scan callback directly.
 */
package com.telvevia.beacons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import ti.modules.titanium.BufferProxy;

public class PeripheralTest extends ModuleTestCase {
    /**
     * The 16-bit 180D placed in the Bluetooth base UUID; it serves as the scan filter and as the
     * id of the services and characteristic built below.
     */
    private static final java.util.UUID HEART_RATE = java.util.UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    @Test
    public void generalScanReportsEachAdvertisement() {
        List<Object> found = listen("discoveredPeripheral");
        service.startGeneralScan();
        byte[] record = iBeacon(1, 2);
        // advertise calls the callbacks synchronously, so the event is recorded before the next
        // assertion without idling.
        BeaconsExample.advertise(record, -70);

        assertTrue(data(found, 0, "peripheral") instanceof PeripheralProxy);
        assertEquals(-70, data(found, 0, "RSSI"));
        // The advertisement bytes reach JS unchanged, wrapped in a BufferProxy.
        assertArrayEquals(record, ((BufferProxy) data(found, 0, "rawAdvertisementData")).getBuffer());

        service.stopGeneralScan();
        // Once the general scan stops, no callback is left to receive this record, so the count
        // stays at one.
        BeaconsExample.advertise(record, -70);
        assertEquals(1, found.size());

        service.startGeneralScan();
        // With a general scan and ranging both running, onDestroy has to unregister every LE
        // callback.
        module.startRangingBeacons(params("beaconRegion", module.createBeaconRegion(params("identifier", "a", "UUID", UUID))));
        service.onDestroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void uuidScanHoldsBeaconScanningUntilItStops() {
        List<Object> entered = listen("enteredRegion");
        List<Object> found = listen("discoveredPeripheral");
        module.startRegionMonitoring(params("beaconRegion", module.createBeaconRegion(params("identifier", "a", "UUID", UUID))));
        // advertise ignores the service filter, so the iBeacon records below still reach this
        // scan.
        service.startUuidScan(new java.util.UUID[] { HEART_RATE });
        BeaconsExample.advertise(iBeacon(1, 2), -59);
        // Monitoring a second region while the UUID scan runs still produces no entry, so entered
        // stays empty.
        module.startRegionMonitoring(params("beaconRegion", module.createBeaconRegion(params("identifier", "b", "UUID", UUID))));
        BeaconsExample.advertise(iBeacon(1, 2), -59);
        assertEquals(2, found.size());
        assertTrue(entered.isEmpty());

        // Stopping the scan lets beacon handling resume, and the next record enters both regions a
        // and b, giving two events.
        service.stopGeneralScan();
        BeaconsExample.advertise(iBeacon(1, 2), -59);
        assertEquals(2, entered.size());
    }

    @Test
    public void stockModuleStartsNoScanAndNoPeripheral() {
        // startModule yields a stock module; in that mode startScan registers no callback and
        // createPeripheral returns null.
        assertTrue(module.isStockModule);
        module.startScan(null);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertNull(module.createPeripheral(params("address", "00:11:22:33:44:55")));
    }

    @Test
    public void peripheralConnectsDiscoversServicesAndDisconnects() {
        List<Object> connected = listen("connectedPeripheral");
        List<Object> discovered = listen("discoveredServices");
        List<Object> disconnected = listen("disconnectedPeripheral");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        PeripheralProxy peripheral = new PeripheralProxy(module, device);
        // Robolectric records the BluetoothGatt this opens on the device's shadow, where it is
        // fetched below.
        peripheral.connect(module, false);

        BluetoothGattService heartRate = new BluetoothGattService(HEART_RATE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The secondary service is added inside the primary one, so it appears through
        // getIncludedServices.
        heartRate.addService(new BluetoothGattService(HEART_RATE, BluetoothGattService.SERVICE_TYPE_SECONDARY));
        heartRate.addCharacteristic(new BluetoothGattCharacteristic(HEART_RATE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service has to be discoverable before notifyConnection, because connecting starts
        // discovery at once.
        shadowOf(gatt).addDiscoverableService(heartRate);
        // Drives onConnectionStateChange with STATE_CONNECTED, which fires connectedPeripheral
        // and, through discoverServices, discoveredServices, both before the next line.
        shadowOf(gatt).notifyConnection(device.getAddress());

        assertSame(peripheral, data(connected, 0, "peripheral"));
        assertSame(peripheral, data(discovered, 0, "peripheral"));
        ServiceProxy service = (ServiceProxy) peripheral.getServices()[0];
        assertEquals(HEART_RATE.toString(), service.getUUID());
        assertTrue(service.getIsPrimary());
        assertFalse(((ServiceProxy) service.getIncludedServices()[0]).getIsPrimary());
        CharacteristicProxy characteristic = (CharacteristicProxy) service.getCharacteristics()[0];
        assertEquals(HEART_RATE.toString(), characteristic.getUUID());
        // Android's property and permission bits pass through unchanged, so the module's constants
        // share their values.
        assertEquals(BeaconsModule.CHAR_PROP_READ | BeaconsModule.CHAR_PROP_NOTIFY, characteristic.getProperties());
        assertEquals(BeaconsModule.CHAR_PERM_READABLE, characteristic.getPermissions());

        // Robolectric reports the disconnect synchronously, so the event is already recorded.
        peripheral.cancelConnection();
        assertSame(peripheral, data(disconnected, 0, "peripheral"));
    }

    @Test
    public void scanWithoutAdapterReportsSdkException() {
        List<Object> errors = listen("sdkException");
        // With Bluetooth unsupported, the scan hits a NullPointerException, which is reported as
        // an sdkException whose text starts with the exception class name.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildService(ScanService.class).create().get().startGeneralScan();
        assertTrue(((String) data(errors, 0, "exception")).startsWith("java.lang.NullPointerException"));

        // With no module set, the second failure has nowhere to go and adds no event.
        ScanService.beaconsModule = null;
        Robolectric.buildService(ScanService.class).create().get().startGeneralScan();
        assertEquals(1, errors.size());
    }
}
