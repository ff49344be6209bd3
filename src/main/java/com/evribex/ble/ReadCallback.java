package com.evribex.ble;

import java.util.UUID;

/**
 * One-shot result of BluetoothLeModule.read.
 */
public interface ReadCallback {
    void onRead(String address, UUID characteristic, byte[] values, int status);
}
