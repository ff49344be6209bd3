/*
 * Static Bluetooth helpers that return the bonded device set and open the system Bluetooth
 * settings screen. Both catch every exception and log it, so callers get an empty set or nothing
 * at all.
 */
package com.evribex.ble.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.Collections;
import java.util.Set;

public class BluetoothDeviceUtils {
    public static final String TAG = LogUtils.makeLogTag(BluetoothDeviceUtils.class);

    public static Set<BluetoothDevice> getBondedDevices() {
        try {
            // getDefaultAdapter returns null on hardware without Bluetooth. That
            // NullPointerException, like a permission SecurityException, ends in the empty set.
            return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        } catch (Exception ex) {
            Log.e(TAG, "getBondedDevices: " + ex.getMessage());
            return Collections.emptySet();
        }

    }

    public static void showBluetooth(Context context) {
        try {
            Intent intent = new Intent();
            // This is the action string behind Settings.ACTION_BLUETOOTH_SETTINGS.
            intent.setAction("android.settings.BLUETOOTH_SETTINGS");
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "showBluetooth: ", e);
        }
    }
}
