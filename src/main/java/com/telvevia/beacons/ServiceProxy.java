/*
 * Wraps one Bluetooth GATT service for the JavaScript layer and exposes its UUID, primary flag,
 * included services and characteristics. Each getter reads the wrapped service directly. Included
 * services and characteristics are wrapped in new proxies on every call, all sharing this
 * service's peripheral proxy.
 */
package com.telvevia.beacons;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;

import org.appcelerator.kroll.KrollProxy;

public class ServiceProxy extends KrollProxy {
    private PeripheralProxy peripheral;
    private BluetoothGattService gattService;

    public ServiceProxy(PeripheralProxy peripheralProxy, BluetoothGattService service) {
        peripheral = peripheralProxy;
        gattService = service;
    }

    public PeripheralProxy getPeripheral() {
        return peripheral;
    }

    public String getUUID() {
        return gattService.getUuid().toString();
    }

    public boolean getIsPrimary() {
        // Any service type other than primary gives false.
        return gattService.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY;
    }

    public Object[] getIncludedServices() {
        ArrayList<ServiceProxy> serviceProxies = new ArrayList<ServiceProxy>();

        for (BluetoothGattService service : gattService.getIncludedServices())
            serviceProxies.add(new ServiceProxy(peripheral, service));

        // Each call builds fresh proxies, so repeated calls return distinct objects for the same
        // services.
        return serviceProxies.toArray();
    }

    public Object[] getCharacteristics() {
        ArrayList<CharacteristicProxy> charProxies = new ArrayList<CharacteristicProxy>();

        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics())
            charProxies.add(new CharacteristicProxy(peripheral, characteristic));

        return charProxies.toArray();
    }
}
