/*
 * Holds one stream host's IP text plus its connected and enabled flags, and converts it to and
 * from JSON. A new host starts disconnected and disabled. fromJsonString requires "ip" and
 * "connected", reads "enabled" only if present, and returns null on any parse failure.
 * toJsonString writes all three keys and returns null if JSONObject.put throws.
 */
package com.evribex.service;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamHost {

    public final static String TAG = LogUtils.makeLogTag(StreamHost.class);

    private String ip;
    private boolean connected;
    private boolean enabled;

    public StreamHost(String ip) {
        this.ip = ip;
        this.connected = false;
        this.enabled = false;
    }

    public String getIp() {
        return ip;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public static StreamHost fromJsonString(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            StreamHost host = new StreamHost(jsonObject.getString("ip"));
            host.setConnected(jsonObject.getBoolean("connected"));

            // Without an "enabled" key, the host keeps the false value set by the constructor.
            if (jsonObject.has("enabled")) {
                host.setEnabled(jsonObject.getBoolean("enabled"));
            }

            return host;
        } catch (Exception e) {
            Log.w(TAG, "fromJsonString: " + json + " " + e.getMessage(), e);
            return null;
        }
    }

    public static String toJsonString(StreamHost host) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ip", host.getIp());
            // Reads the fields directly; these hold the same values the getters return.
            jsonObject.put("connected", host.connected);
            jsonObject.put("enabled", host.enabled);

            return jsonObject.toString();
        } catch (JSONException e) {
            Log.w(TAG, "toJsonObject: " + e.getMessage(), e);
            return null;
        }
    }
}
