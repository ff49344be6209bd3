/*
 * Manages haptic devices over Bluetooth LE. Paired devices are loaded into deviceMap, connected
 * after a one-second delay, and set up through ConnectDiscoverCallback and
 * ConnectVersionReadCallback once the link is up. Each player status change becomes a per-device
 * frame in setMotor, which reshapes it by type or position, drops a frame equal to the last one
 * sent, and writes it to the motor characteristic. The connection status on each EvribexDevice
 * gates writes: only Connected devices get frames, and a pinging device ignores them until its
 * one-second timer ends. Listeners in deviceUpdaterList are told of connects, disconnects and list
 * changes.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.ble.BluetoothLeConstants;
import com.evribex.ble.BluetoothLeModule;
import com.evribex.ble.ConnectCallback;
import com.evribex.ble.DataCallback;
import com.evribex.ble.DataWriteCallback;
import com.evribex.ble.DescriptorCallback;
import com.evribex.ble.PairedDeviceManager;
import com.evribex.ble.ReadCallback;
import com.evribex.ble.internal.BLEException;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.EvribexDeviceType;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.commons.utils.SettingUtils;
import com.evribex.commons.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one EvribexDevice per Bluetooth address in deviceMap and turns player output into motor
 * writes. Public calls look the address up first and return quietly when it is absent, so removing
 * an entry stops further writes to it.
 */
public class EvribexManagerImpl implements EvribexManager {
    static final String TAG = LogUtils.makeLogTag(EvribexManagerImpl.class);
    /**
     * Ping frame used for every position that is neither a glove nor Head or Tactal.
     */
    public static final byte[] PING_BYTES = new byte[]{
            100, 0, 0, 0,//1
            0, 100, 0, 0,//2
            0, 0, 100, 0,//3
            0, 0, 0, 100,//4
            0, 0, 0, 0,//5
    };


    /**
     * Ping frame for the Head and Tactal positions.
     */
    public static final byte[] PING_HEAD_BYTES = new byte[]{
            100, 100, 100, 100,//1
            100, 100, 0, 0,//2
            0, 0, 0, 0,//3
            0, 0, 0, 0,//4
            0, 0, 0, 0,//5
    };

    /**
     * Ping frame for the GloveL and GloveR positions.
     */
    public static final byte[] PING_GLOVE_BYTES = new byte[]{
            100, 0, 100, 0,//1
            100, 0, 0, 0,//2
            0, 0, 0, 0,//3
            0, 0, 0, 0,//4
            0, 0, 0, 0,//5
    };

    /**
     * All-zero frame, written once setup writes begin after connecting and again when a ping's
     * timer ends.
     */
    public static final byte[] EMPTY_BYTES = new byte[20];

    private Context context;

    private HapticPlayer player;

    /**
     * Keyed by Bluetooth address. Public calls and BLE callbacks look devices up here and return
     * early on a missing entry. It is read and changed from timer tasks and callbacks as well as
     * callers.
     */
    private ConcurrentHashMap<String, EvribexDevice> deviceMap;
    /**
     * Package-visible so ConnectDiscoverCallback and ConnectVersionReadCallback can issue reads
     * and set up notifications.
     */
    BluetoothLeModule bluetoothLeModule;
    private PairedDeviceManager pairedDeviceManager;

    private List<EvribexManagerCallback> deviceUpdaterList;

    private boolean isDestroying = false;
    private ConcurrentHashMap<String, Boolean> connectedRequestedMap = new ConcurrentHashMap<>();

