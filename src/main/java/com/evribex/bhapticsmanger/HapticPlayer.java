package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;

import java.util.List;

/**
 * Plays haptic events by event id, together with an altKey, a requestId or raw motor and path
 * data.
 */
public interface HapticPlayer {
    int play(String appName, String eventId);
    int play(String appName, String key, float intensity, float duration, float offsetAngleX, float offsetY);
    int play(String appName, String event, int position);

    /**
     * turn off all playing haptic clips.
     */
    void turnOffAll();

    int playWithRequestId(String appName, String event, int requestId, float intensity, float duration, float angleX, float offsetY);
    int playWithStartTime(String appName, String eventId, int requestId, int offsetTime, float intensity, float duration, float offsetAngleX, float offsetY);
    int playLoop(String appName, String eventId, float intensity, float duration, float angleX, float offsetY, int interval, int maxCount);
    int playLoopWithRequestId(String appName, String eventId, int requestId, float intensity, float duration, float angleX, float offsetY, int interval, int maxCount);

    /**
     * Stop playing haptic clip if it's matched arguments.
     * @param appName application name
     * @param requestId play request id
     * @return successfully stopped
     */
    boolean stop(String appName, int requestId);
    boolean stopByEventId(String appName, String eventId);
    boolean stopAll();
    boolean isPlayingByEventId(String appName, String eventId);
    boolean isPlayingByRequestId(String appName, int requestId);
    boolean isAnythingPlaying();

    /**
     * Register a haptic clip.
     * @param file File path to haptic tact clip file.
     * @param json Haptic data in json format.
     */
    @Deprecated
    void registerProject(String file, String json);

    /**
     * Check haptic clip loaded.
     * @param file Haptic tact clip file path.
     * @return boolean value indicates loaded in SDK.
     */
    @Deprecated
    boolean isRegistered(String file);

    @Deprecated
    void registerProjectReflected(String file, String json);

    @Deprecated
    void submitRegistered(String key);

    @Deprecated
    void submitRegistered(String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY);

    @Deprecated
    void submitRegisteredWithTime(String key, int startTimeMills);

    @Deprecated
    void submitPath(String key, PositionType position, List<PathPoint> pathPointList, int durationMillis);

    @Deprecated
    void submitDot(String key, PositionType position, List<DotPoint> dots, int durationMillis);

    /**
     * Points are given as parallel arrays x, y and intensity.
     */
    @Deprecated
    void submitPath(String eventId, String position, float[] x, float[] y, int[] intensity, int durationMillis);

    @Deprecated
    void submitDot(String eventId, String position, int[] index, int[] intensity, int durationMillis);

    @Deprecated
    void turnOff(String key);

    /**
     * Pause playing haptic clip if it's matched arguments.
     * @param appName application name
     * @param event Haptic Event ID
     */
    void pause(String appName, String event);
    void resume(String appName, String event);

    List<String> getEventList(String appName);

    /**
     * Each V2 method has the same parameters as its counterpart, so callers choose by name.
     */
    int playMotors(String appName, int position, int durationMillis, int[] values);

    int playMotorsV2(String appName, int position, int durationMillis, int[] values);

    /**
     * positionType is an int here, while submitPath and submitDot take a PositionType or a String.
     */
    int playMotorsWithRequestId(String appName, int requestId, int positionType, int durationMillis, int[] values);

    int playMotorsWithRequestIdV2(String appName, int requestId, int positionType, int durationMillis, int[] values);

    int playPathWithRequestId(String appName, int requestId, int positionType, int durationMillis, float[] x, float[] y, int[] intensities);

    int playPathWithRequestIdV2(String appName, int requestId, int positionType, int durationMillis, float[] x, float[] y, int[] intensities);

    /**
     * Takes the glove's position, its dot, thumb and index modes, and a duration.
     */
    int playGlove(String appName, int position, int[] dotModes, int[] thumbDotModes, int[] indexDotModes, int durationMillis);

    /**
     * setStatusChangeCallback() to listen device connection or disconnection.
     * @param callback HapticPlayerCallback instance
     */
    void setStatusChangeCallback(HapticPlayerCallback callback);

    /**
     * Register SDK with API key.
     */
    void initialize(String applicationName, String apiKey, String hapticMapping);

    int playPath(String appName, int position, int durationMillis, float[] x, float[] y, int[] intensities);

    int playPathV2(String appName, int position, int durationMillis, float[] x, float[] y, int[] intensities);

    @Deprecated
    boolean isPlaying(String eventId);

    /**
     * Returns a byte array for the given position.
     */
    byte[] getPositionStatus(PositionType position);
}
