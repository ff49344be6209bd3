/*
 * Keeps the paired-device list keyed by Bluetooth address. The list is rebuilt from the system's
 * bonded devices and merged with settings saved as a JSON array in paired.json under the app's
 * files directory. Construction and refresh run readPairedList. add, remove and update change the
 * map and then rewrite the whole file from it. Saved entries are kept only for addresses still
 * bonded, so an unbonded device vanishes from the file on the next write.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.evribex.ble.utils.BluetoothDeviceUtils;
import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.EvribexDeviceType;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PairedDeviceManagerImpl implements PairedDeviceManager {
    public static final String TAG = LogUtils.makeLogTag(PairedDeviceManagerImpl.class);
    /**
     * Each JSON object in this file carries the keys id, name, position, rawValue and enable.
     */
    private static String FILE_NAME = "paired.json";
    /**
     * Keyed by address. refresh swaps in a new instance rather than clearing this one.
     */
    private Map<String, EvribexDevice> pairedDevicesMap;
    private Context context;

    public PairedDeviceManagerImpl(Context context) {
        this.context = context;
        pairedDevicesMap = new ConcurrentHashMap<>();
        try {
            // On failure the error is only logged, and the map keeps whatever was put into it
            // before the exception.
            readPairedList();
        } catch (Exception ex) {
            Log.e(TAG, "PairedDeviceManagerImpl: failed to read paired device list", ex);
        }
    }

    /**
     * Builds devices from the bonded set. It skips names that are null or do not start with
     * "Tact", and devices whose type resolves to Others. Each device starts at its type's first
     * position. Example: two bonded devices of type Foot both start at FootL; the first keeps it,
     * the counter reaches 2 on the second, which becomes FootR, and a third stays FootL. Which
     * device counts as first follows the set's iteration order.
     */
    private Collection<EvribexDevice> getBondedDevices() {
        Set<BluetoothDevice> bondedDevices = BluetoothDeviceUtils.getBondedDevices();
        List<EvribexDevice> devices = new ArrayList<>();

        int footLeftCount = 0;
        int handLeftCount = 0;
        int forearmLeftCount = 0;

        for (BluetoothDevice device : bondedDevices) {
            try {
                Log.d(TAG, "paired Device: " + device.getAddress() + " " + device.getName());
                if (device.getName() == null || !device.getName().startsWith("Tact")) {
                    Log.e(TAG, "getDevice: remote Device null!" + device.getAddress() + " , " + device.getName());
                    continue;
                }


                EvribexDevice newDevice = new EvribexDevice(device.getAddress(), device.getName(), -1, true);
                if (newDevice.getType() != EvribexDeviceType.Others) {
                    if (newDevice.getPosition() == PositionType.FootL) {
                        if (++footLeftCount == 2) {
                            newDevice.setPosition(PositionType.FootR);
                        }
                    } else if (newDevice.getPosition() == PositionType.ForearmL) {
                        if (++forearmLeftCount == 2) {
                            newDevice.setPosition(PositionType.ForearmR);
                        }
                    } else if (newDevice.getPosition() == PositionType.HandL) {
                        if (++handLeftCount == 2) {
                            newDevice.setPosition(PositionType.HandR);
                        }
                    }

                    newDevice.setPaired(true);
                    devices.add(newDevice);
                }
            } catch (Exception ex) {
                Log.i(TAG, "getBondedDevices: " + ex.getMessage());
            }
        }

        return devices;
    }

    private File getFile() {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, FILE_NAME);
        Log.i(TAG, "getFile: " + file);
        return file;
    }

    /**
     * Devices that toJson cannot convert are left out, and the rest are still written.
     */
    private static JSONArray pairedDeviceToJson(Map<String, EvribexDevice> pairedDevicesMap) {
        JSONArray jsonArray = new JSONArray();
        for (EvribexDevice device : pairedDevicesMap.values()) {
            JSONObject jsonObject = toJson(device);
            if (jsonObject == null) {
                Log.w(TAG, "pairedDeviceToJson: parsing failed.");
            } else {
                jsonArray.put(jsonObject);
            }
        }

        return jsonArray;
    }

    /**
     * Order matters here. Bonded devices fill the map first, and saved entries then replace only
     * addresses already present. Saved position, rawValue, enable and name therefore override the
     * defaults, while saved devices that are no longer bonded are discarded.
     */
    private void readPairedList() {
        pairedDevicesMap.clear();
        Collection<EvribexDevice> bondedDevices = getBondedDevices();
        for (EvribexDevice device : bondedDevices) {
            pairedDevicesMap.put(device.getAddress(), device);

        }
        File file = getFile();
        if (file == null) {
            Log.i(TAG, "readPairedList() File not exist.");
            return;
        }
        List<EvribexDevice> oldPairedDevices = toPairedDeviceList(file);
        for (EvribexDevice oldPairedDevice : oldPairedDevices) {
            if (pairedDevicesMap.containsKey(oldPairedDevice.getAddress())) {
                pairedDevicesMap.put(oldPairedDevice.getAddress(), oldPairedDevice);
            }
        }
    }

    /**
     * Needs id, name, position and rawValue, while enable defaults to true. position must equal a
     * PositionType constant name exactly, or valueOf throws. Any failure returns null. The
     * constructor derives the type from name and rawValue, and the saved position then replaces
     * the default.
     */
    private static EvribexDevice toDevice(JSONObject jsonObject) {
        try {
            String id = jsonObject.getString("id");
            String name = jsonObject.getString("name");
            String position = jsonObject.getString("position");
            int rawValue = jsonObject.getInt("rawValue");
            boolean isEnable = true;
            if (jsonObject.has("enable")) {
                isEnable = jsonObject.getBoolean("enable");
            }
            EvribexDevice device = new EvribexDevice(id, name, rawValue, isEnable);
            device.setPosition(PositionType.valueOf(position));
            return device;
        } catch (Exception ex) {
            Log.w(TAG, "toDevice: " + ex.getMessage() + ", " + jsonObject);
            return null;
        }
    }

    /**
     * Returns null on any exception, including a null position, for which toString throws.
     */
    private static JSONObject toJson(EvribexDevice device) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", device.getAddress());
            jsonObject.put("name", device.getDeviceName());
            jsonObject.put("position", device.getPosition().toString());
            jsonObject.put("rawValue", device.getRawValue());
            jsonObject.put("enable", device.isEnable());
        } catch (Exception ex) {
            Log.w(TAG, "toJson: ", ex);
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Returns an empty list for null or empty content and for any read or parse error. A single
     * bad entry is skipped instead of failing the whole list. Each device read is marked paired.
     */
    private static List<EvribexDevice> toPairedDeviceList(File jsonFile) {
        try {
            String json = FileUtils.readFile(jsonFile);
            Log.v(TAG, "toPairedDeviceList: " + json);
            if (json == null || json.isEmpty()) {
                Log.i(TAG, "toPairedDeviceList() file is empty. " + json);
                return Collections.emptyList();
            }

            List<EvribexDevice> devices = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                EvribexDevice device = toDevice(jsonObject);
                if (device == null) {
                    Log.w(TAG, "Json parsing failed.");
                } else {
                    device.setPaired(true);
                    devices.add(device);
                }
            }

            return devices;

        } catch (Exception ex) {
            Log.w(TAG, "toPairedDeviceList: " + ex.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Rewrites the file in full from the current map. A write failure is logged and leaves the
     * in-memory map as it was.
     */
    private void writeToFile() {
        File file = getFile();
        if (file == null) return;

        try {

            FileUtils.writeFile(file, pairedDeviceToJson(pairedDevicesMap).toString());
        } catch (Exception e) {
            Log.e(TAG, "IO Exception: " + e.getMessage(), e);
        }
    }

    // Implementation

    @Override
    public void add(EvribexDevice device) {
        // Replaces any entry with the same address.
        pairedDevicesMap.put(device.getAddress(), device);
        writeToFile();
    }

    @Override
    public List<EvribexDevice> getPairedDevices() {
        // Returns a copy, so changes to the list do not reach the map.
        return new ArrayList<>(pairedDevicesMap.values());
    }

    @Override
    public void refresh() {
        // Discards devices added since the last read unless they are still bonded.
        pairedDevicesMap = new ConcurrentHashMap<>();
        try {
            readPairedList();
        } catch (Exception ex) {
            Log.e(TAG, "PairedDeviceManagerImpl: failed to read paired device list", ex);
        }
    }

    @Override
    public void remove(String address) {
        if (pairedDevicesMap.containsKey(address)) {
            pairedDevicesMap.remove(address);
        }
        // The file is rewritten even when the address was absent.
        writeToFile();
    }

    @Override
    public void update(String address, EvribexDevice updateDevice) {
        // Only existing keys are replaced, and the key stays the address argument even if
        // updateDevice reports a different address.
        if (!pairedDevicesMap.containsKey(address)) {
            Log.w(TAG, "update: does not contain " + address);
        } else {
            pairedDevicesMap.put(address, updateDevice);
            writeToFile();
        }

    }
}
