/*
 * Holds the state of one device (name, address, integer position code, paired, connected, enable,
 * battery level and audio jack flags) and converts it to and from JSON text. fromJsonString reads
 * five required keys into an empty instance, then fills the optional keys when they are present.
 * toJsonObject writes all eight fields under the same key names that fromJsonString reads.
 * positionToString and stringToPosition translate between position codes and text labels using
 * matching tables, so a known code maps to a label and back to the same code.
 */
package com.evribex.service;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleEvribexDevice {

    public final static String TAG = LogUtils.makeLogTag(SimpleEvribexDevice.class);

    private String deviceName;
    private String address;
    private int position;
    private boolean connected;
    private boolean paired;
    private boolean enable;
    private boolean audioJackIn;
    /**
     * -1 is set by the two shorter constructors and is kept by fromJsonString when the JSON has no
     * "battery" key. The full constructor stores whatever value it is given.
     */
    private int battery;

    public SimpleEvribexDevice(String deviceName, String address, int position, boolean paired, boolean connected, boolean enable, int battery, boolean audioJackIn) {
        this.deviceName = deviceName;
        this.address = address;
        this.position = position;
        this.connected = connected;
        this.paired = paired;
        this.enable = enable;
        this.audioJackIn = audioJackIn;
        this.battery = battery;
    }

    /**
     * Leaves out the last three fields and fills them with defaults: enable true, battery -1 and
     * audioJackIn false.
     */
    public SimpleEvribexDevice(String deviceName, String address, int position, boolean paired, boolean connected) {
        this.deviceName = deviceName;
        this.address = address;
        this.position = position;
        this.connected = connected;
        this.paired = paired;
        this.enable = true;
        this.battery = -1;
        this.audioJackIn = false;
    }

    /**
     * Used by fromJsonString before its setters run; until they do, the strings are null, position
     * is 0 and every flag is false.
     */
    public SimpleEvribexDevice() {
        this.battery = -1;
    }

    /**
     * Returns null when the text is not a JSON object or when any of address, deviceName,
     * position, connected or paired is missing or has the wrong type, because the org.json getters
     * throw JSONException in those cases.
     */
    public static SimpleEvribexDevice fromJsonString(String json) {
        try {
            SimpleEvribexDevice simpleEvribexDevice = new SimpleEvribexDevice();
            JSONObject jsonObject = new JSONObject(json);

            simpleEvribexDevice.setAddress(jsonObject.getString("address"));
            simpleEvribexDevice.setDeviceName(jsonObject.getString("deviceName"));
            simpleEvribexDevice.setPosition(jsonObject.getInt("position"));
            simpleEvribexDevice.setConnected(jsonObject.getBoolean("connected"));
            simpleEvribexDevice.setPaired(jsonObject.getBoolean("paired"));

            // The optional keys have their own try, so a bad value here is logged at info level
            // and the partly filled device is still returned. For example, "battery":"high" makes
            // getInt throw: enable has already been set, battery stays -1 and audioJackIn is never
            // read.
            try {
                if (jsonObject.has("enable")) {
                    simpleEvribexDevice.setEnable(jsonObject.getBoolean("enable"));
                } else {
                    simpleEvribexDevice.setEnable(true);
                }

                if (jsonObject.has("battery")) {
                    simpleEvribexDevice.setBattery(jsonObject.getInt("battery"));
                }

                if (jsonObject.has("audioJackIn")) {
                    simpleEvribexDevice.setAudioJackIn(jsonObject.getBoolean("audioJackIn"));
                }
            } catch (Exception e) {
                Log.i(TAG, "fromJsonString: " + e.getMessage());
            }

            return simpleEvribexDevice;
        } catch (Exception e) {
            Log.w(TAG, "fromJsonString: " + json + " " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Only codes 0 to 9 and 200 to 202 have labels. Any other code, including the -1 that
     * stringToPosition returns, gives an empty string.
     */
    public static String positionToString(int position) {
        switch (position) {
            case 0:
                return "Vest";
            case 1:
                return "ForearmL";
            case 2:
                return "ForearmR";
            case 3:
                return "Head";
            case 4:
                return "HandL";
            case 5:
                return "HandR";
            case 6:
                return "FootL";
            case 7:
                return "FootR";
            case 8:
                return "GloveL";
            case 9:
                return "GloveR";
            case 200:
                return "Tactal";
            case 201:
                return "VestFront";
            case 202:
                return "VestBack";
            default:
                return "";
        }
    }

    /**
     * Matches labels exactly and case-sensitively, so "HandR" gives 5 but "handr" gives -1. A null
     * argument throws NullPointerException, because a switch on a String dereferences it.
     */
    public static int stringToPosition(String pos) {
        switch (pos) {
            case "Vest":
                return 0;
            case "ForearmL":
                return 1;
            case "ForearmR":
                return 2;
            case "Head":
                return 3;
            case "HandL":
                return 4;
            case "HandR":
                return 5;
            case "FootL":
                return 6;
            case "FootR":
                return 7;
            case "GloveL":
                return 8;
            case "GloveR":
                return 9;
            case "Tactal":
                return 200;
            case "VestFront":
                return 201;
            case "VestBack":
                return 202;
            default:
                return -1;
        }
    }

    /**
     * Writes battery even when it is -1, so an unknown level survives a round trip. A null device
     * throws NullPointerException, while a JSONException from put is logged and turns into a null
     * result.
     */
    public static JSONObject toJsonObject(SimpleEvribexDevice device) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("address", device.getAddress());
            jsonObject.put("deviceName", device.getDeviceName());
            jsonObject.put("position", device.getPosition());
            jsonObject.put("connected", device.isConnected());
            jsonObject.put("paired", device.isPaired());
            jsonObject.put("enable", device.isEnable());
            jsonObject.put("battery", device.getBattery());
            jsonObject.put("audioJackIn", device.isAudioJackIn());
            return jsonObject;
        } catch (JSONException e) {
            Log.w(TAG, "toJsonObject: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * There is no null check here. If toJsonObject returned null, the toString call would throw
     * instead of returning null.
     */
    public static String toJsonString(SimpleEvribexDevice device) {
        return toJsonObject(device).toString();
    }

    public String getAddress() {
        return this.address;
    }

    public int getBattery() {
        return this.battery;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public int getPosition() {
        return this.position;
    }

    public boolean isAudioJackIn() {
        return this.audioJackIn;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public boolean isPaired() {
        return this.paired;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAudioJackIn(boolean audioJackIn) {
        this.audioJackIn = audioJackIn;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
