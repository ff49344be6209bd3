/*
 * Wraps the Android GATT client so several peripherals can be driven at once, each identified by
 * its MAC address. A caller connects, waits for the ConnectedCallback, runs discoverAllServices,
 * then reads, writes or enables notifications. Results come back through one-shot callbacks kept
 * in maps keyed by address, or by address plus characteristic UUID, and are also broadcast to
 * every registered DataCallback or ConnectCallback. GATT clients are recorded only from
 * onConnectionStateChange, not from connect. Each operation that talks to the stack first checks
 * BLUETOOTH_CONNECT and, without it, returns without sending anything.
 */
package com.evribex.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evribex.ble.internal.BLEException;
import com.evribex.commons.utils.LogUtils;
import com.evribex.commons.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * GATT helper for devices keyed by MAC address. This object is the callback for every connection
 * it opens, so each callback dispatches on gatt.getDevice().getAddress(). read and write take a
 * per-address lock from DeviceLockManager and refuse to start when it fails. The lock is released
 * by the matching onCharacteristicRead or Write, by disconnect, or whenever the operation is not
 * sent: before throwing on a failed check, or for want of permission.
 */
public class BluetoothLeModule extends BluetoothGattCallback {

    private static final String TAG = LogUtils.makeLogTag(BluetoothLeModule.class);

    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    private Map<String, BluetoothGatt> connections;
    /**
     * Devices accepted by getDevice. Entries are never checked again and are cleared only by
     * dispose.
     */
    private Map<String, BluetoothDevice> cachedBleDevices;
    /**
     * Per-address lock taken by read, write and writeWithResponse. setCharacteristicNotification
     * and discoverAllServices do not take it.
     */
    private DeviceLockManager deviceLockManager;
    /**
     * Listeners that receive every read, notification and write completion for all devices.
     */
    private List<DataCallback> dataCallbacks;
    /**
     * Listeners told of every connect and disconnect for all devices.
     */
    private List<ConnectCallback> connectCallbacks;
    /**
     * One-shot read callbacks keyed by the address string concatenated with the characteristic
     * UUID.
     */
    private Map<String, ReadCallback> readCallbacks;
    /**
     * These three maps hold one-shot callbacks keyed by address alone, so a second registration
     * for the same address before its event replaces the first.
     */
    private Map<String, DiscoverCallback> discoverCallbackMap;
    private Map<String, ConnectedCallback> connectedCallbackMap;
    private Map<String, DescriptorCallback> descriptorCallbackMap;
    /**
     * One-shot write callbacks, keyed the same way as readCallbacks.
     */
    private Map<String, DataWriteCallback> dataWriteCallbackMap;

    public BluetoothLeModule(Context context, final String engineName) {
        bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        // Every collection here is thread-safe because GATT callbacks arrive on a different
        // thread from the callers.
        cachedBleDevices = new ConcurrentHashMap<>();
        connections = new ConcurrentHashMap<>();
        dataCallbacks = new CopyOnWriteArrayList<>();
        connectCallbacks = new CopyOnWriteArrayList<>();
        deviceLockManager = new DeviceLockManager();
        readCallbacks = Collections.synchronizedMap(new HashMap<String, ReadCallback>());
        discoverCallbackMap = Collections.synchronizedMap(new HashMap<String, DiscoverCallback>());
        connectedCallbackMap = Collections.synchronizedMap(new HashMap<String, ConnectedCallback>());
        descriptorCallbackMap = Collections.synchronizedMap(new HashMap<String, DescriptorCallback>());
        dataWriteCallbackMap = Collections.synchronizedMap(new HashMap<String, DataWriteCallback>());
        this.context = context;
    }

    /**
     * Returns a cached device immediately. Otherwise it accepts the remote device only if the
     * permission is held and its name starts with "Tact", and then caches it. A malformed MAC
     * string makes getRemoteDevice throw IllegalArgumentException, which propagates out of
     * connect. A device whose name the adapter does not yet know returns null and is not cached,
     * so a later call tries again.
     */
    private BluetoothDevice getDevice(String address) {
        if (cachedBleDevices.containsKey(address)) {

            Log.i(TAG, "getDevice: cached! " + address);
            return cachedBleDevices.get(address);
        }

        BluetoothDevice bleDevice = adapter.getRemoteDevice(address);
        if (bleDevice == null) {
            Log.e(TAG, "getDevice: remote Device null!" + address);
            return null;
        }
        // Checked before getName, which needs BLUETOOTH_CONNECT on Android 12 and later.
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (bleDevice.getName() == null || !bleDevice.getName().startsWith("Tact")) {
            Log.e(TAG, "getDevice: remote Device null!" + address + bleDevice.getName());
            return null;
        }
        Log.i(TAG, "getDevice name: " + bleDevice.getName() + ", " + bleDevice.getAddress());
        cachedBleDevices.put(address, bleDevice);
        return bleDevice;
    }

