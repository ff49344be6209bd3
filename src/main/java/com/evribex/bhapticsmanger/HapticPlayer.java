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
    int play(String eventId, String altKey);
    int play(String key, String altKey, float intensity, float duration, float xO, float yO);
    int play(String key, String altKey, int startMills);

    /**
     * turn off all playing haptic clips.
     */
    void turnOffAll();

    int playWithRequestId(String eventId, String altKey, int requestId, float intensity, float duration, float xO, float yO);
    int playWithStartTime(String eventId, String altKey, int requestId, int startMills, float intensity, float duration, float xO, float yO);
    int playLoop(String eventId, String altKey, float intensity, float duration, float xO, float yO, int offsetAngleX, int loop);
    int playLoopWithRequestId(String eventId, String altKey, int requestId, float intensity, float duration, float xO, float yO, int offsetAngleX, int loop);

    /**
     * Stop playing haptic clip if it's matched arguments.
     * @param eventId Haptic Event ID
     * @param requestId play request id
     * @return successfully stopped
     */
    boolean stop(String eventId, int requestId);
    boolean stopByEventId(String eventId, String altKey);
    boolean stopAll();
    boolean isPlayingByEventId(String eventId, String altKey);
    boolean isPlayingByRequestId(String eventId, int requestId);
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
    void submitRegistered(String key, String altKey, float option1, float option2, float offsetAngleX, float offsetY);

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
     * @param eventId Haptic Event ID
     */
    void pause(String eventId, String altKey);
    void resume(String eventId, String altKey);

    List<String> getEventList(String projectUrl);

    /**
     * Each V2 method has the same parameters as its counterpart, so callers choose by name.
     */
    int playMotors(String eventId, int requestId, int durationMillis, int[] values);

    int playMotorsV2(String eventId, int requestId, int durationMillis, int[] values);

    /**
     * positionType is an int here, while submitPath and submitDot take a PositionType or a String.
     */
    int playMotorsWithRequestId(String eventId, int requestId, int positionType, int durationMillis, int[] values);

    int playMotorsWithRequestIdV2(String eventId, int requestId, int positionType, int durationMillis, int[] values);

    int playPathWithRequestId(String eventId, int requestId, int positionType, int durationMillis, float[] x, float[] y, int[] intensities);

    int playPathWithRequestIdV2(String eventId, int requestId, int positionType, int durationMillis, float[] x, float[] y, int[] intensities);

    /**
     * Takes two glove arrays, a passedTime array and an interval.
     */
    int playGlove(String eventId, int requestId, int[] glove1, int[] glove2, int[] passedTime, int interval);

    /**
     * setStatusChangeCallback() to listen device connection or disconnection.
     * @param callback HapticPlayerCallback instance
     */
    void setStatusChangeCallback(HapticPlayerCallback callback);

    /**
     * Register SDK with API key.
     */
    void initialize(String applicationName, String apiKey, String applicationId);

    int playPath(String eventId, int requestId, int durationMillis, float[] x, float[] y, int[] intensities);

    int playPathV2(String eventId, int requestId, int durationMillis, float[] x, float[] y, int[] intensities);

    @Deprecated
    boolean isPlaying(String eventId);

    /**
     * Returns a byte array for the given position.
     */
    byte[] getPositionStatus(PositionType position);
}
