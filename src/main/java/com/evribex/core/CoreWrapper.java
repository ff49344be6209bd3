package com.evribex.core;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

/**
 * Thin Java front for evribex-native-lib; each native method only works once the static block
 * below has loaded that library.
 */
public class CoreWrapper {

    /**
     * Declared before the static block so the tag is already set when the block logs.
     */
    public static final String TAG = LogUtils.makeLogTag(CoreWrapper.class);

    static {
        Log.v(TAG, "evribex-native-lib loading. ");
        try {
            System.loadLibrary("evribex-native-lib");
            Log.w(TAG, "evribex-native-lib loaded. ");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "evribex-native-lib failed to load. ", e);
        }
    }

    /**
     * Each name, parameter list and this class's package bind to JNI symbols in the native
     * library; changing any of them breaks the link at call time.
     */
    public native void initialize(String applicationId, String apiKey, String hapticMapping, boolean useCache);
    public native boolean checkHaptics();
    public native boolean isPlaying(String apiKey, String requestId, int startTime);
    public native boolean isPlayingByRequestId(String apiKey, int requestId);
    public native boolean isPlayingByEventId(String apiKey, String eventId);
    public native boolean isAnythingPlaying();
    public native boolean isRegistered(String apiKey, String eventId, int requestId);
    public native void stopByEventId(String apiKey, String eventId);
    public native void submitRegisteredWithTime(String apiKey, String requestId, int priority, int startTime);
    public native void submitRegisteredWithOption(String apiKey, String requestId, int priority, String altKey, int startTime, float intensity, float duration, float offsetAngleX, float offsetY);
    public native void turnOff(String apiKey, String eventId, int startTime);
    public native void turnOff(String apiKey, int requestId);
    public native void turnOffAll();
    public native void pause(String apiKey, String eventId);
    public native void resume(String apiKey, String eventId);
    public native int play(String apiKey, String eventId, float intensity, float duration, float offsetAngleX, float offsetY);
    public native int playWithStartTime(String apiKey, String eventId, int requestId, int startTime, float intensity, float duration, float offsetAngleX, float offsetY);
    public native int playWithRequestId(String apiKey, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY);
    public native int playLoop(String apiKey, String eventId, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount);
    public native int playLoopWithRequestId(String apiKey, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount);
    public native void registerProject(String apiKey, String requestId, int startTime, String projectJson);
    public native void registerProjectReflected(String apiKey, String requestId, int startTime, String projectJson);
    public native void registerAudio(String apiKey, String requestId, int startTime, String file);

    public native void startModule(String apiKey);
    public native void stopModule();

    public native void submitPathArray(String apiKey, String requestId, int priority, String deviceType, float[] x, float[] y, int[] positionIndex, int volumeIndex);
    public native void submitPathArrayV2(String apiKey, String requestId, int priority, String deviceType, float[] x, float[] y, int[] positionIndex, int volumeIndex);
    public native void submitDotArray(String apiKey, String requestId, int priority, String deviceType, int[] motorIndex, int volumeIndex);
    public native void submitDotArrayV2(String apiKey, String requestId, int priority, String deviceType, int[] motorIndex, int volumeIndex);

    public native byte[] getPositionStatus(String apiKey);

    public native String[] getEventList(String apiKey);

    //Glove
    public native int playGlove(String appKey, String requestId, int priority, String deviceType, int[] motorIndex, int[] intensity, int[] time, int shape);
}
