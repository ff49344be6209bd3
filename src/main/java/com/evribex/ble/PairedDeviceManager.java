package com.evribex.ble;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

/**
 * The paired devices, kept across restarts.
 */
public interface PairedDeviceManager {
    void add(EvribexDevice device);

    List<EvribexDevice> getPairedDevices();

    /**
     * Reads the bonded devices and the saved settings again.
     */
    void refresh();

    void remove(String address);

    void update(String address, EvribexDevice device);
}
