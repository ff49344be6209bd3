package com.evribex.ble;

/**
 * One-shot notice that the connection asked for in BluetoothLeModule.connect is up.
 */
public interface ConnectedCallback {
    void onConnected(String address);
}
