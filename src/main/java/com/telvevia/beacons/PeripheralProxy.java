/*
 * Wraps one Bluetooth device so JavaScript can open a GATT connection to it, read its services and
 * hear about connection changes. connect opens the link with the shared gattCallback. When the
 * link comes up, the callback fires connectedPeripheral on the module and starts service
 * discovery. When discovery completes it fires discoveredServices, and a dropped link fires
 * disconnectedPeripheral. getServices and cancelConnection work through the gatt handle that
 * connect stores.
 */
package com.telvevia.beacons;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;

/**
 * Wraps a Bluetooth LE device for JavaScript. Its GATT connection events are fired on the module.
 */
public class PeripheralProxy extends KrollProxy {
    /**
     * Receives every event this peripheral fires; connect replaces it, so events go to the module
     * most recently passed in.
     */
    private BeaconsModule module;
    private BluetoothDevice device;
    /**
     * Null until connect runs, which is why cancelConnection and getServices check it before use.
     */
    private BluetoothGatt gatt;

    public PeripheralProxy(BeaconsModule beaconsModule, BluetoothDevice bluetoothDevice) {
        module = beaconsModule;
        device = bluetoothDevice;
    }

    public void connect(BeaconsModule beaconsModule, boolean autoConnect) {
        module = beaconsModule;
        // The returned handle is kept for disconnect and service reads; connection callbacks
        // arrive on gattCallback.
        gatt = device.connectGatt(TiApplication.getInstance().getApplicationContext(), autoConnect, gattCallback);
    }

    public void cancelConnection() {
        // Before connect there is no link to close, so the call does nothing.
        if (gatt != null)
            gatt.disconnect();
    }

    /**
     * Empty until discoveredServices has fired. Builds new proxies on every call.
     */
    public Object[] getServices() {
        ArrayList<ServiceProxy> serviceProxies = new ArrayList<ServiceProxy>();

        if (gatt != null) {
            for (BluetoothGattService service : gatt.getServices())
                serviceProxies.add(new ServiceProxy(this, service));
        }

        return serviceProxies.toArray();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            KrollDict jsEvent = new KrollDict();
            jsEvent.put("peripheral", PeripheralProxy.this);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                module.fireEvent("connectedPeripheral", jsEvent);
                // Discovery is started only once connected, so discoveredServices follows
                // connectedPeripheral.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                module.fireEvent("disconnectedPeripheral", jsEvent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            KrollDict jsEvent = new KrollDict();
            jsEvent.put("peripheral", PeripheralProxy.this);
            // status is not passed on; JS reads the result through getServices.
            module.fireEvent("discoveredServices", jsEvent);
        }
    };
}
