/*
 * Player handles each IEvribexService call inside the test process from its public maps, set and
 * flags, which tests may preset or read directly.
 */
package com.evribex.player;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.evribex.bhapticsmanger.models.HapticInfo;
import com.evribex.bhapticsmanger.models.HapticMapping;
import com.evribex.service.IEvribexService;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the haptics player app's bound service (com.evribex.player), which commands the
 * devices. It does no haptics: it keeps what it is told (initializations, registered events,
 * plays with their request ids until stopped, paused events, streaming hosts and the streaming
 * switch, a small device list it starts with) and answers every query from that state. Every call
 * is also written to {@link Player#received}.
 */
public class EvribexPlayerService extends Service {

    public static final String ACTION = "com.evribex.player.EvribexHapticService";
    public static final String PACKAGE = "com.evribex.player";

    private final Player player = new Player();

    /**
     * Installs the player app on the Robolectric device: binding its action now reaches a new
     * instance of this service. As on a device, unbinding does not report a disconnect.
     */
    public static Player install(Application application) {
        EvribexPlayerService service = Robolectric.setupService(EvribexPlayerService.class);
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        ShadowApplication shadow = Shadows.shadowOf(application);
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE, EvribexPlayerService.class.getName()), service.onBind(intent));
        return service.player;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return player;
    }

    /**
     * One play, dot or path frame, kept until stopped.
     */
    public static final class Play {
        public final String app;
        public final String event;
        public final String position;
        public final int[] motors;

        Play(String app, String event, String position, int[] motors) {
            this.app = app;
            this.event = event;
            this.position = position;
            this.motors = motors;
        }
    }

    public static class Player extends IEvribexService.Stub {
        public final List<String> received = new CopyOnWriteArrayList<>();
        /** app -> its haptic mapping JSON, as last initialized. */
        public final Map<String, String> initialized = new ConcurrentHashMap<>();
        /** app -> event -> tact project JSON. */
        public final Map<String, Map<String, String>> registered = new ConcurrentHashMap<>();
        /** request id -> play; a registered event played without request id gets a negative one. */
        public final Map<Integer, Play> playing = new ConcurrentHashMap<>();
        public final Set<String> paused = ConcurrentHashMap.newKeySet();
        public final Map<String, SimpleEvribexDevice> devices = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<String, StreamHost> hosts = new ConcurrentHashMap<>();
        public final List<String> pinged = new CopyOnWriteArrayList<>();
        public volatile boolean streamingEnabled;
        public volatile boolean scanning;
        public volatile boolean hapticEnabled = true;
        private int nextAnonymousId = -1;

        public Player() {
            addDevice(new SimpleEvribexDevice("TactSuitX40", "D0:00:00:00:00:01", 0, true, true, true, 80, false));
            addDevice(new SimpleEvribexDevice("Tactosy2_V3", "D0:00:00:00:00:02", 1, true, false, true, 55, false));
        }

        private void addDevice(SimpleEvribexDevice device) {
            devices.put(device.getAddress(), device);
        }

        private void log(String call) {
            received.add(call);
        }

        /** Events the app may play: the keys of its mapping and the events it registered. */
        public List<String> events(String app) {
            List<String> events = new ArrayList<>();
            // An unreadable mapping gives no events.
            HapticInfo info = HapticInfo.toHapticInfo(initialized.get(app));
            if (info != null) {
                for (HapticMapping mapping : info.getMapping()) {
                    events.add(mapping.getKey());
                }
            }
            Map<String, String> own = registered.get(app);
            if (own != null) {
                events.addAll(own.keySet());
            }
            return events;
        }

        private int start(String app, String event, int requestId) {
            if (!hapticEnabled || !events(app).contains(event)) {
                return -1;
            }
            playing.put(requestId, new Play(app, event, null, null));
            return requestId;
        }

        private int frame(String app, int requestId, String position, int[] motors) {
            playing.put(requestId, new Play(app, null, position, motors));
            return requestId;
        }

        private synchronized int anonymousId() {
            return nextAnonymousId--;
        }

        private boolean stopWhere(String app, String event) {
            boolean any = false;
            for (Iterator<Play> it = playing.values().iterator(); it.hasNext(); ) {
                Play play = it.next();
                if ((app == null || app.equals(play.app)) && (event == null || event.equals(play.event))) {
                    it.remove();
                    any = true;
                }
            }
            return any;
        }

        @Override public void initializeV2(String app, String apiKey, String json) {
            log("initializeV2 " + app + " " + apiKey);
            initialized.put(app, json);
        }
        @Override public void destroy() { log("destroy"); stopWhere(null, null); }

        @Override public int play(String key, String eventId) { log("play " + eventId); return start(key, eventId, anonymousId()); }
        @Override public int playPos(String key, String eventId, int requestId) { log("playPos " + eventId + " " + requestId); return start(key, eventId, requestId); }
        @Override public int playPosParam(String key, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY) {
            log("playPosParam " + eventId + " " + requestId); return start(key, eventId, requestId);
        }
        @Override public int playWithRequestId(String key, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY) {
            log("playWithRequestId " + eventId + " " + requestId + " intensity=" + intensity); return start(key, eventId, requestId);
        }
        @Override public int playWithStartTime(String key, String eventId, int requestId, int startTimeMillis, float intensity, float duration, float offsetAngleX, float offsetY) {
            log("playWithStartTime " + eventId + " " + requestId + " start=" + startTimeMillis); return start(key, eventId, requestId);
        }
        @Override public int playLoop(String key, String eventId, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount) {
            log("playLoop " + eventId); return start(key, eventId, anonymousId());
        }
        @Override public int playLoopWithRequestId(String key, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount) {
            log("playLoopWithRequestId " + eventId + " " + requestId + " interval=" + interval + " maxCount=" + maxCount); return start(key, eventId, requestId);
        }
        @Override public int playMotorsWithRequestIdV2(String key, int requestId, int position, int duration, int[] motorValues) {
            String name = SimpleEvribexDevice.positionToString(position);
            log("playMotors " + name + " " + requestId + " " + java.util.Arrays.toString(motorValues));
            return frame(key, requestId, name, motorValues);
        }
        @Override public int playPathWithRequestIdV2(String key, int requestId, int position, int duration, float[] x, float[] y, int[] intensity) {
            String name = SimpleEvribexDevice.positionToString(position);
            log("playPath " + name + " " + requestId + " points=" + x.length);
            return frame(key, requestId, name, null);
        }
        @Override public int playGlove(String key, int mask, int[] dotModes, int[] thumbDotModes, int[] indexDotModes, int durationMillis) {
            log("playGlove " + mask + " " + java.util.Arrays.toString(dotModes));
            return frame(key, anonymousId(), SimpleEvribexDevice.positionToString(mask), dotModes);
        }

        @Override public boolean stop(String key, int requestId) {
            log("stop " + requestId);
            Play play = playing.get(requestId);
            return play != null && play.app.equals(key) && playing.remove(requestId) != null;
        }
        @Override public boolean stopAll(String key) { log("stopAll " + key); return stopWhere(key, null); }
        @Override public boolean stopByEventId(String key, String eventId) { log("stopByEventId " + eventId); return stopWhere(key, eventId); }
        @Override public void pause(String key, String eventId) { log("pause " + eventId); paused.add(key + "/" + eventId); }
        @Override public void resume(String key, String eventId) { log("resume " + eventId); paused.remove(key + "/" + eventId); }

        @Override public boolean isPlaying(String apiKey, String identifier) { return isPlayingByEventId(apiKey, identifier); }
        @Override public boolean isPlayingByEventId(String key, String eventId) {
            for (Play play : playing.values()) {
                if (play.app.equals(key) && eventId.equals(play.event) && !paused.contains(key + "/" + eventId)) {
                    return true;
                }
            }
            return false;
        }
        @Override public boolean isPlayingByRequestId(String key, int requestId) {
            Play play = playing.get(requestId);
            return play != null && play.app.equals(key);
        }
        @Override public boolean isAnythingPlaying() { return !playing.isEmpty(); }
        @Override public boolean isRegistered(String apiKey, String eventId) {
            Map<String, String> own = registered.get(apiKey);
            return own != null && own.containsKey(eventId);
        }
        @Override public List<String> getEventList(String appId) { return events(appId); }

        /** The strongest value each motor of the position is playing, 20 motors. */
        @Override public byte[] getStatus(String position) {
            byte[] status = new byte[20];
            for (Play play : playing.values()) {
                if (play.motors == null || !position.equals(play.position)) {
                    continue;
                }
                for (int i = 0; i < Math.min(20, play.motors.length); i++) {
                    status[i] = (byte) Math.max(status[i], Math.min(100, play.motors[i]));
                }
            }
            return status;
        }

        @Override public void registerHapticEvent(String apiKey, String identifier, String json) {
            log("registerHapticEvent " + identifier);
            registered.computeIfAbsent(apiKey, k -> new ConcurrentHashMap<>()).put(identifier, json);
        }
        @Override public void registerReflectHapticEvent(String apiKey, String identifier, String json) {
            log("registerReflectHapticEvent " + identifier);
            registered.computeIfAbsent(apiKey, k -> new ConcurrentHashMap<>()).put(identifier, json);
        }
        @Override public void hapticEventRegistered(String apiKey, String identifier, String position, float intensity, float duration, float angle, float offsetY) {
            log("hapticEventRegistered " + identifier);
            start(apiKey, identifier, anonymousId());
        }
        @Override public void hapticEventRegisteredByTime(String apiKey, String identifier, int milliseconds) {
            log("hapticEventRegisteredByTime " + identifier + " " + milliseconds);
            start(apiKey, identifier, anonymousId());
        }
        @Override public void hapticEventDot(String apiKey, String appId, String position, byte[] dot, int durationMillis) {
            log("hapticEventDot " + appId + " " + position);
            int[] motors = new int[dot.length];
            for (int i = 0; i < dot.length; i++) {
                motors[i] = dot[i];
            }
            frame(apiKey, anonymousId(), position, motors);
        }
        @Override public void hapticEventPath(String apiKey, String appId, String position, int pointCount, float[] pathX, float[] pathY, int[] dotModes, int durationMillis) {
            log("hapticEventPath " + appId + " " + position + " points=" + pathX.length);
            frame(apiKey, anonymousId(), position, null);
        }
        @Override public void hapticStopEvent(String apiKey, String identifier) { log("hapticStopEvent " + identifier); stopWhere(apiKey, identifier); }
        @Override public void hapticStopAllEvent() { log("hapticStopAllEvent"); stopWhere(null, null); }
        @Override public void hapticEnable() { log("hapticEnable"); hapticEnabled = true; }
        @Override public void hapticDisable() { log("hapticDisable"); hapticEnabled = false; }

        @Override public List<String> getDeviceList() {
            List<String> list = new ArrayList<>();
            synchronized (devices) {
                for (SimpleEvribexDevice device : devices.values()) {
                    list.add(SimpleEvribexDevice.toJsonString(device));
                }
            }
            return list;
        }
        @Override public void ping(String deviceId) { log("ping " + deviceId); if (devices.containsKey(deviceId)) pinged.add(deviceId); }
        @Override public void pair(String deviceId) { log("pair " + deviceId); SimpleEvribexDevice d = devices.get(deviceId); if (d != null) d.setPaired(true); }
        @Override public void unpair(String deviceId) { log("unpair " + deviceId); SimpleEvribexDevice d = devices.get(deviceId); if (d != null) d.setPaired(false); }

        /** Left and right swap for sleeves, hands and feet; other positions stay. */
        @Override public void togglePosition(String deviceId) {
            log("togglePosition " + deviceId);
            SimpleEvribexDevice device = devices.get(deviceId);
            if (device == null) {
                return;
            }
            int p = device.getPosition();
            if (p >= 1 && p <= 9 && p != 3) {
                device.setPosition(p % 2 == 1 ? p + 1 : p - 1);
            }
        }
        @Override public void enableDevice(String deviceId, boolean enable) { log("enableDevice " + deviceId + " " + enable); SimpleEvribexDevice d = devices.get(deviceId); if (d != null) d.setEnable(enable); }
        @Override public void refreshPairing() { log("refreshPairing"); }
        @Override public boolean isScanning() { return scanning; }
        @Override public void toggleScan() { log("toggleScan"); scanning = !scanning; }

        @Override public List<String> getStreamingHosts() {
            List<String> list = new ArrayList<>();
            for (StreamHost host : hosts.values()) {
                list.add(StreamHost.toJsonString(host));
            }
            return list;
        }
        @Override public void searchHosts() { log("searchHosts"); }
        @Override public void connectStreamingHostV2(String ip) {
            log("connectStreamingHostV2 " + ip);
            StreamHost host = hosts.computeIfAbsent(ip, StreamHost::new);
            host.setConnected(true);
            host.setEnabled(streamingEnabled);
        }
        @Override public void disconnectStreamingHost(String ip) {
            log("disconnectStreamingHost " + ip);
            StreamHost host = hosts.get(ip);
            if (host != null) host.setConnected(false);
        }
        @Override public void toggleStreamingEnable() {
            log("toggleStreamingEnable");
            streamingEnabled = !streamingEnabled;
            for (StreamHost host : hosts.values()) host.setEnabled(streamingEnabled);
        }
        @Override public boolean isStreamingEnable() { return streamingEnabled; }
    }
}
