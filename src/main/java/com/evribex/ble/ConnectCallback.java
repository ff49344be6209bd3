package com.evribex.ble;

/**
 * Connection changes reported by BluetoothLeModule for every address it connects.
 */
public interface ConnectCallback {
    void onConnectionError(String address);

    void onConnect(String address);

    void onDisconnect(String address);
}
