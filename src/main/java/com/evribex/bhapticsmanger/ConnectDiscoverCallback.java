/*
 * Continues a connection once services are discovered. With no known device for the address it
 * drops the link. Otherwise it reads the version characteristic and hands off to
 * ConnectVersionReadCallback, which carries on the setup. The manager, device and address are kept
 * in package fields so that callback can read them.
 */
package com.evribex.bhapticsmanger;

import android.util.Log;

import com.evribex.ble.BluetoothLeConstants;
import com.evribex.ble.DiscoverCallback;
import com.evribex.commons.model.EvribexDevice;

class ConnectDiscoverCallback implements DiscoverCallback {
    final EvribexManagerImpl manager;

    final EvribexDevice device;

    final String address;

    ConnectDiscoverCallback(EvribexManagerImpl manager, EvribexDevice device, String address) {
        this.manager = manager;
        this.device = device;
        this.address = address;
    }

    @Override
    public void onDiscovered() {
        if (this.device == null) {
            Log.i(EvribexManagerImpl.TAG, "onConnect(): but device not detected in the list," + this.address);
            manager.disconnect(this.address);
        } else {
            Log.i(EvribexManagerImpl.TAG, "onConnect(): discoverAllServices() " + this.device.getPosition() + "," + this.address);
            manager.bluetoothLeModule.read(this.address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_VERSION_UUID, new ConnectVersionReadCallback(this));
        }


    }
}
