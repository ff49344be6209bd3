/*
 * Loads the native library once, when the class is initialized, and exposes its entry points as
 * instance methods. Callers pass an app name with an event key, a registered id or a request id to
 * register projects or audio, play, loop, pause, resume, query and stop haptic events. Separate
 * methods start and stop a module from a files path, submit path, dot and glove patterns per
 * device type, and read a position's status bytes.
 */
package com.evribex.core;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

/**
 * Thin Java front for evribex-native-lib; each native method only works once the static block
 * below has loaded that library.
 */
public class CoreWrapper {

    /**
     * Built from the simple class name, so this tag is "evribex_log_1.53_CoreWrapper".
     */
    public static final String TAG = LogUtils.makeLogTag(CoreWrapper.class);

    static {
        Log.v(TAG, "evribex-native-lib loading. ");
        // A load failure is only logged, so the class still initializes, and each later native
        // call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("evribex-native-lib");
            Log.w(TAG, "evribex-native-lib loaded. ");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "evribex-native-lib failed to load. ", e);
        }
    }

    /**
     * Takes the application id, API key, haptic mapping string and a cache flag, the same values
     * AppMapping holds apart from the flag.
     */
    public native void initialize(String applicationId, String apiKey, String hapticMapping, boolean useCache);
    public native boolean checkHaptics();
    public native boolean isPlaying(String appName, String eventId, int registeredId);
    public native boolean isPlayingByRequestId(String appName, int requestId);
    public native boolean isPlayingByEventId(String appName, String eventId);
    public native boolean isAnythingPlaying();
    public native boolean isRegistered(String appName, String eventId, int registeredId);
    public native void stopByEventId(String appName, String eventId);
    public native void submitRegisteredWithTime(String appName, String eventId, int registeredId, int startTime);
    public native void submitRegisteredWithOption(String appName, String key, int registeredId, String altKey, int altRegisteredId, float intensity, float duration, float offsetAngleX, float offsetY);
    /**
     * This overload stops by event key and registered id; the next one stops by request id alone.
     */
    public native void turnOff(String appName, String eventId, int registeredId);
    public native void turnOff(String appName, int requestId);
    public native void turnOffAll();
    public native void pause(String appName, String eventId);
    public native void resume(String appName, String eventId);
    /**
     * Every play variant returns an int from the native side and takes intensity, duration and two
     * offsets in the same order.
     */
    public native int play(String appName, String eventId, float intensity, float duration, float offsetAngleX, float offsetY);
    public native int playWithStartTime(String appName, String eventId, int requestId, int startTime, float intensity, float duration, float offsetAngleX, float offsetY);
    public native int playWithRequestId(String appName, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY);
    /**
     * The loop variants add an interval and a maximum count after the offsets.
     */
    public native int playLoop(String appName, String eventId, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount);
    public native int playLoopWithRequestId(String appName, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount);
    public native void registerProject(String appName, String key, int registeredId, String projectJson);
    public native void registerProjectReflected(String appName, String key, int registeredId, String projectJson);
    public native void registerAudio(String appName, String key, int registeredId, String file);

    public native void startModule(String filesPath);
    public native void stopModule();

    /**
     * Points are passed as separate x, y and intensity arrays, with one duration in milliseconds
     * for the whole submission.
     */
    public native void submitPathArray(String appName, String key, int requestId, String deviceType, float[] x, float[] y, int[] intensity, int durationMillis);
    public native void submitPathArrayV2(String appName, String key, int requestId, String deviceType, float[] x, float[] y, int[] intensity, int durationMillis);
    public native void submitDotArray(String appName, String key, int requestId, String deviceType, int[] values, int durationMillis);
    public native void submitDotArrayV2(String appName, String key, int requestId, String deviceType, int[] values, int durationMillis);

    public native byte[] getPositionStatus(String position);

    public native String[] getEventList(String appName);

    //Glove
    public native int playGlove(String appName, String key, int requestId, String deviceType, int[] dotModes, int[] thumbDotModes, int[] indexDotModes, int durationMillis);
}
