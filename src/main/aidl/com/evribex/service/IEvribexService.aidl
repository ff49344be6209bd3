package com.evribex.service;

/** The haptics player app's bound service, as EvribexServiceClient calls it. */
interface IEvribexService {
    void initializeV2(String app, String apiKey, String json);
    void destroy();

    int play(String key, String eventId);
    int playPos(String key, String eventId, int requestId);
    int playPosParam(String key, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY);
    int playWithRequestId(String key, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY);
    int playWithStartTime(String key, String eventId, int requestId, int startTimeMillis, float intensity, float duration, float offsetAngleX, float offsetY);
    int playLoop(String key, String eventId, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount);
    int playLoopWithRequestId(String key, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount);
    int playMotorsWithRequestIdV2(String key, int requestId, int position, int duration, in int[] motorValues);
    int playPathWithRequestIdV2(String key, int requestId, int position, int duration, in float[] x, in float[] y, in int[] intensity);
    int playGlove(String key, int mask, in int[] dotModes, in int[] thumbDotModes, in int[] indexDotModes, int durationMillis);

    boolean stop(String key, int requestId);
    boolean stopAll(String key);
    boolean stopByEventId(String key, String eventId);
    void pause(String key, String eventId);
    void resume(String key, String eventId);

    boolean isPlaying(String apiKey, String identifier);
    boolean isPlayingByEventId(String key, String eventId);
    boolean isPlayingByRequestId(String key, int requestId);
    boolean isAnythingPlaying();
    boolean isRegistered(String apiKey, String eventId);
    List<String> getEventList(String appId);
    byte[] getStatus(String position);

    void registerHapticEvent(String apiKey, String identifier, String json);
    void registerReflectHapticEvent(String apiKey, String identifier, String json);
    void hapticEventRegistered(String apiKey, String identifier, String position, float intensity, float duration, float angle, float offsetY);
    void hapticEventRegisteredByTime(String apiKey, String identifier, int milliseconds);
    void hapticEventDot(String apiKey, String appId, String position, in byte[] dot, int durationMillis);
    void hapticEventPath(String apiKey, String appId, String position, int pointCount, in float[] pathX, in float[] pathY, in int[] dotModes, int durationMillis);
    void hapticStopEvent(String apiKey, String identifier);
    void hapticStopAllEvent();
    void hapticEnable();
    void hapticDisable();

    List<String> getDeviceList();
    void ping(String deviceId);
    void pair(String deviceId);
    void unpair(String deviceId);
    void togglePosition(String deviceId);
    void enableDevice(String deviceId, boolean enable);
    void refreshPairing();
    boolean isScanning();
    void toggleScan();

    List<String> getStreamingHosts();
    void searchHosts();
    void connectStreamingHostV2(String ip);
    void disconnectStreamingHost(String ip);
    void toggleStreamingEnable();
    boolean isStreamingEnable();
}
