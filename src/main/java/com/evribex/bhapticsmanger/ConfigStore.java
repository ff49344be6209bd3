/*
 * Reads the file once in the constructor and keeps the parsed object in memory. All accessors are
 * synchronized on the instance. Each setter puts the value and writes the whole object back, so a
 * failed write leaves the value changed in memory but not in the file.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.utils.LogUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * Settings kept as one JSON object in a file of the app's files folder. Each change rewrites the
 * file; a missing or unreadable file reads as no settings.
 */
public class ConfigStore {
    private static final String TAG = LogUtils.makeLogTag(ConfigStore.class);

    private final File file;
    private JSONObject values;

    public ConfigStore(Context context, String fileName) {
        file = new File(context.getFilesDir(), fileName);
        try {
            String text = FileUtils.readFile(file);
            // A missing file gives null and an empty object; malformed JSON throws and is handled
            // below the same way.
            values = text == null ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            Log.w(TAG, "ConfigStore: " + e.getMessage());
            values = new JSONObject();
        }
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        // optBoolean also accepts the strings "true" and "false", in any case.
        return values.optBoolean(key, defaultValue);
    }

    public synchronized String getString(String key, String defaultValue) {
        // has is checked so that a stored value of another type comes back as its string form; a
        // stored true gives "true".
        return values.has(key) ? values.optString(key) : defaultValue;
    }

    public synchronized void setBoolean(String key, boolean value) {
        set(key, value);
    }

    public synchronized void setString(String key, String value) {
        set(key, value);
    }

    /**
     * Not synchronized itself, but it is called only from the synchronized setters, so it runs
     * under the instance lock.
     */
    private void set(String key, Object value) {
        try {
            // With org.json, putting a null value removes the key, so setString(key, null) deletes
            // that setting.
            values.put(key, value);
            FileUtils.writeFile(file, values.toString());
        } catch (Exception e) {
            Log.e(TAG, "set: " + key + ", " + e.getMessage(), e);
        }
    }
}