    /**
     * Registers the player and BLE callbacks, fills deviceMap from the paired store and schedules
     * the first connects, so nothing is connecting yet when the constructor returns.
     */
    public EvribexManagerImpl(final Context context,
                               final HapticPlayer player,
                               PairedDeviceManager pairedDeviceManager) {
        Log.i(TAG, "EvribexManagerImpl()");

        this.context = context;
        this.player = player;
        // On each player change, the current status for each Connected device's position is pushed
        // to it through setMotor.
        this.player.setStatusChangeCallback(new HapticPlayerCallback() {
            @Override
            public void onChange() {
                Set<PositionType> sentDevice = new HashSet<>();
                for (EvribexDevice device : deviceMap.values()) {

                    if (device.getConnectionStatus() == ConnectionStatus.Connected) {
                        sentDevice.add(device.getPosition());
                        byte[] bytes;
                        // Head devices that are not a TactVisor are fed the Tactal status instead
                        // of the Head status.
                        if (device.getPosition() == PositionType.Head &&
                                !device.isTactVisor()) {
                            bytes = player.getPositionStatus(PositionType.Tactal);
                        } else {
                            bytes = player.getPositionStatus(device.getPosition());
                        }

                        // No status exists for this position, so nothing is written to that
                        // device.
                        if (bytes == null) {
                            continue;
                        }


                        setMotor(device.getAddress(), bytes);
                    }
                }
                // Listeners hear of the change once per player update, even when no device was
                // written.
                notifyPlayerResponseChange();
            }
        });

        this.deviceMap = new ConcurrentHashMap<>();
        this.bluetoothLeModule = new BluetoothLeModule(context, "Tact");
        // Listeners may be added while BLE and timer threads notify them.
        this.deviceUpdaterList = new CopyOnWriteArrayList<>();

        //블루투스 모듈 콜백 설정.
        this.pairedDeviceManager = pairedDeviceManager;
        // A connect event starts service discovery and a disconnect marks the device Disconnected.
        // A connection error is only logged and leaves the status as it was.
        bluetoothLeModule.addConnectCallback(new ConnectCallback() {
            @Override
            public void onConnectionError(String address) {
                Log.e(TAG, "onConnectionError(): " + address);
            }

            @Override
            public void onConnect(String address) {
                handleOnConnect(address);

            }

            @Override
            public void onDisconnect(String address) {
                handleOnDisconnect(address);
            }
        });
        bluetoothLeModule.addDataCallback(new DataCallback() {
            @Override
            public void onDataError(String address, String message, int status) {

            }

            @Override
            public void onWrite(String address, UUID uuid, int status) {

            }

            // Handles values for known devices and ignores unknown addresses. Byte 0 of the
            // battery characteristic is stored as the battery value. Bit 0 of the general status
            // byte is the audio jack flag, so 0x03 gives true and 0x02 gives false.
            @Override
            public void onRead(String address, UUID characteristicUUID, byte[] values, int status) {
                Log.d(TAG, "onRead: " + address + ", " + characteristicUUID + ", " + values[0]);
                if (!deviceMap.containsKey(address)) {
                    Log.d(TAG, "onRead: not contained device" + address);
                    return;
                }

                EvribexDevice targetDevice = deviceMap.get(address);

                if (characteristicUUID.equals(BluetoothLeConstants.CHAR_BATTERY_UUID)) {
                    targetDevice.setBattery(values[0]);
                    Log.i(TAG, "onRead: battery " + targetDevice.getBattery());
                    notifyDevicesChange();

                } else if (characteristicUUID.equals(BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID)) {
                    byte generalValue = values[0];
                    boolean audioJackStatus = (generalValue & 1) > 0;
                    Log.i(TAG, "onRead: audio jack " + audioJackStatus);
                    targetDevice.setAudioJackIn(audioJackStatus);
                    notifyDevicesChange();
                }
            }
        });

        // Paired devices start in the map so the delayed task below can connect them.
        for (EvribexDevice device : pairedDeviceManager.getPairedDevices()) {
            deviceMap.put(device.getAddress(), device);

        }
        // One second after construction, a connect is tried for each device in the map; connect
        // skips any device that is not Disconnected.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                for (EvribexDevice device : deviceMap.values()) {
                    connect(device.getAddress());

                }
            }
        }, 1000);
    }

    /**
     * Merges length bytes starting at startIndex into those at targetIndex, keeping the larger of
     * each pair as signed bytes. For example, target 5 and source 9 give 9. The source bytes are
     * left unchanged.
     */
    private void applyMax(byte[] buffer, int targetIndex, int startIndex, int length) {
        for (int i = 0; i < length; i++) {
            buffer[targetIndex + i] = (byte) Math.max(buffer[targetIndex + i], buffer[startIndex + i]);
        }
    }

    /**
     * Only a Disconnected device is connected. Its status moves to Connecting before the request,
     * so a repeat call while the request is pending returns early. On success the status stays
     * Connecting until ConnectVersionReadCallback marks it Connected.
     */
    private void connect(String address) {
        EvribexDevice device = deviceMap.get(address);

        if (device == null) {
            Log.w(TAG, "connect(): device not in the list. ");
            return;
        }

        if (device.getConnectionStatus() != ConnectionStatus.Disconnected) {
            Log.w(TAG, "connect(): but it's connection status is " + device.getConnectionStatus());

            return;
        }

        try {
            device.setConnectionStatus(ConnectionStatus.Connecting);
            notifyDevicesChange();
            // A refused request falls back to Disconnected, and listeners are told.
            if (bluetoothLeModule.connect(address, null)) {
                connectedRequestedMap.put(address, true);
            } else {
                device.setConnectionStatus(ConnectionStatus.Disconnected);
                notifyDevicesChange();
            }
            Log.i(TAG, "connect(): , " + device.getDeviceName());
        } catch (Exception e) {
            Log.e(TAG, "connect request failed: " + e.getMessage(), e);
            device.setConnectionStatus(ConnectionStatus.Disconnected);
            notifyDevicesChange();
        }
    }

    /**
     * Packs a 40-value frame into 20 bytes of 4-bit values placed by frontMappingPro and
     * backMappingPro. Values 0..15 are front and 16..31 are back. Input is zero-padded or cut to
     * 40 bytes, and bytes 32..39 are never read.
     */
    public static byte[] convertMotor40To20(byte[] buffer) {
        int motorCount = 20;

        if (buffer.length < motorCount * 2) {
            byte[] temp = new byte[motorCount * 2];
            System.arraycopy(buffer, 0, temp, 0, buffer.length);
            buffer = temp;
        } else if (buffer.length > motorCount * 2) {
            buffer = Arrays.copyOfRange(buffer, 0, motorCount * 2);
        }


        // The Pro tables name slots 0..31 only, so bytes 16..19 of the result are always zero.
        byte[] bytes = new byte[motorCount];

        for (int index = 0; index < 16; index++) {
            int value1 = buffer[index];
            int value2 = buffer[index + 16];

            int front = 0;
            int back = 0;
            if (value1 != 0) {
                // Scales a value to a nibble: 0 stays 0, 1..7 give 1, 8..14 give 2, 15 gives 3,
                // and 99 or 100 give 15.
                front = ((value1 - 1) / 7) + 1;
            }
            if (value2 != 0) {
                back = ((value2 - 1) / 7) + 1;
            }

            // An even slot fills the high nibble of byte slot/2 and an odd slot fills the low
            // nibble. For example, front index 2 maps to slot 24, the high nibble of byte 12. The
            // other nibble is masked in and kept, so two values sharing a byte don't overwrite
            // each other.
            int convertIndex = frontMappingPro[index];
            int byteIndex = convertIndex / 2;

            if (convertIndex % 2 == 0) {
                bytes[byteIndex] = (byte) ((bytes[byteIndex] & 0x0F) | (front << 4));
            } else {
                bytes[byteIndex] = (byte) ((bytes[byteIndex] & 0xF0) | (front & 0x0F));
            }

            convertIndex = backMappingPro[index];
            byteIndex = convertIndex / 2;
            if (convertIndex % 2 == 0) {
                bytes[byteIndex] = (byte) ((bytes[byteIndex] & 0x0F) | (back << 4));
            } else {
                bytes[byteIndex] = (byte) ((bytes[byteIndex] & 0xF0) | (back & 0x0F));
            }
        }
        return bytes;
    }


    /**
     * Only asks the BLE module to drop the link; the status is changed later by
     * handleOnDisconnect. Addresses not in the map are ignored, so callers must disconnect before
     * removing an entry.
     */
    final void disconnect(final String address) {
        final EvribexDevice device = deviceMap.get(address);

        if (device == null) {
            Log.i(TAG, "disconnect: not found");
            return;
        }

        try {
            bluetoothLeModule.disconnect(address);
            connectedRequestedMap.remove(address);
        } catch (Exception e) {
            Log.w(TAG, "disconnect: ", e);
        }
    }

    /**
     * Reports whether the general status notification was set up.
     */
    interface NotificationSetupCallback {
        void onSetup(boolean success);
    }

    /**
     * Reads the general status characteristic first and enables its notification from the read
     * callback, so onSetup(true) comes only after the descriptor write. onSetup(false) comes only
     * when the read request itself throws.
     */
    final void handleAdditionalMonitor(String address, EvribexDevice device, final NotificationSetupCallback callback) {
        try {
            bluetoothLeModule.read(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, new ReadCallback() {
                @Override
                public void onRead(String address, UUID characteristic, byte[] values, int status) {
                    bluetoothLeModule.setCharacteristicNotification(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, true, new DescriptorCallback() {
                        @Override
                        public void onWriteDescriptor() {
                            callback.onSetup(true);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "onRead: failed to set notification " + e.getMessage());

            callback.onSetup(false);
        }
    }

    /**
     * The device may be null here. ConnectDiscoverCallback then disconnects the address after
     * discovery instead of reading the version.
     */
    private void handleOnConnect(final String address) {
        Log.i(TAG, "handleOnConnect: " + address);
        final EvribexDevice device = deviceMap.get(address);

        Log.i(TAG, "handleOnConnect: " + address + (device == null ? null : device.getDeviceName()));

        bluetoothLeModule.discoverAllServices(address, new ConnectDiscoverCallback(this, device, address));
    }

    /**
     * Marks the device Disconnected and drops it from the map unless it is paired. An unpaired
     * device therefore leaves getDeviceList once its link ends.
     */
    private void handleOnDisconnect(String address) {
        EvribexDevice device = deviceMap.get(address);

        if (device == null) {
            Log.e(TAG, "onDisconnect(): cannot find device: ");
            return;
        }

        device.setConnectionStatus(ConnectionStatus.Disconnected);
        if (!device.isPaired()) {
            deviceMap.remove(address);
        }

        Log.i(TAG, "onDisconnect(): ," + device);
        notifyDevicesChange();
        notifyDeviceDisconnect(address);
    }

    /**
     * Called from ConnectVersionReadCallback after the first setup writes are sent.
     */
    final void notifyDeviceConnect(String address) {
        for (EvribexManagerCallback callback : deviceUpdaterList) {
            callback.onConnect(address);
        }
    }

    private void notifyDeviceDisconnect(String address) {
        for (EvribexManagerCallback callback : deviceUpdaterList) {
            callback.onDisconnect(address);
        }
    }

    /**
     * Each listener gets the same sorted snapshot from getDeviceList.
     */
    final void notifyDevicesChange() {
        List<EvribexDevice> deviceList = this.getDeviceList();

        for (EvribexManagerCallback callback : deviceUpdaterList) {
            callback.onDeviceUpdate(deviceList);
        }
    }

    private void notifyPlayerResponseChange() {
        for (EvribexManagerCallback callback : deviceUpdaterList) {
            callback.onChangeResponse();
        }
    }


    @Override
    public void addEvribexManageCallback(EvribexManagerCallback callback) {
        this.deviceUpdaterList.add(callback);
    }


    /**
     * Stores the new position, writes that position's config and saves the device in the paired
     * store. When setMotorConfig skips the write because the device isn't Connected or is pinging,
     * the new position is still kept.
     */
    @Override
    public void changePosition(String address, PositionType position) {
        EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.w(TAG, "changePosition(): " + address + " is not in the list");
            return;
        }


        device.setPosition(position);
        this.setMotorConfig(device, SettingUtils.getConfig(device.getPosition()));
        pairedDeviceManager.update(address, device);

        notifyDevicesChange();
    }

    /**
     * Clearing the map makes later public calls return early because their lookups fail.
     */
    @Override
    public void dispose() {
        Log.e(TAG, "dispose(): ");
        isDestroying = true;
        this.deviceMap.clear();
        bluetoothLeModule.dispose();
    }


    @Override
    public void enable(String address, boolean isActive) {
        Log.i(TAG, "enable: ignored. " + address);
    }

    /**
     * The list is new on each call, but its elements are the live device objects held in the map.
     */
    @Override
    public List<EvribexDevice> getDeviceList() {
        List<EvribexDevice> deviceList = new ArrayList<>(deviceMap.values());

        Collections.sort(deviceList, new EvribexDeviceComparator());

        return deviceList;

    }

    @Override
    public boolean isAnyDeviceConnected() {
        boolean anyConnected = false;
        try {
            for (EvribexDevice device : deviceMap.values()) {
                if (device.getConnectionStatus() == ConnectionStatus.Connected) {
                    anyConnected = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "isAnyDeviceConnected: " + e.getMessage(), e);
        }

        return anyConnected;
    }

    /**
     * Refreshes pairing before checking isPaired, so this query can add, connect, disconnect or
     * drop devices.
     */
    @Override
    public boolean isAnyDevicePaired() {
        Log.d(TAG, "isAnyDevicePaired: ");
        boolean result = false;
        try {
            refreshPairingInfo();
            for (EvribexDevice device : deviceMap.values()) {
                if (device.isPaired()) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "isAnyDevicePaired: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * True only when a device at the matching position is Connected. An error during the check is
     * logged and gives false.
     */
    @Override
    public boolean isDeviceConnected(DeviceType deviceType) {
        boolean result = false;
        try {
            PositionType positionType = DeviceType.toPositionType(deviceType);

            for (EvribexDevice device : deviceMap.values()) {
                if (device.getPosition() == positionType
                        && device.getConnectionStatus() == ConnectionStatus.Connected) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "isDeviceConnected: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Writes a pattern chosen by position and blocks other motor writes for one second through the
     * device's ping flag. It then clears the flag and writes EMPTY_BYTES. Calls for a device that
     * is not Connected, or that is already pinging, do nothing.
     */
    @Override
    public void ping(final String address) {
        final EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.w(TAG, "ping(): " + address + " is not in the list");
            return;
        }


        if (device.getConnectionStatus() != ConnectionStatus.Connected) {
            Log.w(TAG, "ping(): " + address + " is not in the connected status");
            return;
        }

        if (device.isPing()) {
            Log.i(TAG, "isPing: " + device.isPing());
            return;
        }

        // The timer clears the flag before writing EMPTY_BYTES, since setMotor refuses writes
        // while the flag is set.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                device.setPing(false);
                setMotor(address, EMPTY_BYTES);
            }
        }, 1000);

        // Each pattern goes through setMotor, so type reshaping and the last-bytes check still
        // apply to it.
        if (device.getPosition() == PositionType.GloveL ||
                device.getPosition() == PositionType.GloveR) {

            setMotor(address, PING_GLOVE_BYTES);

        } else {
            if (device.getPosition() == PositionType.Head || device.getPosition() == PositionType.Tactal) {
                setMotor(address, PING_HEAD_BYTES);
            } else {
                setMotor(address, PING_BYTES);
            }
        }

        // Set only after the pattern is written, because setMotor would otherwise reject the ping
        // pattern itself.
        device.setPing(true);
    }

    /**
     * Devices that are not Connected are skipped by the checks inside ping.
     */
    @Override
    public void pingAll() {
        for (EvribexDevice device : deviceMap.values()) {
            ping(device.getAddress());
        }
    }

    /**
     * Makes deviceMap match the paired list. Entries no longer paired are disconnected and
     * dropped, new ones are added and connected, and existing ones are left as they are. An
     * exception is only logged and can leave the map partly updated.
     */
    @Override
    public void refreshPairingInfo() {

        try {
            pairedDeviceManager.refresh();

            List<EvribexDevice> pairedDevices = pairedDeviceManager.getPairedDevices();

            List<String> disconnectableDevices = new ArrayList<>();

            //remove devices that are no longer paired
            for (String existing : deviceMap.keySet()) {
                boolean found = false;

                for (EvribexDevice paired : pairedDevices) {
                    if (paired.getAddress().equals(existing)) {
                        found = true;
                        break;
                    }
                }

                if (found == false) {
                    disconnectableDevices.add(existing);
                }
            }

            // disconnect must run before the removal, because it looks the address up in the map
            // and returns early when it is absent.
            for (String address : disconnectableDevices) {
                disconnect(address);
                deviceMap.remove(address);
            }

            //connect devices
            for (EvribexDevice paired : pairedDevices) {
                Log.e(TAG, "refreshPairingInfo: " + paired.getDeviceName() + " " + deviceMap.containsKey(paired.getAddress()));
                // Only addresses not yet in the map are added and connected. An existing entry
                // keeps its status and position even when the paired copy differs.
                if (!deviceMap.containsKey(paired.getAddress())) {
                    deviceMap.put(paired.getAddress(), paired);
                    connect(paired.getAddress());
                }
            }

            notifyDevicesChange();
        } catch (Exception e) {
            Log.i(TAG, "refreshPairingInfo: " + e.getMessage());
        }
    }

    /**
     * Moves each block of shiftAmount bytes down by one block, for i from start to end in steps of
     * shiftAmount. With (16, 28, 4) it copies 20..23 to 16..19, 24..27 to 20..23, 28..31 to 24..27
     * and 32..35 to 28..31. Reads reach index end + 2*shiftAmount - 1, so the buffer must be
     * longer than that.
     */
    private void shiftBlocks(byte[] buffer, int start, int end, int shiftAmount) {
        for (int i = start; i <= end; i += shiftAmount) {
            for (int j = 0; j < shiftAmount; j++) {
                buffer[i + j] = buffer[i + j + shiftAmount];
            }
        }
    }

    /**
     * Writes one frame to a Connected, non-pinging device, reshaped by position and type. Glove
     * frames whose byte 19 is 0x17 or 0x18 go to a separate characteristic. TacSuitPro and
     * TacSuitAir frames are unpacked to 40 values, folded and packed back into 20 bytes, and
     * sleeves fold their motors. Write errors are logged and swallowed.
     */
    @Override
    public void setMotor(String address, byte[] originBuffer) {
        final EvribexDevice device = deviceMap.get(address);

        if (device == null) {
            Log.i(TAG, "setMotor: device null with " + address);
            return;
        }

        if (device.getConnectionStatus() != ConnectionStatus.Connected) {
            return;
        }


        try {
            if (device.isPing()) {
                Log.i(TAG, "setMotor: ping() is working.");
                return;
            }

            if ((device.getPosition() == PositionType.GloveL || device.getPosition() == PositionType.GloveR)
                    && originBuffer.length >= 20) {
                // Any other value of byte 19 falls through to the general path below.
                byte mode = originBuffer[19];
                if (mode == 0x17 || mode == 0x18) {
                    byte[] buffer = new byte[20];
                    int frontIndex = 0;
                    int backIndex = 1;
                    int finishIndex = 2;
                    int motorFeedbackFingerValueIndex = 8;

                    // For firmware 0.63 or lower, the frame is rebuilt as six groups of three
                    // bytes: byte i, then the high and low nibble of byte i+8. For example, with
                    // i=2 and byte 10 = 0x5A, bytes 6, 7 and 8 become byte 2, 0x05 and 0x0A. Bytes
                    // 18 and 19 stay zero.
                    if (AppUtils.compareVersions(device.getVersion(), "0.63") <= 0) {  // 0.6 버전
                        for (int i = 0; i < 6; i++) {
                            int position = i * 3;

                            buffer[position + frontIndex] = originBuffer[i];

                            buffer[position + backIndex] = (byte) ((originBuffer[i + motorFeedbackFingerValueIndex] >> 4) & 0x0F);

                            buffer[position + finishIndex] = (byte) (originBuffer[i + motorFeedbackFingerValueIndex] & 0x0F);
                        }
                    } else { //최신 펌웨어
                        for (int i = 0; i < originBuffer.length; i++) {
                            buffer[i] = originBuffer[i];
                        }
                    }


                    // Glove frames skip the last-bytes check and don't update it, so each one is
                    // written.
                    bluetoothLeModule.writeWithResponse(device.getAddress(),
                            BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                            BluetoothLeConstants.CHAR_MOTOR_GLOVE_UUID,
                            buffer,
                            new DataWriteCallback() {
                                @Override
                                public void onWrite(String address, UUID characteristic, int status) {
                                    Log.v(TAG, "onWriteGloveBytes");
                                }
                            });
                    return;
                }
            }

            byte[] buffer = originBuffer;
            // The incoming 20 bytes hold 40 nibbles, and each nonzero nibble n is widened to
            // (n-1)*7+1, so 15 becomes 99 and zero stays zero. Front values fill bytes 0..19 and
            // back values fill bytes 20..39, in the order the X40 tables give.
            if ((device.getType() == EvribexDeviceType.TacSuitPro || device.getType() == EvribexDeviceType.TacSuitAir)) {
                buffer = new byte[40];

                for (int index = 0; index < frontMappingX40.length; index++) {
                    int frontMapping = frontMappingX40[index];
                    int frontMappingIndex = frontMapping / 2;
                    int backMapping = backMappingX40[index];
                    int backMappingIndex = backMapping / 2;

                    // An even nibble index reads the high nibble of byte index/2 and an odd one
                    // reads the low nibble. For example, front entry 2 is 30, the high nibble of
                    // byte 15.
                    int byteFront = frontMapping % 2 == 0 ?
                            (((originBuffer[frontMappingIndex] & 0xF0) >> 4) & 0xFF) :
                            (originBuffer[frontMappingIndex] & 0x0F);

                    int byteBack = backMapping % 2 == 0 ?
                            (((originBuffer[backMappingIndex] & 0xF0) >> 4) & 0xFF) :
                            (originBuffer[backMappingIndex] & 0x0F);

                    if (byteFront != 0) {
                        byteFront = byteFront - 1;
                        buffer[index] = (byte) ((byteFront * 7 + 1) & 0xFF);
                    }
                    if (byteBack != 0) {
                        byteBack = byteBack - 1;
                        buffer[index + frontMappingX40.length] = (byte) ((byteBack * 7 + 1) & 0xFF);
                    }


                }

                // Front slots 16..19 are merged into 12..15 by max, then the back half moves from
                // 20..35 down to 16..31 and back slots 16..19 (bytes 36..39) are merged into 28..31
                // by max. Bytes 32..39 are cleared, since convertMotor40To20 reads only 0..31.
                applyMax(buffer, 12, 16, 4);
                shiftBlocks(buffer, 16, 28, 4);
                applyMax(buffer, 28, 36, 4);
                Arrays.fill(buffer, 32, 40, (byte) 0);


                // Repacking reverses the widening, since ((n-1)*7+1 - 1)/7 + 1 = n; 99 goes back
                // to 15. Each nibble value therefore comes through unchanged, moved to its Pro
                // slot.
                buffer = convertMotor40To20(buffer);
            }

            // Sleeves merge motors 3..5 into 0..2 by max and silence 3..5, on a copy, so the
            // caller's array (such as PING_BYTES) stays as it was.
            if (device.getType() == EvribexDeviceType.TactSleeveL
                    || device.getType() == EvribexDeviceType.TactSleeveR) {
                buffer = buffer.clone();
                applyMax(buffer, 0, 3, 3);
                Arrays.fill(buffer, 3, 6, (byte) 0);

            }


            // A frame equal to the last one written is dropped. If the write throws, lastBytes is
            // not updated, so the same frame is tried again on the next call.
            if (StringUtils.isEquals(buffer, device.getLastBytes())) {
                return;
            }

            bluetoothLeModule.writeWithResponse(device.getAddress(),
                    BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                    BluetoothLeConstants.CHAR_MOTOR_UUID,
                    buffer,
                    new DataWriteCallback() {
                        @Override
                        public void onWrite(String address, UUID characteristic, int status) {
                            Log.v(TAG, "onWrite: " + device.getDeviceName());
                        }
                    });

            device.setLastBytes(buffer);
        } catch (BLEException e) {
            Log.i(TAG, "setMotor(): " + address + ", " + e.getMessage());
            return;
        } catch (Exception e) {
            Log.e(TAG, "setMotor(): " + address + ", " + e.getMessage());
            return;
        }
    }

    /**
     * Moves to the next position in the device type's list and wraps around. In a list of three,
     * index 2 goes to 0, and a position not in the list goes from -1 to 0, the first entry.
     */
    @Override
    public void togglePosition(String address) {
        EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.w(TAG, "togglePosition(): " + address + " is not in the list");
            return;
        }

        PositionType position = device.getPosition();
        List<PositionType> positionList = device.getType().getPositions();

        int index = -1;
        for (int i = 0; i < positionList.size(); i++) {
            if (position == positionList.get(i)) {
                index = i;
            }
        }

        index++;
        if (index < 0) index = 0;
        if (index >= positionList.size()) {
            index = 0;
        }

        changePosition(address, positionList.get(index));
    }

    /**
     * Writes a position config to the config characteristic. It is skipped, with no retry, when
     * the device isn't Connected or is pinging.
     */
    final void setMotorConfig(EvribexDevice device, byte[] config) {
        if (device.getConnectionStatus() != ConnectionStatus.Connected) {
            Log.e(TAG, "setMotorConfig(): not connected");
            return;
        }

        if (device.isPing()) {
            Log.i(TAG, "setMotorConfig: under ping");
            return;
        }
        try {
            // Clearing the stored frame makes the next setMotor frame go out even if it matches
            // the one sent before the config.
            device.setLastBytes(null);
            Log.i(TAG, "setMotorConfig():" + device.getAddress() + ", " + StringUtils.bytesToHexString(config));

            bluetoothLeModule.writeWithResponse(device.getAddress(),
                    BluetoothLeConstants.SERIVCE_MOTOR_UUID,
                    BluetoothLeConstants.CHAR_CONF_UUID,
                    config,
                    new DataWriteCallback() {
                        @Override
                        public void onWrite(String address, UUID characteristic, int status) {
                            Log.i(TAG, "onWrite: " + address);
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "setMotorConfig(): " + e.getMessage());
            return;
        }
    }

    // 위치-앞-뒤
    private static final int[] frontMappingX40 =
            {
                    0, 1, 30, 31, 2, 3, 32, 33, 4, 5, 34, 35, 6, 7, 36, 37,
                    8, 9, 38, 39
            };
    /**
     * Back-nibble slots for the 40-value unpacking in setMotor, paired entry by entry with
     * frontMappingX40.
     */
    private static final int[] backMappingX40 =
            {
                    10, 11, 20, 21, 12, 13, 22, 23, 14, 15, 24, 25, 16, 17, 26, 27,
                    18, 19, 28, 29
            };

    /**
     * Target slots in convertMotor40To20 for front values 0..15.
     */
    private static final int[] frontMappingPro =
            {
                    0, 1, 24, 25, 2, 3, 26, 27, 4, 5, 28, 29, 6, 7, 30, 31
            };
    /**
     * Target slots in convertMotor40To20 for back values 16..31.
     */
    private static final int[] backMappingPro =
            {
                    8, 9, 16, 17, 10, 11, 18, 19, 12, 13, 20, 21, 14, 15, 22, 23
            };

    /**
     * Puts Connected devices before all others, then sorts by position rank from high to low: Vest
     * 5, Head 4, forearms 3, hands 2, gloves 1, feet 0, anything else -1. For example, Vest
     * against Head gives -(5-4) = -1, so Vest comes first.
     */
    class EvribexDeviceComparator implements Comparator<EvribexDevice> {

        @Override
        public int compare(EvribexDevice lhs, EvribexDevice rhs) {

            if (lhs.getConnectionStatus() == ConnectionStatus.Connected &&
                    rhs.getConnectionStatus() != ConnectionStatus.Connected) {
                return -1;
            }

            if (lhs.getConnectionStatus() != ConnectionStatus.Connected &&
                    rhs.getConnectionStatus() == ConnectionStatus.Connected) {
                return 1;
            }

            return -(positionToNumber(lhs.getPosition()) - positionToNumber(rhs.getPosition()));
        }

        private int positionToNumber(PositionType position) {
            switch (position)
            {
                case Head:
                    return 4;
                case Vest:
                    return 5;
                case ForearmL:
                case ForearmR:
                    return 3;
                case HandL:
                case HandR:
                    return 2;
                case FootL:
                case FootR:
                    return 0;
                case GloveL:
                case GloveR:
                    return 1;
            }
            // Positions without a case, such as Tactal, rank lowest.
            return -1;
        }
    }
}
