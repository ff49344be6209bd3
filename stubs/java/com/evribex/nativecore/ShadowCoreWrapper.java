/*
 * Under Robolectric, each CoreWrapper method marked @Implementation here runs in place of the real
 * one, against state held per shadow instance and timed by the system clock.
 */
package com.evribex.nativecore;

import com.evribex.bhapticsmanger.models.HapticInfo;
import com.evribex.bhapticsmanger.models.HapticMapping;
import com.evribex.bhapticsmanger.models.HapticPattern;
import com.evribex.core.CoreWrapper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stand-in for the native haptic core evribex-native-lib, as a Robolectric shadow of CoreWrapper
 * (named in robolectric.properties). It renders no real haptics: it keeps the events of each
 * application's mapping and its registered projects, the plays by application, event and request
 * id with the time they end, the submitted dot, path and glove frames per position with their
 * durations, and what is paused. checkHaptics drops what has ended; getPositionStatus renders the
 * 20 status bytes a device of the position is sent, from the frames still running.
 */
@Implements(CoreWrapper.class)
public class ShadowCoreWrapper {
    /** An event whose tact file gives no durationMillis lasts this long. */
    public static final long DEFAULT_EVENT_MILLIS = 1000;

    /** Vest status: front and back motor i are the nibbles FRONT[i] and BACK[i] of 40. */
    private static final int[] FRONT = {0, 1, 30, 31, 2, 3, 32, 33, 4, 5, 34, 35, 6, 7, 36, 37, 8, 9, 38, 39};
    private static final int[] BACK = {10, 11, 20, 21, 12, 13, 22, 23, 14, 15, 24, 25, 16, 17, 26, 27, 18, 19, 28, 29};

    /** A play of an event, or a frame of motor values at a position. */
    public static final class Play {
        public final String app;
        public final String key;
        public final int requestId;
        public final String position;
        public final int[] motors;
        /** For a glove frame: the nibbles sent beside each motor. */
        public final int[] high;
        public final int[] low;
        long endMillis;
        long pausedAt = -1;

        Play(String app, String key, int requestId, String position, int[] motors, int[] high, int[] low, long millis) {
            this.app = app;
            this.key = key;
            this.requestId = requestId;
            this.position = position;
            this.motors = motors;
            this.high = high;
            this.low = low;
            this.endMillis = millis <= 0 ? Long.MAX_VALUE : now() + millis;
        }
    }

    private final Map<String, Map<String, Long>> mappings = new HashMap<>();
    private final Map<String, Map<String, String>> projects = new HashMap<>();
    private final List<Play> plays = new ArrayList<>();
    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * This empty body replaces CoreWrapper's own static initializer, so none of that initializer's
     * code runs in tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Nothing to load: the module keeps everything in memory. */
    @Implementation
    protected synchronized void startModule(String path) {
    }

    @Implementation
    protected synchronized void stopModule() {
        plays.clear();
    }

    /**
     * Reads the mapping with the SDK's HapticInfo: each event key with the durationMillis of its
     * first tact file.
     */
    @Implementation
    protected synchronized void initialize(String app, String apiKey, String hapticMapping, boolean useCache) {
        Map<String, Long> events = new HashMap<>();
        // An unreadable mapping gives no events.
        HapticInfo info = HapticInfo.toHapticInfo(hapticMapping);
        if (info != null) {
            for (HapticMapping mapping : info.getMapping()) {
                List<HapticPattern> patterns = mapping.getTactFilePatterns();
                events.put(mapping.getKey(), patterns.isEmpty() ? DEFAULT_EVENT_MILLIS : durationMillis(patterns.get(0)));
            }
        }
        mappings.put(app, events);
    }

    /** A pattern's tact file is kept as {"project": file}. */
    private static long durationMillis(HapticPattern pattern) {
        try {
            return new JSONObject(pattern.getTactFile()).getJSONObject("project").optLong("durationMillis", DEFAULT_EVENT_MILLIS);
        } catch (Exception e) {
            return DEFAULT_EVENT_MILLIS;
        }
    }

    private Long eventMillis(String app, String event) {
        Map<String, Long> events = mappings.get(app);
        if (events != null && events.containsKey(event)) {
            return events.get(event);
        }
        Map<String, String> own = projects.get(app);
        return own != null && own.containsKey(event) ? DEFAULT_EVENT_MILLIS : null;
    }

    /** Starts an event of the app's mapping or registrations; -1 for any other event. */
    private int start(String app, String event, int requestId, float duration, long skipMillis, long repeatGap, int repeats) {
        Long millis = eventMillis(app, event);
        if (millis == null) {
            return -1;
        }
        long one = (long) (millis * (duration <= 0 ? 1 : duration));
        long total = repeats > 0 ? one * repeats + repeatGap * (repeats - 1) : one;
        plays.add(new Play(app, event, requestId, null, null, null, null, repeats < 0 ? 0 : Math.max(1, total - skipMillis)));
        return requestId;
    }

