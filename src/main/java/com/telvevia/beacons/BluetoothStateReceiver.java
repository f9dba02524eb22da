/*
 * Forwards Bluetooth adapter on/off state broadcasts to the JavaScript side as a stateChanged
 * event on the module given at construction, and ignores broadcasts with any other action.
 */
package com.telvevia.beacons;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.appcelerator.kroll.KrollDict;

public class BluetoothStateReceiver extends BroadcastReceiver {
    BeaconsModule module;

    public BluetoothStateReceiver(BeaconsModule moduleProxy) {
        module = moduleProxy;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final KrollDict jsEvent = new KrollDict();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The state is -1 when the intent carries no state extra.
            jsEvent.put("state", intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));

            module.fireEvent("stateChanged", jsEvent);
        }
    }
}
