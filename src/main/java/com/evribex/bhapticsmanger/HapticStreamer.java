package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.service.StreamHost;

import java.util.Collection;
import java.util.List;

/**
 * Sends haptic frames to player hosts on the local network.
 */
public interface HapticStreamer {
    void stream(PositionType position, List<DotPoint> dotPoints);

    void stream(PositionType position, byte[] dotPoints);

    /**
     * True while at least one host is connected.
     */
    boolean canStream();

    boolean connect(String host);

    boolean disconnect(String host);

    void dispose();

    boolean getAutoStart();

    void setAutoStart(boolean autoStart);

    Collection<StreamHost> getHosts();

    /**
     * Looks for hosts on the local network again.
     */
    void refreshCandidateIps();

    void setCallback(HapticStreamerCallback callback);
}
