package com.evribex.ble.internal;

/**
 * A Bluetooth LE operation that could not start.
 */
public class BLEException extends RuntimeException {
    public BLEException(String message) {
        super(message);
    }
}
