package com.telvevia.beacons;

import android.bluetooth.BluetoothGattCharacteristic;

import org.appcelerator.kroll.KrollProxy;

/**
 * Wraps a GATT characteristic for JavaScript. Properties and permissions are bit sets that the
 * module's CHAR_PROP_* and CHAR_PERM_* constants test.
 */
public class CharacteristicProxy extends KrollProxy {
    private PeripheralProxy peripheral;
    private BluetoothGattCharacteristic characteristic;

    public CharacteristicProxy(PeripheralProxy peripheralProxy, BluetoothGattCharacteristic gattCharacteristic) {
        peripheral = peripheralProxy;
        characteristic = gattCharacteristic;
    }

    public String getUUID() {
        return characteristic.getUuid().toString();
    }

    public int getProperties() {
        return characteristic.getProperties();
    }

    public int getPermissions() {
        return characteristic.getPermissions();
    }
}