    private static int newRequestId() {
        return ThreadLocalRandom.current().nextInt(1, 1000000);
    }

    @Implementation
    protected synchronized boolean checkHaptics() {
        long now = now();
        plays.removeIf(play -> play.pausedAt < 0 && play.endMillis <= now);
        return !plays.isEmpty();
    }

    private boolean running(Play play) {
        return play.pausedAt < 0 && play.endMillis > now();
    }

    @Implementation
    protected synchronized boolean isPlaying(String app, String event, int requestId) {
        return isPlayingByEventId(app, event);
    }

    @Implementation
    protected synchronized boolean isPlayingByRequestId(String app, int requestId) {
        for (Play play : plays) {
            if (play.app.equals(app) && play.requestId == requestId && running(play)) return true;
        }
        return false;
    }

    @Implementation
    protected synchronized boolean isPlayingByEventId(String app, String event) {
        for (Play play : plays) {
            if (play.app.equals(app) && play.key.equals(event) && running(play)) return true;
        }
        return false;
    }

    @Implementation
    protected synchronized boolean isAnythingPlaying() {
        for (Play play : plays) {
            if (running(play)) return true;
        }
        return false;
    }

    @Implementation
    protected synchronized boolean isRegistered(String app, String event, int requestId) {
        Map<String, String> own = projects.get(app);
        return own != null && own.containsKey(event);
    }

    @Implementation
    protected synchronized void submitRegisteredWithTime(String app, String event, int requestId, int startTime) {
        start(app, event, requestId, 1, startTime, 0, 0);
    }

    @Implementation
    protected synchronized void submitRegisteredWithOption(String app, String key, int requestId, String altKey, int altRequestId, float intensity, float duration, float offsetAngleX, float offsetY) {
        start(app, key, requestId, duration, 0, 0, 0);
    }

    private void stopWhere(String app, String key, Integer requestId) {
        plays.removeIf(play -> (app == null || play.app.equals(app)) && (key == null || play.key.equals(key))
                && (requestId == null || play.requestId == requestId));
    }

    @Implementation
    protected synchronized void turnOff(String app, String event, int requestId) {
        stopWhere(app, event, null);
    }

    @Implementation
    protected synchronized void turnOff(String app, int requestId) {
        stopWhere(app, null, requestId);
    }

    @Implementation
    protected synchronized void turnOffAll() {
        plays.clear();
    }

    @Implementation
    protected synchronized void stopByEventId(String app, String event) {
        stopWhere(app, event, null);
    }

    @Implementation
    protected synchronized void pause(String app, String event) {
        for (Play play : plays) {
            if (play.app.equals(app) && play.key.equals(event) && play.pausedAt < 0) play.pausedAt = now();
        }
    }

    @Implementation
    protected synchronized void resume(String app, String event) {
        for (Play play : plays) {
            if (play.app.equals(app) && play.key.equals(event) && play.pausedAt >= 0) {
                if (play.endMillis != Long.MAX_VALUE) play.endMillis += now() - play.pausedAt;
                play.pausedAt = -1;
            }
        }
    }

    @Implementation
    protected synchronized int play(String app, String event, float intensity, float duration, float offsetAngleX, float offsetY) {
        return start(app, event, newRequestId(), duration, 0, 0, 0);
    }

    @Implementation
    protected synchronized int playWithStartTime(String app, String event, int requestId, int startTime, float intensity, float duration, float offsetAngleX, float offsetY) {
        return start(app, event, requestId, duration, startTime, 0, 0);
    }

    @Implementation
    protected synchronized int playWithRequestId(String app, String event, int requestId, float intensity, float duration, float offsetAngleX, float offsetY) {
        return start(app, event, requestId, duration, 0, 0, 0);
    }

    @Implementation
    protected synchronized int playLoop(String app, String event, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount) {
        return playLoopWithRequestId(app, event, newRequestId(), intensity, duration, offsetAngleX, offsetY, interval, maxCount);
    }

    /** maxCount repetitions interval ms apart; 0 or less plays until stopped. */
    @Implementation
    protected synchronized int playLoopWithRequestId(String app, String event, int requestId, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount) {
        return start(app, event, requestId, duration, 0, interval, maxCount > 0 ? maxCount : -1);
    }

    @Implementation
    protected synchronized void registerProject(String app, String name, int requestId, String projectJson) {
        projects.computeIfAbsent(app, k -> new HashMap<>()).put(name, projectJson);
    }

    @Implementation
    protected synchronized void registerProjectReflected(String app, String name, int requestId, String projectJson) {
        registerProject(app, name, requestId, projectJson);
    }

    @Implementation
    protected synchronized void registerAudio(String app, String name, int requestId, String file) {
        registerProject(app, name, requestId, file);
    }

    /** A frame replaces the running frame of the same app, key and position. */
    private void frame(String app, String key, int requestId, String position, int[] motors, int[] high, int[] low, int millis) {
        plays.removeIf(play -> play.position != null && play.app.equals(app) && play.key.equals(key) && play.position.equals(position));
        plays.add(new Play(app, key, requestId, position, motors, high, low, Math.max(1, millis)));
    }

