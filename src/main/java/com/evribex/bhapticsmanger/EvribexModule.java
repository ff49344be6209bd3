package com.evribex.bhapticsmanger;

import android.app.Activity;

import com.evribex.bhapticsmanger.haptictimer.HapticTimerAtFixedRate;
import com.evribex.ble.PairedDeviceManagerImpl;

/**
 * The in-process haptics stack used when the player app is not installed: the paired devices, the
 * player on the native core, the device manager over Bluetooth LE and the streamer to PC hosts.
 */
public class EvribexModule {
    private static HapticPlayer hapticPlayer;
    private static EvribexManager evribexManager;
    private static HapticStreamer hapticStreamer;

    public static void initialize(Activity activity) {
        hapticPlayer = new HapticPlayerImpl(activity, new HapticTimerAtFixedRate());
        evribexManager = new EvribexManagerImpl(activity, hapticPlayer, new PairedDeviceManagerImpl(activity));
        hapticStreamer = new DefaultHapticStreamer(activity);
    }

    public static HapticPlayer getHapticPlayer() {
        return hapticPlayer;
    }

    public static EvribexManager getEvribexManager() {
        return evribexManager;
    }

    public static HapticStreamer getHapticStreamer() {
        return hapticStreamer;
    }

    private EvribexModule() {
    }
}
