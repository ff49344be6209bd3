package com.evribex.bhapticsmanger;

/**
 * Streaming hosts found, connected and dropped by a HapticStreamer.
 */
public interface HapticStreamerCallback {
    void onDiscover(String host);

    void onConnect(String host);

    void onDisconnect(String host);
}
