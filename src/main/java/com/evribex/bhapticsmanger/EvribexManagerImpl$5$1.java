package com.evribex.bhapticsmanger;

import android.util.Log;

import com.evribex.bhapticsmanger.utils.EvribexUtils;
import com.evribex.ble.BluetoothLeConstants;
import com.evribex.ble.DescriptorCallback;
import com.evribex.ble.ReadCallback;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.utils.SettingUtils;
import com.evribex.commons.utils.StringUtils;

import java.util.UUID;

/**
 * Runs once the version characteristic is read. It stores the version and enables battery
 * notifications. Only after that descriptor write completes does it mark the device Connected,
 * send the empty frame, the position config and a ping, notify listeners, and then enable the
 * general status notifications.
 */
class EvribexManagerImpl$5$1 implements ReadCallback {
    final EvribexManagerImpl$5 outer;

    EvribexManagerImpl$5$1(EvribexManagerImpl$5 o) {
        outer = o;
    }

    @Override
    public void onRead(final String address, UUID uuid, byte[] bytes, int i) {
        // Must be set before any glove frame is sent, since setMotor picks the glove layout from
        // the version.
        this.outer.device.setVersion(EvribexUtils.getVersionString(bytes));

        try {
            this.outer.outerManager.bluetoothLeModule.setCharacteristicNotification(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_BATTERY_UUID, true, new DescriptorCallback() {
                @Override
                public void onWriteDescriptor() {
                    // Connected first: setMotor, setMotorConfig and ping only write to a Connected
                    // device.
                    outer.device.setConnectionStatus(ConnectionStatus.Connected);
                    outer.outerManager.setMotor(address, EvribexManagerImpl.EMPTY_BYTES);
                    byte[] config = SettingUtils.getConfig(outer.device.getPosition());
                    Log.i(EvribexManagerImpl.TAG, "onConnect(): getConfig: " + StringUtils.bytesToHexString(config) + "position: " + outer.device.getPosition());
                    outer.outerManager.setMotorConfig(outer.device, config);
                    outer.outerManager.ping(address);

                    outer.outerManager.notifyDeviceConnect(address);
                    outer.outerManager.notifyDevicesChange();
                    // The general status (audio jack) notification comes last, once the device is
                    // set up.
                    outer.outerManager.handleAdditionalMonitor(address, outer.device, new EvribexManagerImpl.NotificationSetupCallback() {
                        @Override
                        public void onSetup(boolean success) {
                            Log.i(EvribexManagerImpl.TAG, "onConnect(): general status notification " + success);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // When enabling notifications throws, the device is never marked Connected: the link
            // is dropped, and the disconnect marks it Disconnected.
            Log.e(EvribexManagerImpl.TAG, "onRead: setCharacteristicNotification" + this.outer.device.getPosition());
            this.outer.outerManager.disconnect(address);
        }

    }
}
