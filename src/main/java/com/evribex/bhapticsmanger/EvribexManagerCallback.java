package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

/**
 * Device and playback changes reported by EvribexManager.
 */
public interface EvribexManagerCallback {
    void onConnect(String address);

    void onDisconnect(String address);

    void onDeviceUpdate(List<EvribexDevice> list);

    /**
     * The player's frames were just sent to the connected devices.
     */
    void onChangeResponse();
}
