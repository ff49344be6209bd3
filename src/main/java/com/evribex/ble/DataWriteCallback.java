/*
 * Called once with the address, characteristic and status of one write.
 */
package com.evribex.ble;

import java.util.UUID;

/**
 * One-shot result of BluetoothLeModule.writeWithResponse.
 */
public interface DataWriteCallback {
    void onWrite(String address, UUID characteristic, int status);
}
