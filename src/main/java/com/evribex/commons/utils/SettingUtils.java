package com.evribex.commons.utils;

import com.evribex.commons.model.PositionType;

public class SettingUtils {

    /**
     * The config written to a device's config characteristic: one byte that tells the device
     * which position it is worn at, the PositionType's ordinal.
     */
    public static byte[] getConfig(PositionType position) {
        return new byte[]{(byte) position.ordinal()};
    }
}
