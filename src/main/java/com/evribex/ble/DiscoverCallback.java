package com.evribex.ble;

/**
 * One-shot notice that the services of a connected device are known.
 */
public interface DiscoverCallback {
    void onDiscovered();
}
