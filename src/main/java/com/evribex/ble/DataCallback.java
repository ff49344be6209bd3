package com.evribex.ble;

import java.util.UUID;

/**
 * Every read, notification and write result of BluetoothLeModule.
 */
public interface DataCallback {
    void onDataError(String address, String message, int status);

    void onWrite(String address, UUID characteristic, int status);

    void onRead(String address, UUID characteristic, byte[] values, int status);
}
