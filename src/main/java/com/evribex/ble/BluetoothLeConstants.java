package com.evribex.ble;

import java.util.UUID;

/**
 * GATT service and characteristics of evriBex devices: one motor service that holds the motor,
 * glove, config, version, battery and general-status characteristics.
 */
public final class BluetoothLeConstants {
    public static final UUID SERIVCE_MOTOR_UUID = UUID.fromString("e7b10001-5a3c-4f1e-9b2d-6c8a0d4e7f10");
    public static final UUID CHAR_MOTOR_UUID = UUID.fromString("e7b10002-5a3c-4f1e-9b2d-6c8a0d4e7f10");
    public static final UUID CHAR_CONF_UUID = UUID.fromString("e7b10003-5a3c-4f1e-9b2d-6c8a0d4e7f10");
    public static final UUID CHAR_VERSION_UUID = UUID.fromString("e7b10004-5a3c-4f1e-9b2d-6c8a0d4e7f10");
    public static final UUID CHAR_BATTERY_UUID = UUID.fromString("e7b10005-5a3c-4f1e-9b2d-6c8a0d4e7f10");
    public static final UUID CHAR_DEFAULT_NOTI_UUID = UUID.fromString("e7b10006-5a3c-4f1e-9b2d-6c8a0d4e7f10");
    public static final UUID CHAR_MOTOR_GLOVE_UUID = UUID.fromString("e7b10007-5a3c-4f1e-9b2d-6c8a0d4e7f10");

    private BluetoothLeConstants() {
    }
}
