/*
 * Grants one holder per device id, keeping a capacity-one queue per id in a plain HashMap. A queue
 * holding a token means the device is free, and an empty queue means it is held. lock takes the
 * token or fails without waiting. unlock puts the token back. unTrack drops the entry so the next
 * lock starts fresh, and dispose drops every entry.
 */
package com.evribex.ble;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceLockManager {
    private static final String TAG = LogUtils.makeLogTag(DeviceLockManager.class);
    /**
     * The meaning is inverted from the usual: an empty queue is the held state, and one element is
     * the free state.
     */
    private Map<String, LinkedBlockingQueue<Object>> deviceLock;

    public DeviceLockManager() {
        deviceLock = new HashMap<>();
    }

    public void dispose() {
        this.deviceLock.clear();
    }

    /**
     * Returns true when the caller now holds the device. Example: the first lock("A") creates an
     * empty queue and returns true, and a second lock("A") sees size 0 and returns false until
     * unlock("A") adds a token.
     */
    public boolean lock(String deviceId) {
        Log.v(TAG, "lock: " + deviceId);
        LinkedBlockingQueue<Object> lock = deviceLock.get(deviceId);
        if (lock == null) {
            lock = new LinkedBlockingQueue<>(1);
            deviceLock.put(deviceId, lock);
            return true;
        }

        try {
            if (lock.size() == 0) {
                Log.w(TAG, "locked by other request");
                return false;
            } else {
                // The size check just saw one token, so take removes it without waiting and leaves
                // the queue empty for the next caller.
                lock.take();
                return true;
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "lock: InterruptedException");
            return false;
        }
    }

    public void unTrack(String deviceId) {
        Log.v(TAG, "untrack: " + deviceId);
        try {
            deviceLock.remove(deviceId);
        } catch (Exception e) {
            Log.w(TAG, "onDisconnect: ", e);
        }
    }


    /**
     * For an unknown id this creates the queue and fills it at once, so the next lock succeeds.
     * The size check stops put from waiting on the full one-slot queue when unlock is called
     * twice.
     */
    public void unlock(String deviceId) {
        Log.v(TAG, "unlock: " + deviceId);
        LinkedBlockingQueue<Object> lock = deviceLock.get(deviceId);
        if (lock == null) {
            lock = new LinkedBlockingQueue<>(1);
            deviceLock.put(deviceId, lock);
        }

        try {
            if (lock.size() == 0) {
                lock.put(new Object());
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "unlock: ", e);
        }

    }
}