    /**
     * An entry exists only after onConnectionStateChange reported CONNECTED. Disconnects do not
     * remove it; a later connection replaces it and only dispose clears the map.
     */
    private BluetoothGatt getGatt(String address) {
        if (connections.containsKey(address)) {
            return connections.get(address);
        }
        return null;
    }


    /**
     * Broadcasts first, then runs and removes the ConnectedCallback stored by connect, so it fires
     * only for the first connection after it was registered.
     */
    private void onConnect(String address) {
        for (ConnectCallback connectCallback : connectCallbacks) {
            connectCallback.onConnect(address);
        }
        ConnectedCallback connectedCallback = connectedCallbackMap.remove(address);
        if (connectedCallback != null) {
            connectedCallback.onConnected(address);
        }
    }

    /**
     * Lock tracking for the address is dropped before listeners run. Neither the stored GATT
     * client nor any pending one-shot callback is removed here.
     */
    private void onDisconnect(String address) {
        deviceLockManager.unTrack(address);
        for (ConnectCallback connectCallback : connectCallbacks) {
            connectCallback.onDisconnect(address);
        }
    }

    /**
     * The key is address + characteristic UUID. The one-shot read callback runs before the
     * DataCallbacks, and leaves the map first, so it may start the next read of the same
     * characteristic. Notifications also arrive here, so a notification on the same
     * characteristic can consume a pending read callback.
     */
    private void onRead(String address, UUID characteristic, byte[] data, int status) {
        String key = address + characteristic;
        ReadCallback readCallback = readCallbacks.remove(key);
        if (readCallback != null) {
            readCallback.onRead(address, characteristic, data, status);
        }
        for (DataCallback dataCallback : dataCallbacks) {
            dataCallback.onRead(address, characteristic, data, status);
        }
    }

    /**
     * Unlike onRead, the DataCallbacks run before the one-shot write callback, which also leaves
     * the map before it runs.
     */
    private void onWrite(String address, UUID characteristic, int status) {
        for (DataCallback dataCallback : dataCallbacks) {
            dataCallback.onWrite(address, characteristic, status);
        }
        DataWriteCallback dataWriteCallback = dataWriteCallbackMap.remove(address + characteristic);
        if (dataWriteCallback != null) {
            dataWriteCallback.onWrite(address, characteristic, status);
        }
    }

    public void addConnectCallback(ConnectCallback connectCallback) {
        connectCallbacks.add(connectCallback);
    }

    public void addDataCallback(DataCallback dataCallback) {
        dataCallbacks.add(dataCallback);
    }

    /**
     * Passes autoConnect true, so the stack waits in the background for the device to appear
     * instead of failing after a direct-connect timeout.
     */
    public boolean connect(String address, final ConnectedCallback connectedCallback) {
        return connect(address, true, connectedCallback);
    }

    public boolean connect(String address, boolean autoConnect,
                           final ConnectedCallback connectedCallback) {
        if (address == null || address.isEmpty()) {
            Log.e(TAG, "connect(): Address not provided " + address);
            return false;
        }

        BluetoothDevice bleDevice = getDevice(address);
        if (bleDevice == null) {
            Log.e(TAG, "connect: device null " + address);
            return false;
        }
        // Stored before connectGatt because onConnectionStateChange may run on another thread
        // before connectGatt returns. A later connect for the same address replaces it.
        if (connectedCallback != null) {
            connectedCallbackMap.put(address, connectedCallback);
        }

        Log.w(TAG, "connect: " + address);

        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // The returned client is discarded and recorded only when the CONNECTED state arrives, so
        // returning true means only that the request was issued.
        bleDevice.connectGatt(context, autoConnect, this);
        return true;
    }

