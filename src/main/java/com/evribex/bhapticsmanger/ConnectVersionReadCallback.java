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
class ConnectVersionReadCallback implements ReadCallback {
    final ConnectDiscoverCallback discovery;

    ConnectVersionReadCallback(ConnectDiscoverCallback discovery) {
        this.discovery = discovery;
    }

    @Override
    public void onRead(final String address, UUID characteristic, byte[] bytes, int status) {
        // Must be set before any glove frame is sent, since setMotor picks the glove layout from
        // the version.
        this.discovery.device.setVersion(EvribexUtils.getVersionString(bytes));

        try {
            this.discovery.manager.bluetoothLeModule.setCharacteristicNotification(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_BATTERY_UUID, true, new DescriptorCallback() {
                @Override
                public void onWriteDescriptor() {
                    // Connected first: setMotor, setMotorConfig and ping only write to a Connected
                    // device.
                    discovery.device.setConnectionStatus(ConnectionStatus.Connected);
                    discovery.manager.setMotor(address, EvribexManagerImpl.EMPTY_BYTES);
                    byte[] config = SettingUtils.getConfig(discovery.device.getPosition());
                    Log.i(EvribexManagerImpl.TAG, "onConnect(): getConfig: " + StringUtils.bytesToHexString(config) + "position: " + discovery.device.getPosition());
                    discovery.manager.setMotorConfig(discovery.device, config);
                    discovery.manager.ping(address);

                    discovery.manager.notifyDeviceConnect(address);
                    discovery.manager.notifyDevicesChange();
                    // The general status (audio jack) notification comes last, once the device is
                    // set up.
                    discovery.manager.handleAdditionalMonitor(address, discovery.device, new EvribexManagerImpl.NotificationSetupCallback() {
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
            Log.e(EvribexManagerImpl.TAG, "onRead: setCharacteristicNotification" + this.discovery.device.getPosition());
            this.discovery.manager.disconnect(address);
        }

    }
}
