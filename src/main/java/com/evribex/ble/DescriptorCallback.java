package com.evribex.ble;

/**
 * One-shot notice that the descriptor written by setCharacteristicNotification is stored.
 */
public interface DescriptorCallback {
    void onWriteDescriptor();
}