    @Implementation
    protected synchronized void submitDotArray(String app, String key, int requestId, String position, int[] motors, int durationMillis) {
        frame(app, key, requestId, position, motors.clone(), null, null, durationMillis);
    }

    @Implementation
    protected synchronized void submitDotArrayV2(String app, String key, int requestId, String position, int[] motors, int durationMillis) {
        submitDotArray(app, key, requestId, position, motors, durationMillis);
    }

    /** Each point drives the motor nearest to it on the position's grid. */
    @Implementation
    protected synchronized void submitPathArray(String app, String key, int requestId, String position, float[] x, float[] y, int[] intensity, int durationMillis) {
        int columns = gridColumns(position);
        int rows = gridRows(position);
        int[] motors = new int[20];
        for (int i = 0; i < intensity.length; i++) {
            int column = Math.round(Math.max(0, Math.min(1, x[i])) * (columns - 1));
            int row = Math.round(Math.max(0, Math.min(1, y[i])) * (rows - 1));
            int motor = row * columns + column;
            motors[motor] = Math.max(motors[motor], intensity[i]);
        }
        frame(app, key, requestId, position, motors, null, null, durationMillis);
    }

    @Implementation
    protected synchronized void submitPathArrayV2(String app, String key, int requestId, String position, float[] x, float[] y, int[] intensity, int durationMillis) {
        submitPathArray(app, key, requestId, position, x, y, intensity, durationMillis);
    }

    private static int gridColumns(String position) {
        switch (position) {
            case "Vest": case "VestFront": case "VestBack": return 4;
            case "Head": case "Tactal": case "GloveL": case "GloveR": return 6;
            default: return 3;
        }
    }

    private static int gridRows(String position) {
        switch (position) {
            case "Vest": case "VestFront": case "VestBack": return 5;
            case "ForearmL": case "ForearmR": return 2;
            default: return 1;
        }
    }

    /** Up to six glove motors, each with two 4-bit values from the second and third arrays. */
    @Implementation
    protected synchronized int playGlove(String app, String key, int requestId, String position, int[] motors, int[] high, int[] low, int durationMillis) {
        frame(app, key, requestId, position, motors.clone(), high.clone(), low.clone(), durationMillis);
        return requestId;
    }

    @Implementation
    protected synchronized String[] getEventList(String app) {
        List<String> events = new ArrayList<>();
        if (mappings.containsKey(app)) events.addAll(mappings.get(app).keySet());
        if (projects.containsKey(app)) events.addAll(projects.get(app).keySet());
        return events.toArray(new String[0]);
    }

    /** The strongest value each of the 20 motors of the position is playing, 0 to 100. */
    private int[] motors(String position) {
        int[] motors = new int[20];
        for (Play play : plays) {
            if (play.motors == null || play.high != null || !position.equals(play.position) || !running(play)) {
                continue;
            }
            for (int i = 0; i < Math.min(20, play.motors.length); i++) {
                motors[i] = Math.max(motors[i], Math.max(0, Math.min(100, play.motors[i])));
            }
        }
        return motors;
    }

    /**
     * Vest: front and back motors as 4-bit levels ((v - 1) / 7 + 1) in 40 nibbles, high nibble
     * first. A glove playing a glove frame: motor values in bytes 0 to 5, the two nibbles in bytes
     * 8 to 13, and 0x17 (left) or 0x18 (right) in byte 19. Any other position: one byte a motor.
     */
    @Implementation
    protected synchronized byte[] getPositionStatus(String position) {
        byte[] status = new byte[20];
        if (position.equals("Vest")) {
            int[] front = motors("VestFront");
            int[] back = motors("VestBack");
            for (int i = 0; i < 20; i++) {
                putNibble(status, FRONT[i], level(front[i]));
                putNibble(status, BACK[i], level(back[i]));
            }
            return status;
        }
        for (Play play : plays) {
            if (play.high != null && position.equals(play.position) && running(play)) {
                for (int i = 0; i < Math.min(6, play.motors.length); i++) {
                    status[i] = (byte) Math.max(0, Math.min(100, play.motors[i]));
                    status[8 + i] = (byte) (((i < play.high.length ? play.high[i] : 0) & 0x0F) << 4 | ((i < play.low.length ? play.low[i] : 0) & 0x0F));
                }
                status[19] = (byte) (position.equals("GloveL") ? 0x17 : 0x18);
                return status;
            }
        }
        int[] motors = motors(position);
        for (int i = 0; i < 20; i++) {
            status[i] = (byte) motors[i];
        }
        return status;
    }

    private static int level(int value) {
        return value == 0 ? 0 : (value - 1) / 7 + 1;
    }

    private static void putNibble(byte[] bytes, int nibble, int value) {
        int index = nibble / 2;
        bytes[index] = (byte) (nibble % 2 == 0 ? (bytes[index] & 0x0F) | (value << 4) : (bytes[index] & 0xF0) | value);
    }
}