    /**
     * Throws on a null or empty address, but only logs when no client is known for it.
     */
    public void disconnect(String address) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            Log.w(TAG, "Maybe connection is broken.");
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        gatt.disconnect();
        // Released here so the address is free for the next operation even if a pending read or
        // write never reports completion. The client stays in connections until it is replaced or
        // disposed.
        deviceLockManager.unlock(address);
    }

    /**
     * Throws unless a client is already in connections. The DiscoverCallback, keyed by address, is
     * later removed and run by onServicesDiscovered.
     */
    public void discoverAllServices(String address, final DiscoverCallback discoverCallback) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            throw new BLEException("Maybe connection is broken." + address);
        }

        if (discoverCallback != null) {
            discoverCallbackMap.put(address, discoverCallback);
        }
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        gatt.discoverServices();
    }

    /**
     * Without permission this returns without clearing anything. toArray takes a snapshot, so
     * disconnecting and closing each GATT client does not iterate the live map.
     */
    public void dispose() {
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (BluetoothGatt gatt : connections.values().toArray(new BluetoothGatt[0])) {
            try {
                // Each client is disconnected and closed in its own try, so one failure does not
                // stop the rest.
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                Log.e(TAG, "dispose: ", e);
            }
        }
        // Every listener list is emptied too, so callers must register callbacks again before
        // reusing the module.
        connections.clear();
        cachedBleDevices.clear();
        dataCallbacks.clear();
        connectCallbacks.clear();
        readCallbacks.clear();
        discoverCallbackMap.clear();
        connectedCallbackMap.clear();
        descriptorCallbackMap.clear();
        dataWriteCallbackMap.clear();
        deviceLockManager.dispose();
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Both lookups throw BLEException instead of returning null. getService finds nothing until a
     * service discovery on this client has completed.
     */
    public List<BluetoothGattCharacteristic> getChars(String address, UUID service) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            throw new BLEException("Attempt to reading broken connection" + address);
        }

        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            throw new BLEException("Attempt to writing non-existing service: " + service);
        }

        return gattService.getCharacteristics();
    }

    /**
     * Returns what the last discovery found for this client, so the list is empty before
     * discoverAllServices completes.
     */
    public List<BluetoothGattService> getServices(String address) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            throw new BLEException("Maybe connection is broken." + address);
        }

        return gatt.getServices();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        // Notifications go through onRead with a fixed GATT_SUCCESS status and leave the lock
        // alone, since no request is waiting on them.
        onRead(gatt.getDevice().getAddress(), characteristic.getUuid(), characteristic.getValue(), BluetoothGatt.GATT_SUCCESS);


        Log.i(TAG, "onCharacteristicChanged: " + StringUtils.bytesToHexString(characteristic.getValue()));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        // Unlocking before dispatch lets a callback start the next operation on the same device
        // from inside onRead.
        deviceLockManager.unlock(gatt.getDevice().getAddress());
        onRead(gatt.getDevice().getAddress(), characteristic.getUuid(), characteristic.getValue(), status);
        
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // Unlocked before onWrite for the same reason as in onCharacteristicRead.
        deviceLockManager.unlock(gatt.getDevice().getAddress());
        onWrite(gatt.getDevice().getAddress(), characteristic.getUuid(), status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        // Only CONNECTED and DISCONNECTED are handled. A disconnect keeps the client in
        // connections without closing it, and status is only logged.
        switch (newState) {
            case BluetoothGatt.STATE_DISCONNECTED:
                Log.e(TAG, "onConnectionStateChange: " + address + " disconnected " + status);
                onDisconnect(address);
                break;
            case BluetoothGatt.STATE_CONNECTED:
                Log.i(TAG, "onConnectionStateChange: " + address + " connected. " + status);
                // A reconnect through a new client replaces the earlier gatt, which is closed.
                BluetoothGatt previous = connections.put(address, gatt);
                if (previous != null && previous != gatt) {
                    previous.close();
                }
                onConnect(address);
                break;
            default:
                Log.d(TAG, "New state not processed: " + newState);
                break;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        String address = gatt.getDevice().getAddress();
        // Keyed by address only. The callback is one-shot and removed before it runs.
        DescriptorCallback callback = descriptorCallbackMap.remove(address);
        // The write status is logged but not passed on, so the DescriptorCallback runs after a
        // failed write as well.
        if (callback != null) {
            callback.onWriteDescriptor();
        }

        Log.d(TAG, "onDescriptorWrite(): " + gatt.getDevice().getAddress() + " " + status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onServicesDiscovered() " + status);

        String address = gatt.getDevice().getAddress();
        // Runs the stored DiscoverCallback whatever the status, so a failed discovery reaches it
        // too.
        DiscoverCallback discoverCallback = discoverCallbackMap.remove(address);
        if (discoverCallback != null) {
            discoverCallback.onDiscovered();
        }
    }

    /**
     * Each failed check releases the lock before throwing, and so does a read the connection
     * refuses. Without permission the lock is released and nothing is read. On success the lock
     * is held until onCharacteristicRead.
     */
    public void read(String address, UUID service, UUID characteristic,
                     final ReadCallback readCallback) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = connections.get(address);
        Log.w(TAG, "readCharacteristic: found gatt" + gatt);
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading non-existing service: " + service);
        }

        BluetoothGattCharacteristic gattCharacteristic =
                gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading non-existing characteristic");
        }

        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            deviceLockManager.unlock(address);
            return;
        }
        String key = address + characteristic;
        // Stored before readCharacteristic so a completion arriving on another thread finds it,
        // and removed again if the request is refused.
        readCallbacks.put(key, readCallback);
        if (!gatt.readCharacteristic(gattCharacteristic)) {
            readCallbacks.remove(key);
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }
    }

    /**
     * Unlike read and write, this takes no device lock. Failed lookups throw BLEException, and
     * without permission it returns before changing anything.
     */
    public void setCharacteristicNotification(String address, UUID service, UUID characteristic,
                                              boolean enable, DescriptorCallback descriptorCall) {
        Log.d(TAG, "setCharacteristicNotification: " + enable);
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }
        BluetoothGatt gatt = connections.get(address);
        if (gatt == null) {
            Log.e(TAG, "Attempt to reading broken connection");
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            throw new BLEException("Attempt to writing non-existing service: " + service);
        }

        BluetoothGattCharacteristic gattCharacteristic =
                gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            throw new BLEException("Attempt to writing non-existing characteristic: " + characteristic);
        }

        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Enables delivery to onCharacteristicChanged on this side only; the descriptor write
        // below asks the peripheral to start or stop sending.
        gatt.setCharacteristicNotification(gattCharacteristic, enable);

        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor descriptor =
                gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Stored before the write, whose completion may arrive at once on another thread.
        descriptorCallbackMap.put(address, descriptorCall);
        gatt.writeDescriptor(descriptor);
        Log.d(TAG, "setCharacteristicNotification:");
    }

    /**
     * Each failed check releases the lock before throwing, and so does a write the connection
     * refuses. Without permission the lock is released and nothing is written. On success the
     * lock is held until onCharacteristicWrite.
     */
    public void write(String address, UUID service, UUID characteristic, byte[] data, boolean withResponse) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = connections.get(address);
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing service: " + service);
        }

        BluetoothGattCharacteristic gattCharacteristic =
                gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing characteristic: " + characteristic);
        }

        // Must be set before writeCharacteristic, which sends with the characteristic's current
        // write type. With WRITE_TYPE_NO_RESPONSE the peripheral sends no acknowledgment.
        if (withResponse) {
            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            deviceLockManager.unlock(address);
            return;
        }
        gattCharacteristic.setValue(data);
        // No one-shot callback is registered here, so completion reaches only the DataCallbacks.
        if (!gatt.writeCharacteristic(gattCharacteristic)) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing broken connection");
        }
    }

    /**
     * Delegates to write with withResponse false and has no completion callback of its own.
     */
    public void writeWithoutResponse(String address, UUID service, UUID characteristic,
                                     byte[] data) {
        write(address, service, characteristic, data, false);
    }

    /**
     * Same checks and lock handling as write, plus a one-shot DataWriteCallback keyed by address
     * plus characteristic UUID. It is registered only after the lock and lookups succeed, so the
     * earlier throws have nothing to remove.
     */
    public void writeWithResponse(String address, UUID service, UUID characteristic, byte[] data, DataWriteCallback callback) {
        if (address == null || address.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(address)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = connections.get(address);
        if (gatt == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing service: " + service);
        }

        BluetoothGattCharacteristic gattCharacteristic =
                gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing non-existing characteristic: " + characteristic);
        }

        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        String key = address + characteristic;
        dataWriteCallbackMap.put(key, callback);
        Log.d(TAG, "writeWithResponse: " + dataWriteCallbackMap.size());
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Each exit after registration removes the entry, so a refused or unpermitted write
            // leaves no callback behind for a later write on the same characteristic to consume.
            dataWriteCallbackMap.remove(key);
            deviceLockManager.unlock(address);
            return;
        }
        gattCharacteristic.setValue(data);
        if (!gatt.writeCharacteristic(gattCharacteristic)) {
            dataWriteCallbackMap.remove(key);
            deviceLockManager.unlock(address);
            throw new BLEException("Attempt to writing broken connection");
        }
    }

    /**
     * Unlike the five-argument form, this sends through write and registers no callback.
     */
    public void writeWithResponse(String address, UUID service, UUID characteristic, byte[] data) {
        write(address, service, characteristic, data, true);
    }
}
