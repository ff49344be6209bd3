package com.evribex.suit;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import com.evribex.ble.BluetoothLeConstants;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for one evriBex device (a suit, sleeve, glove...) over Bluetooth LE, on Robolectric's
 * Bluetooth shadows. It is bonded with a "Tact..." name and, once the app connects, offers the
 * motor service of BluetoothLeConstants with a version and a battery value, answers reads and
 * descriptor writes, sends battery and audio-jack notifications when told (if the app enabled
 * them), and records every frame written to it. As on a phone, the connection, reads, descriptor
 * writes and notifications reach the app on one Bluetooth thread.
 */
public class Suit {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One write to a characteristic of the device. */
    public static final class Write {
        public final UUID characteristic;
        public final byte[] value;

        Write(UUID characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    public final String address;
    public final String name;
    private final byte[] version;
    private volatile int battery;
    /** The phone's Bluetooth thread: every device's answers reach the app through it. */
    private static final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "bluetooth");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Write> writes = new CopyOnWriteArrayList<>();
    private final List<Runnable> heldAcks = new ArrayList<>();
    private final Set<UUID> notifying = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private boolean holdingWrites;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattService service;

    /** Lets the app use Bluetooth, as the user would when asked. */
    public static void grantBluetooth(Application application) {
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Bonds a device with the phone. version is the firmware as the version characteristic holds
     * it: minor, then major ({63, 0} is 0.63).
     */
    public static Suit bond(String address, String name, byte[] version, int battery) {
        Suit suit = new Suit(address, name, version, battery);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Shadows.shadowOf(device).setName(name);
        Shadows.shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Shadows.shadowOf(device).setGattConnectionInterceptor(suit::onNewGattConnection);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        Shadows.shadowOf(adapter).setBondedDevices(bonded);
        return suit;
    }

    private Suit(String address, String name, byte[] version, int battery) {
        this.address = address;
        this.name = name;
        this.version = version;
        this.battery = battery;
    }

    /** Removes the bond, as when the user forgets the device in the phone's settings. */
    public void unbond() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.remove(adapter.getRemoteDevice(address));
        Shadows.shadowOf(adapter).setBondedDevices(bonded);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadows.shadowOf(newGatt);
        service = new BluetoothGattService(BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        add(BluetoothLeConstants.CHAR_MOTOR_UUID, write, null);
        add(BluetoothLeConstants.CHAR_MOTOR_GLOVE_UUID, write, null);
        add(BluetoothLeConstants.CHAR_CONF_UUID, write, null);
        add(BluetoothLeConstants.CHAR_VERSION_UUID, BluetoothGattCharacteristic.PROPERTY_READ, version);
        add(BluetoothLeConstants.CHAR_BATTERY_UUID, notify, new byte[]{(byte) battery});
        add(BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, notify, new byte[]{0});
        shadow.addDiscoverableService(service);

        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        radio.execute(() -> shadow.notifyConnection(address));
    }

    private void add(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) {
            characteristic.setValue(value);
        }
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            Shadows.shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
    }

    /** Sits between the shadow and the app's callback: records writes, answers as a device. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            radio.execute(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.add(new Write(c.getUuid(), c.getValue().clone()));
            Runnable ack = () -> app.onCharacteristicWrite(g, c, status);
            synchronized (heldAcks) {
                if (holdingWrites) {
                    heldAcks.add(ack);
                    return;
                }
            }
            ack.run();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
            }
            radio.execute(() -> app.onDescriptorWrite(g, d, status));
        }
    }

    /** Like a device, it notifies only what the app enabled notifications for. */
    private void notifyApp(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        characteristic.setValue(value);
        if (notifying.contains(uuid)) {
            radio.execute(() -> app.onCharacteristicChanged(gatt, characteristic, value));
        }
    }

    public void sendBattery(int level) {
        battery = level;
        notifyApp(BluetoothLeConstants.CHAR_BATTERY_UUID, new byte[]{(byte) level});
    }

    /** The general status notification; bit 0 is the audio jack. */
    public void sendAudioJack(boolean plugged) {
        notifyApp(BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, new byte[]{(byte) (plugged ? 1 : 0)});
    }

    /** The device goes out of range: the app's client of the lost link takes no more writes. */
    public void dropConnection() {
        BluetoothGatt lost = gatt;
        Shadows.shadowOf(lost).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        radio.execute(() -> Shadows.shadowOf(lost).notifyDisconnection(address));
    }

    /** Whether the app closed its client of the latest link. */
    public boolean closed() {
        return Shadows.shadowOf(gatt).isClosed();
    }

    /** Until released, writes are taken but not acknowledged, as by a busy device. */
    public void holdWrites() {
        synchronized (heldAcks) {
            holdingWrites = true;
        }
    }

    public void releaseWrites() {
        List<Runnable> acks;
        synchronized (heldAcks) {
            holdingWrites = false;
            acks = new ArrayList<>(heldAcks);
            heldAcks.clear();
        }
        acks.forEach(Runnable::run);
    }

    /** Every value written to the characteristic, oldest first. */
    public List<byte[]> written(UUID characteristic) {
        List<byte[]> values = new ArrayList<>();
        for (Write write : writes) {
            if (write.characteristic.equals(characteristic)) {
                values.add(write.value);
            }
        }
        return values;
    }

    public List<byte[]> motorFrames() {
        return written(BluetoothLeConstants.CHAR_MOTOR_UUID);
    }
}
