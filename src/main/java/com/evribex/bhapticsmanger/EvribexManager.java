package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;

import java.util.List;

public interface EvribexManager {
    /**
     * Return the list of provider specific evribex device objects.
     *
     * @return List of device object
     */
    List<EvribexDevice> getDeviceList();

    /**
     * Return `true` when any evriBex device is paired.
     * It might not be connected immediately.
     *
     * @return boolean
     */
    boolean isAnyDevicePaired();

    /**
     * Return `true` when any evriBex device is connected.
     *
     * @return boolean
     */
    boolean isAnyDeviceConnected();

    /**
     * Callback on evriBex SDK changes.
     *
     * @param callback EvribexManagerCallback implementation
     */
    void addEvribexManageCallback(EvribexManagerCallback callback);

    /**
     * Call this function to reflect changed device position info.
     */
    void refreshPairingInfo();

    void ping(String address);
    void pingAll();
    void enable(String address, boolean on);
    void setMotor(String address, byte[]motorPower);
    void togglePosition(String address);

    void dispose();

    enum DeviceType {
        Head, Vest,
        ForearmL, ForearmR,
        HandL, HandR,
        FootL, FootR,
        GloveL, GloveR;

        /**
         * Maps each DeviceType to the PositionType constant of the same name. A null argument
         * throws NullPointerException at the switch, because switching on a null enum does that.
         */
        public static PositionType toPositionType(DeviceType deviceType){
            switch (deviceType){
                case Head:
                    return PositionType.Head;
                case Vest:
                    return PositionType.Vest;
                case HandL:
                    return PositionType.HandL;
                case HandR:
                    return PositionType.HandR;
                case FootL:
                    return PositionType.FootL;
                case FootR:
                    return PositionType.FootR;
                case ForearmL:
                    return PositionType.ForearmL;
                case ForearmR:
                    return PositionType.ForearmR;
                case GloveL:
                    return PositionType.GloveL;
                case GloveR:
                    return PositionType.GloveR;
            }

            // Reached only if a DeviceType constant has no case above. Such a device would be
            // reported as Head.
            return PositionType.Head;
        }
    }

    /**
     * This takes a DeviceType, while changePosition takes a PositionType. Use toPositionType to
     * convert between them.
     */
    boolean isDeviceConnected(DeviceType position);

    void changePosition(String address, PositionType position);
}
