/*
 * Fronts a haptic playback API that sends each call either to a bound service client or, once that
 * client reports the service is not installed, to an in-process player, device manager and
 * streamer. Play, pause, resume and stop calls become HapticRequest objects on a blocking queue
 * and return at once. A fixed-rate timer drains the queue in handleRequests and hands each request
 * to a matching Internal method, which checks readiness again and picks the backend by legacyMode.
 * Queries, device control, registration and streaming calls skip the queue and go straight to the
 * backend. Bind-state callbacks drive re-initialization and reconnection, and playback needs
 * initialize to have run with credentials.
 */
package com.evribex.bhapticsmanger;

import android.app.Activity;
import android.util.Log;

import com.evribex.bhapticsmanger.haptictimer.HapticTimer;
import com.evribex.bhapticsmanger.haptictimer.HapticTimerAtFixedRate;
import com.evribex.bhapticsmanger.models.HapticRequest;
import com.evribex.bhapticsmanger.models.RequestType;
import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.bhapticsmanger.utils.RandomUtils;
import com.evribex.commons.PermissionUtils;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.EvribexServiceClient;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One instance per Activity, with its mode, queue and bind state shared between the caller's
 * thread, the timer callback and the bind callback. Once legacyMode turns true, nothing in this
 * class sets it back.
 */
public class SdkRequestHandler {

    public static final String TAG = LogUtils.makeLogTag(SdkRequestHandler.class);

    /**
     * Zero-filled 20-byte array that getPositionStatus returns when not ready or on failure; every
     * such caller gets this same instance.
     */
    private static byte[] EmptyByte = new byte[20];

    private Activity context;
    private EvribexServiceClient evribexServiceClient;
    /**
     * Together with apiKey and defaultSetting, holds the credentials so that rebinds and
     * refreshPairing can call initialize again with the same values; the constructor first fills
     * appId from AppUtils, and initialize then overwrites it.
     */
    private String appId = "";
    private String apiKey = "";
    private String defaultSetting = "";
    /**
     * When true, every initialize call asks for Bluetooth permission before anything else,
     * including the re-initializations made by the bind callback and refreshPairing.
     */
    private Boolean requestPermission = Boolean.TRUE;

    /**
     * Set only at the end of a successful initialize and cleared when the service disconnects
     * after a bind; refreshPairing reads it to decide whether to retry initialization.
     */
    private Boolean initialized = Boolean.FALSE;

    private HapticPlayer player;                /* Device API */
    private EvribexManager evribexManager;    /* Device Manager */
    private HapticStreamer hapticStreamer;

    /**
     * Built with no capacity argument, so its limit is Integer.MAX_VALUE and offer returns at
     * once. Callers' threads add to it, and handleRequests is the only place that removes from it,
     * so requests are dispatched in the order they were submitted.
     */
    private LinkedBlockingQueue<HapticRequest> requests = new LinkedBlockingQueue<HapticRequest>();
    /**
     * Its callback runs handleRequests; each enqueueing method calls start() right after offer,
     * and handleRequests stops it once the queue is empty.
     */
    private HapticTimer timer;

    /**
     * Counts successful binds (STATE_READY). A value of 1 means the first bind, and anything
     * higher means a rebind.
     */
    private int serviceBindCount = 0;

    /**
     * Service-mode record of project to tact project from registerReflected, kept so that
     * registerServiceFailureHaptic can send it again after a rebind; registering the same project
     * again replaces the earlier entry.
     */
    private Map<String, String> reflectedRegistered = new HashMap<>();
    /**
     * Same record for plain register calls, also replayed by registerServiceFailureHaptic after a
     * rebind.
     */
    private Map<String, String> registered = new HashMap<>();

    /**
     * False until the bind callback reports STATE_NOT_INSTALLED; every method that has two paths
     * branches on it.
     */
    private boolean legacyMode = false;

    /**
     * Positions whose status is read and streamed, in this order, each time the legacy manager
     * reports onChangeResponse.
     */
    private PositionType[] TYPES = new PositionType[]{
            PositionType.GloveL, PositionType.GloveR, PositionType.Head, PositionType.VestFront,
            PositionType.VestBack, PositionType.ForearmL, PositionType.ForearmR
    };

    /**
     * Stores the credentials before any check, so even a failed attempt leaves them for a later
     * retry by refreshPairing or by a rebind. When the user check fails it logs and returns
     * without setting initialized; in legacy mode that check means a paired device, in service
     * mode it is the service's answer. Example: called in legacy mode before any device is paired,
     * it returns early, and a later refreshPairing after pairing calls it again with the saved
     * values.
     */
    public void initialize(String appId, String apiKey, String defaultSetting) {

        this.appId = appId;
        this.apiKey = apiKey;
        this.defaultSetting = defaultSetting;


        if(requestPermission) {
            PermissionUtils.requestBluetoothPermission(context);
        }


        if(!isEvribexUser()) {
            Log.e(TAG, "initialize failed: not a evriBex User");
            return;
        }

        // Only the backend of the current mode is initialized, chosen by legacyMode at call time.
        if (legacyMode) {
            player.initialize(appId, apiKey, defaultSetting);
        } else {
            evribexServiceClient.initialize(appId, apiKey, defaultSetting);
        }

        this.initialized = Boolean.TRUE;
    }

    /**
     * Shorthand for intensity 1, duration 1 and zero offsets with no start offset, so it ends in
     * playWithRequestId with a fresh random id.
     */
    public int play(String application, String event) {
        return play(application, event, 1f, 1, 0, 0);
    }

    /**
     * Queues a PlayGlove request with a duration of 0 and returns its new id, or -1 when not ready
     * at queue time. A request that passes here can still be dropped at dispatch, because
     * playGloveInternal checks readiness again.
     */
    public int playGlove(String application, int glove, int[] dotModes, int[] thumbDotModes,
                         int[] indexDotModes) {
        Log.v(TAG, "sdkrequest handler playGlove");
        if (isEvribexNotReady()) {
            return -1;
        }
        int requestId = RandomUtils.getRandom();
        requests.offer(new HapticRequest(application, requestId, glove, dotModes,
                thumbDotModes, indexDotModes, 0));
        timer.start();
        return requestId;
    }

    /**
     * Delegates with intensity and duration 1 and zero offsets; an offset of 0 falls through to a
     * plain play.
     */
    public int play(String application, String event, int startTimeOffset) {
        return play(application, event, startTimeOffset, 1f, 1, 0, 0);
    }

    /**
     * Same as the full overload with startTimeOffset 0, so it always takes the playWithRequestId
     * path.
     */
    public int play(String application, String event, float intensity, float duration, float offsetAngleX, float offsetY) {
        return play(application, event, 0, intensity, duration, offsetAngleX, offsetY);
    }

    /**
     * A non-zero startTimeOffset (ms) plays from that point of the event.
     */
    public int play(String application, String event, int startTimeOffset, float intensity, float duration, float offsetAngleX, float offsetY) {
        // The id is made before the branch, so both paths return the id the caller can later pass
        // to stop or isPlayingByRequestId; either path returns -1 instead when not ready.
        int requestId = RandomUtils.getRandom();
        // Example: startTimeOffset 500 queues a PlayStart request that begins 500 into the event,
        // while 0 queues a plain Play request.
        if (startTimeOffset != 0) {
            return playWithStartTime(application, event, requestId, startTimeOffset, intensity, duration, offsetAngleX, offsetY);
        }
        return playWithRequestId(application, event, requestId, intensity, duration, offsetAngleX, offsetY);
    }

    /**
     * Same as the five-argument glove overload except that durationMillis goes into the request
     * instead of 0.
     */
    public int playGlove(String application, int glove, int[] dotModes, int[] thumbDotModes,
                         int[] indexDotModes, int durationMillis) {
        Log.v(TAG, "sdkrequest handler playGlove");
        if (isEvribexNotReady()) {
            return -1;
        }
        int requestId = RandomUtils.getRandom();
        requests.offer(new HapticRequest(application, requestId, glove, dotModes,
                thumbDotModes, indexDotModes, durationMillis));
        timer.start();
        return requestId;
    }

    public void initialize(String appId, String apiKey, String defaultSettingId,
                           Boolean requestPermission) {
        // Stored before delegating so that the permission step inside initialize sees it, and it
        // stays for the later re-initializations.
        this.requestPermission = requestPermission;
        initialize(appId, apiKey, defaultSettingId);
    }

    /**
     * Wires the queue timer and creates the service client with a bind callback. The mode is
     * decided later by that callback, so until it reports STATE_NOT_INSTALLED every method takes
     * the service path.
     */
    public SdkRequestHandler(Activity context) {
        Log.i(TAG, "SdkRequestHandler: ");

        // Preset from the app so that the service-mode calls that pass this.appId (isPlaying,
        // isRegistered, register and the submit methods) have a value even before initialize runs.
        this.appId = AppUtils.getAppId(context);
        this.context = context;
        // Only created and given its callback here; it is started by the enqueueing methods, not
        // by the constructor.
        this.timer = new HapticTimerAtFixedRate(5);
        this.timer.setCallback(new HapticTimer.Callback() {
            @Override
            public void onCheck() {
                handleRequests();
            }
        });

        // This callback can run many times over the instance's life, once per reported bind state,
        // and it changes serviceBindCount, initialized and legacyMode.
        evribexServiceClient = new EvribexServiceClient(context, new EvribexServiceClient.Callback() {
            @Override
            public void onBindChange(int bindState, String message) {
                Log.i(TAG, "SdkRequestHandler onBindChange: " + bindState + ", " + message);

                // READY counts binds (re-initializing on rebinds), NOT_INSTALLED switches to
                // legacy mode, NOT_CONNECTED rebinds once a previous bind has happened
                if (bindState == EvribexServiceClient.STATE_READY) {
                    serviceBindCount++;

                    // The first READY does nothing more than count; from the second on, the stored
                    // credentials are sent again. Example: bind (count 1), disconnect, rebind
                    // (count 2) calls initialize with the saved appId, apiKey and defaultSetting.
                    if (serviceBindCount > 1) {
                        initialize(appId, apiKey, defaultSetting);
                    }

                } else if (bindState == EvribexServiceClient.STATE_NOT_INSTALLED) {

                    // Builds the in-process backends; from here on every dual-path method uses
                    // them.
                    initializeLegacyMode(context);
                    legacyMode = true;
                } else if (bindState == EvribexServiceClient.STATE_NOT_CONNECTED) {
                    // A disconnect before any successful bind causes no rebind. After one,
                    // initialized is cleared so that refreshPairing may retry, and the next READY
                    // re-initializes because the count is then above 1.
                    if (serviceBindCount > 0) {
                        Log.i(TAG, "onBindChange: try reconnect");
                        initialized = Boolean.FALSE;
                        evribexServiceClient.bindService();
                    }
                }
            }
        });

        Log.d(TAG, "SdkRequestHandler: isEvribexUser " + isEvribexUser());
    }

    /**
     * Runs on the timer callback and drains every request queued so far, in order, dispatching
     * each by type. The values the Internal methods return are dropped, because callers already
     * got their ids at queue time.
     */
    private void handleRequests() {
        if (requests.size() > 0) {

            try {
                // take() is reached only after size() reported an element, and no other code in
                // this class removes from the queue.
                while (requests.size() > 0) {
                    HapticRequest item = requests.take();

                    if (item != null) {
                        RequestType type = item.getType();

                        // Each listed type maps to one Internal method; a request of any other
                        // type is taken off the queue and dropped without a log.
                        if (type == RequestType.Play) {
                            playWithRequestIdInternal(item.getApplication(), item.getEventId(), item.getRequestId(),
                                    item.getIntensity(), item.getDuration(), item.getAngleX(), item.getOffsetY());
                        } else if (type == RequestType.PlayDot) {
                            playMotorsInternal(item.getApplication(), item.getRequestId(), item.getPosition(),
                                    item.getDurationMillis(), item.getToSend());
                        } else if (type == RequestType.PlayPath) {
                            playPathInternal(item.getApplication(), item.getRequestId(), item.getPosition(),
                                    item.getDurationMillis(), item.getX(), item.getY(), item.getToSend());
                        } else if (type == RequestType.PlayGlove) {
                            playGloveInternal(item.getApplication(), item.getEventId(), item.getRequestId(),
                                    item.getPosition(), item.getMotorValues(), item.getPlayTimeValues(),
                                    item.getShapeValues(), item.getRepeatCount());
                        } else if (type == RequestType.PlayLoop) {
                            playLoopInternal(item.getApplication(), item.getEventId(), item.getRequestId(),
                                    item.getIntensity(), item.getDuration(), item.getAngleX(), item.getOffsetY(),
                                    item.getInterval(), item.getMaxCount());
                        } else if (type == RequestType.StopAll) {
                            stopAllInternal(item.getApplication());
                        } else if (type == RequestType.StopByEvent) {
                            stopByEventIdInternal(item.getApplication(), item.getEventId());
                        } else if (type == RequestType.StopByRequestId) {
                            stopByRequestIdInternal(item.getApplication(), item.getRequestId());
                        } else if (type == RequestType.Pause) {
                            pauseInternal(item.getApplication(), item.getEventId());
                        } else if (type == RequestType.Resume) {
                            resumeInternal(item.getApplication(), item.getEventId());
                        } else if (type == RequestType.PlayStart) {
                            playWithStartTimeInternal(item.getApplication(), item.getEventId(), item.getRequestId(),
                                    item.getStartTime(), item.getIntensity(), item.getDuration(), item.getAngleX(),
                                    item.getOffsetY());
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception ends this tick's drain. The request being handled has already left
                // the queue and is lost, while the requests behind it stay queued.
                Log.e(TAG, "run: " + e.getMessage());
            }
        }

        // The timer is stopped only when the queue is empty. If anything is still queued, for
        // example after an exception above, the timer keeps firing and the next tick picks it up.
        // A request offered just before stop() found the timer running, so it is started again.
        try {
            if (requests.size() == 0) {
                timer.stop();
                if (requests.size() > 0) {
                    timer.start();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "handleRequests: ", e);
        }

    }

    /**
     * Switches to the in-process module when the service reports STATE_NOT_INSTALLED. From then
     * on, every method uses player, evribexManager and hapticStreamer instead of
     * evribexServiceClient.
     * Those three fields are only assigned here, so they stay null in service mode.
     */
    private void initializeLegacyMode(Activity context) {
        Log.w(TAG, "SdkRequestHandler: working as legacy mode.");
        legacyMode = true;

        // Runs before the three getters below read from EvribexModule.
        EvribexModule.initialize(context);

        evribexManager = EvribexModule.getEvribexManager();
        player = EvribexModule.getHapticPlayer();
        hapticStreamer = EvribexModule.getHapticStreamer();

        // Candidate hosts are refreshed at startup only when the streamer is set to start on its
        // own.
        if (hapticStreamer.getAutoStart()) {
            hapticStreamer.refreshCandidateIps();
        }

        // Of the four callbacks, only onChangeResponse acts; connect and disconnect are only
        // logged and device-list updates are ignored.
        evribexManager.addEvribexManageCallback(new EvribexManagerCallback() {
            @Override
            public void onConnect(String name) {
                Log.v(TAG, "[stand-alone-mode] onConnect: " + name);
            }

            @Override
            public void onDisconnect(String name) {
                Log.v(TAG, "[stand-alone-mode] onDisconnect: " + name);
            }

            @Override
            public void onDeviceUpdate(List<EvribexDevice> list) {

            }

            @Override
            public void onChangeResponse() {
                // When streaming is possible, the status bytes of each position in TYPES are read
                // from the player and streamed, one stream call per position, so seven calls per
                // change.
                if (hapticStreamer.canStream()) {
                    for (PositionType position : TYPES) {
                        byte[] datas = EvribexModule.getHapticPlayer().getPositionStatus(position);
                        hapticStreamer.stream(position, datas);
                    }
                }
            }
        });
    }

    /**
     * Readiness differs by mode. Legacy mode needs a connected device, while service mode only
     * needs the service to report a evriBex user. Enqueueing methods check this once when
     * queuing, and the Internal methods check it again at dispatch, because the state can change
     * in between.
     */
    private Boolean isEvribexNotReady() {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return Boolean.TRUE;
            }
        } else {
            if (!isEvribexUser()) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Like the other Internal methods, it runs on the timer callback, re-checks readiness because
     * the state may have changed since queuing, and logs and swallows any exception, so a failed
     * backend call leaves nothing but a log line.
     */
    private void pauseInternal(String application, String eventId) {
        try {
            if (isEvribexNotReady()) {
                return;
            }

            if (legacyMode) {
                player.pause(application, eventId);
            } else {
                evribexServiceClient.pause(application, eventId);
            }
        } catch (Exception e) {
            Log.i(TAG, "pauseInternal: " + e.getMessage());
        }
    }

    /**
     * Returns -1 when not ready or on failure; handleRequests ignores the result.
     */
    private int playGloveInternal(String application, String eventId, int requestId, int glove,
                                  int[] dotModes, int[] thumbDotModes, int[] indexDotModes, int durationMillis) {
        try {
            if (isEvribexNotReady()) {
                return -1;
            }
            Log.v(TAG, "sdkrequest handler playGloveInternal");
            if (legacyMode) {
                return player.playGlove(application, glove, dotModes, thumbDotModes,
                        indexDotModes, durationMillis);
            } else {
                return evribexServiceClient.playGlove(application, glove, dotModes, thumbDotModes,
                        indexDotModes, durationMillis);
            }
        } catch (Exception e) {
            Log.i(TAG, "playGloveInternal: " + e.getMessage());
        }

        return -1;
    }

    /**
     * interval and maxCount pass through unchanged, and both backends receive the caller's
     * requestId, so a later stop by that id names this loop.
     */
    private int playLoopInternal(String application, String eventId, int requestId, float intensity,
                                 float duration, float angleX, float offsetY,
                                 int interval, int maxCount) {

        try {
            if (isEvribexNotReady()) {
                return -1;
            }

            if (legacyMode) {
                return player.playLoopWithRequestId(application, eventId, requestId, intensity,
                        duration, angleX, offsetY, interval, maxCount);
            } else {
                return evribexServiceClient.playLoopWithRequestId(application, eventId, requestId, intensity,
                        duration, angleX, offsetY, interval, maxCount);
            }
        } catch (Exception e) {
            Log.i(TAG, "playLoopInternal: " + e.getMessage());
        }

        return -1;
    }

    private int playMotorsInternal(String application, int requestId, int position, int durationMillis,
                                   int[] motorValues) {
        try {

            if (isEvribexNotReady()) {
                return -1;
            }

            if (legacyMode) {
                // Legacy mode uses the V2 motor call with the request id, and service mode uses
                // playMotors with the same id.
                return player.playMotorsWithRequestIdV2(application, requestId, position, durationMillis,
                        motorValues);
            } else {
                return evribexServiceClient.playMotors(application, requestId, position, durationMillis,
                        motorValues);
            }
        } catch (Exception e) {
            Log.i(TAG, "playMotorsInternal: " + e.getMessage());
        }

        return -1;
    }

    private int playPathInternal(String application, int requestId,
                                 int positionType, int durationMillis, float[] x, float[] y,
                                 int[] motorValues) {

        try {
            if (isEvribexNotReady()) {
                return -1;
            }

            if (legacyMode) {
                // Legacy mode uses the V2 path call; both backends get the same id, position,
                // duration, coordinates and motor values.
                return player.playPathWithRequestIdV2(application, requestId, positionType, durationMillis, x, y, motorValues);
            } else {
                return evribexServiceClient.playPath(application, requestId, positionType, durationMillis, x, y, motorValues);
            }
        } catch (Exception e) {
            Log.i(TAG, "playPathInternal: " + e.getMessage());
        }

        return -1;
    }

    /**
     * The id chosen at queue time is the one that reaches the backend. Since the queue is in
     * order, a stop for that id queued after this play is dispatched after it.
     */
    private int playWithRequestIdInternal(String application, String event, int requestId,
                                          float intensity, float duration, float angleX, float offsetY) {

        try {
            if (isEvribexNotReady()) {
                return -1;
            }

            if (legacyMode) {
                return player.playWithRequestId(application, event, requestId,
                        intensity, duration, angleX, offsetY);
            } else {
                return evribexServiceClient.playWithRequestId(application, event, requestId,
                        intensity, duration, angleX, offsetY);
            }

        } catch (Exception e) {
            Log.i(TAG, "playWithRequestIdInternal: " + e.getMessage());
        }

        return -1;
    }

    /**
     * startMillis is passed unchanged to both backends.
     */
    private int playWithStartTimeInternal(String application, String event, int requestId,
                                          int startMillis, float intensity, float duration,
                                          float angleX, float offsetY) {
        try {
            if (isEvribexNotReady()) {
                return -1;
            }

            if (legacyMode) {
                return player.playWithStartTime(application, event, requestId,
                        startMillis, intensity, duration, angleX, offsetY);
            } else {
                return evribexServiceClient.playWithStartTime(application, event, requestId,
                        startMillis, intensity, duration, angleX, offsetY);
            }

        } catch (Exception e) {
            Log.i(TAG, "playWithRequestIdInternal: " + e.getMessage());
        }

        return -1;
    }

    /**
     * Before a service-mode submit, restores a registration that may have been lost across a
     * rebind. It acts only when serviceBindCount is above 1, and only when the service reports the
     * project as not registered. Example: register("hit", p) on the first bind, the service
     * reconnects (count 2), and submitRegistered("hit", ...) finds it unregistered and calls
     * register("hit", p) again, which also rewrites the same map entry.
     */
    private void registerServiceFailureHaptic(String event) {
        if (serviceBindCount > 1) {
            if (registered.containsKey(event) && !isRegistered(event)) {
                register(event, registered.get(event));
            }

            // isRegistered is asked again here, after the plain registration above may already
            // have changed its answer.
            if (reflectedRegistered.containsKey(event) && !isRegistered(event)) {
                registerReflected(event, reflectedRegistered.get(event));
            }
        }
    }

    private void resumeInternal(String application, String eventId) {
        try {
            if (isEvribexNotReady()) {
                return;
            }

            if (legacyMode) {
                player.resume(application, eventId);
            } else {
                evribexServiceClient.resume(application, eventId);
            }

        } catch (Exception e) {
            Log.i(TAG, "resumeInternal: " + e.getMessage());
        }
    }

    /**
     * feedback is the event id; legacy and service both stop by application and event id.
     */
    private boolean stopByEventIdInternal(String application, String feedback) {
        try {
            if (isEvribexNotReady()) {
                return false;
            }

            if (legacyMode) {
                return player.stopByEventId(application, feedback);
            } else {
                return evribexServiceClient.stopByEventId(application, feedback);
            }
        } catch (Exception e) {
            Log.i(TAG, "stopByEventIdInternal: " + e.getMessage());
        }

        return false;
    }

    /**
     * Stops by the id returned from the play calls; legacy mode uses player.stop, and the service
     * also gets the application.
     */
    private boolean stopByRequestIdInternal(String application, int requestId) {
        try {
            if (isEvribexNotReady()) {
                return false;
            }

            if (legacyMode) {
                return player.stop(application, requestId);
            } else {
                return evribexServiceClient.stop(application, requestId);
            }
        } catch (Exception e) {
            Log.i(TAG, "stopByRequestIdInternal: " + e.getMessage());
        }

        return false;
    }

    /**
     * Goes straight to the backend with no queue and no readiness check; in legacy mode the
     * in-process streamer connects, otherwise the service is asked to.
     */
    public void connectStreamHost(String host) {

        try {
            if (legacyMode) {
                hapticStreamer.connect(host);
            } else {
                evribexServiceClient.connectStreamingHost(host);
            }
        } catch (Exception e) {
            Log.d(TAG, "connectStreamHost: " + e.getMessage());
        }
    }

    /**
     * Counterpart of connectStreamHost, with the same routing and error handling.
     */
    public void disconnectSteamHost(String host) {
        try {
            if (legacyMode) {
                hapticStreamer.disconnect(host);
            } else {
                evribexServiceClient.disconnectStreamingHost(host);
            }
        } catch (Exception e) {
            Log.d(TAG, "disconnectSteamHost: " + e.getMessage());
        }
    }

    /**
     * Acts at once on the caller's thread with no readiness check; failures are logged at debug
     * level only.
     */
    public void enableDevice(String address, boolean enable) {
        try {

            Log.i(TAG, "enableDevice: " + address + ", " + enable);

            if (legacyMode) {
                evribexManager.enable(address, enable);
            } else {
                evribexServiceClient.enableDevice(address, enable);
            }
        } catch (Exception e) {
            Log.d(TAG, "enableDevice: " + e.getMessage());
        }
    }

    /**
     * Legacy devices are converted to SimpleEvribexDevice. Connected means the status is exactly
     * ConnectionStatus.Connected, and the position is mapped through its name. Any failure returns
     * an empty, immutable list.
     */
    public List<SimpleEvribexDevice> getDeviceList() {

        try {
            if (legacyMode) {
                List<SimpleEvribexDevice> result = new ArrayList<>();
                for (EvribexDevice dev : evribexManager.getDeviceList()) {
                    // The legacy position is handed to stringToPosition as its toString text, and
                    // connected is true only for ConnectionStatus.Connected.
                    SimpleEvribexDevice device = new SimpleEvribexDevice(dev.getDeviceName(), dev.getAddress(),
                            SimpleEvribexDevice.stringToPosition(dev.getPosition().toString()), dev.isPaired(),
                            dev.getConnectionStatus() == ConnectionStatus.Connected, dev.isEnable(), dev.getBattery(),
                            dev.isAudioJackIn());
                    result.add(device);
                }
                return result;
            } else {
                return evribexServiceClient.getDeviceList();
            }
        } catch (Exception e) {
            Log.v(TAG, "getDeviceList: " + e.getMessage());
        }

        return Collections.emptyList();
    }


    /**
     * Returns an immutable empty list on any failure.
     */
    public List<String> getEventList(String application) {
        try {
            if (legacyMode) {
                return player.getEventList(application);
            } else {
                return evribexServiceClient.getEventList(application);
            }
        } catch (Exception e) {
            Log.i(TAG, "getEventList: " + e.getMessage());
        }

        return Collections.emptyList();
    }

    /**
     * In legacy mode the string must match a PositionType constant name, because valueOf throws
     * otherwise and the shared zero array comes back; service mode passes the string through as
     * is.
     */
    public byte[] getPositionStatus(String position) {
        try {

            if (isEvribexNotReady()) {
                return EmptyByte;
            }

            if (legacyMode) {
                return player.getPositionStatus(PositionType.valueOf(position));
            } else {
                return evribexServiceClient.getStatus(position);
            }
        } catch (Exception e) {
            Log.i(TAG, "getPositionStatus: " + e.getMessage());
        }

        return EmptyByte;
    }

    public List<StreamHost> getStreamingHosts() {

        try {
            if (legacyMode) {
                // Copied into a new list before returning.
                return new ArrayList<>(hapticStreamer.getHosts());
            } else {
                return evribexServiceClient.getStreamingHosts();
            }
        } catch (Exception e) {
            Log.i(TAG, "getStreamingHosts: " + e.getMessage());
        }

        return Collections.emptyList();
    }

    /**
     * Runs on the caller's thread, not through the queue, so a play still waiting in the queue is
     * not yet counted. false stands for not ready, not playing and failure alike.
     */
    public boolean isAnythingPlaying() {
        try {
            if (isEvribexNotReady()) {
                return false;
            }

            if (legacyMode) {
                return player.isAnythingPlaying();
            } else {
                return evribexServiceClient.isAnythingPlaying();
            }
        } catch (Exception e) {
            Log.i(TAG, "isAnythingPlaying: " + e.getMessage());
        }

        return false;
    }

    /**
     * Legacy mode counts a paired device as a user, while isEvribexNotReady's legacy check needs a
     * connected one. The null check covers calls after quit has cleared the client.
     */
    public boolean isEvribexUser() {
        try {
            Log.d(TAG, "SdkRequestHandler isEvribexUser() "
                    + " legacyMode: " + legacyMode);
            if (legacyMode) {
                return evribexManager.isAnyDevicePaired();
            }

            if(evribexServiceClient == null) {
                return false;
            }

            return evribexServiceClient.isEvribexUser();
        } catch (Exception e) {
            Log.d(TAG, "isEvribexUser: " + e.getMessage());
        }

        return false;
    }

    public boolean isLegacyMode() {
        return legacyMode;
    }

    /**
     * In service mode it passes this.appId instead of a caller-supplied application, so the lookup
     * uses the id from AppUtils or initialize.
     */
    @Deprecated
    public boolean isPlaying(String project) {
        try {
            if (legacyMode) {
                if (!evribexManager.isAnyDeviceConnected()) {
                    return false;
                }

                return player.isPlaying(project);
            } else {

                return evribexServiceClient.isPlaying(this.appId, project);
            }
        } catch (Exception e) {
            Log.i(TAG, "isPlaying: " + e.getMessage());
        }

        return false;
    }

    /**
     * Runs at once on the caller's thread; false when not ready or on failure.
     */
    public boolean isPlayingByEventId(String application, String eventId) {
        try {
            if (isEvribexNotReady()) {
                return false;
            }

            if (legacyMode) {
                return player.isPlayingByEventId(application, eventId);
            } else {
                return evribexServiceClient.isPlayingByEventId(application, eventId);
            }
        } catch (Exception e) {
            Log.d(TAG, "isPlayingByEventId: " + e.getMessage());
        }

        return false;
    }

    /**
     * Matches on the id the play methods returned, so it reports false for a play that is still
     * waiting in the queue.
     */
    public boolean isPlayingByRequestId(String application, int requestId) {
        try {
            if (isEvribexNotReady()) {
                return false;
            }

            if (legacyMode) {
                return player.isPlayingByRequestId(application, requestId);
            } else {
                return evribexServiceClient.isPlayingByRequestId(application, requestId);
            }
        } catch (Exception e) {
            Log.d(TAG, "isPlayingByRequestId: " + e.getMessage());
        }

        return false;
    }

    /**
     * In legacy mode with no connected device it reports true, so a caller sees nothing left to
     * register; any exception gives false.
     */
    @Deprecated
    public boolean isRegistered(String project) {
        try {

            if (legacyMode) {
                if (!evribexManager.isAnyDeviceConnected()) {
                    Log.v(TAG, "[stand-alone-mode] submitPath: device is not connected and ignored.");
                    return true;
                }

                return player.isRegistered(project);
            } else {
                return evribexServiceClient.isRegistered(this.appId, project);
            }

        } catch (Exception e) {
            Log.i(TAG, "isRegistered: " + e.getMessage());
        }

        return false;
    }

    /**
     * Legacy mode reports the streamer's auto-start flag, the same flag that toggleStreamingEnable
     * flips.
     */
    public boolean isStreamingEnable() {
        try {

            if (legacyMode) {
                return hapticStreamer.getAutoStart();
            } else {
                return evribexServiceClient.isStreamingEnable();
            }

        } catch (Exception e) {
            Log.i(TAG, "isStreamingEnable: " + e.getMessage());
        }

        return false;
    }

    /**
     * Queued like the play methods, with request id -1, and it has no result. Readiness is checked
     * only at dispatch, in pauseInternal.
     */
    public void pause(String application, String eventId) {
        requests.offer(new HapticRequest(application, RequestType.Pause, eventId, -1));
        timer.start();
    }

    /**
     * Sent at once to the backend of the current mode, not queued.
     */
    public void ping(String address) {
        try {
            if (legacyMode) {
                evribexManager.ping(address);
            } else {
                evribexServiceClient.ping(address);
            }
        } catch (Exception e) {
            Log.i(TAG, "ping: " + e.getMessage());
        }
    }

    /**
     * Makes the id here and hands off to playLoopWithRequestId, which checks readiness and queues.
     */
    public int playLoop(String application, String eventId, float intensity, float duration,
                        float angleX, float offsetY, int interval, int maxCount) {
        int requestId = RandomUtils.getRandom();
        return playLoopWithRequestId(application, eventId, requestId, intensity, duration, angleX, offsetY, interval, maxCount);
    }

    /**
     * Returns the caller's id once queued, though the loop only starts when the timer next drains
     * the queue.
     */
    public int playLoopWithRequestId(String application, String eventId, int requestId,
                                     float intensity, float duration, float angleX, float offsetY,
                                     int interval, int maxCount) {

        if (isEvribexNotReady()) {
            return -1;
        }

        HapticRequest item = new HapticRequest(application, eventId, requestId, intensity, duration,
                angleX, offsetY, interval, maxCount);
        requests.offer(item);
        timer.start();

        return requestId;

    }

    /**
     * Example: playMotors(app, pos, 100, values) returns a fresh id right away, and the motors are
     * driven on a later timer tick through playMotorsInternal. A call that fails the readiness
     * check makes no id.
     */
    public int playMotors(String application, int position, int durationMillis, int[] motorValues) {
        if (isEvribexNotReady()) {
            return -1;
        }

        int requestId = RandomUtils.getRandom();
        requests.offer(new HapticRequest(application, requestId, position, motorValues, durationMillis));
        timer.start();

        return requestId;
    }

    /**
     * Queues a PlayPath request with the coordinate and motor arrays as given, and returns the new
     * id, or -1 when not ready.
     */
    public int playPath(String application, int position, int durationMillis, float[] x, float[] y,
                        int[] motorValues) {

        if (isEvribexNotReady()) {
            return -1;
        }
        int requestId = RandomUtils.getRandom();
        requests.offer(new HapticRequest(application, requestId, position, x, y, motorValues,
                durationMillis));
        timer.start();

        return requestId;
    }

    /**
     * Queues the caller's id unchanged; nothing here checks it against ids already in use.
     */
    public int playWithRequestId(String application, String event, int requestId, float intensity,
                                 float duration, float angleX, float offsetY) {
        if (isEvribexNotReady()) {
            return -1;
        }

        HapticRequest item = new HapticRequest(application, event, requestId, intensity, duration,
                angleX, offsetY);
        requests.offer(item);
        timer.start();

        return requestId;
    }

    /**
     * Queued as PlayStart; handleRequests passes startMillis on to playWithStartTimeInternal.
     */
    public int playWithStartTime(String application, String event, int requestId,
                                 int startMillis, float intensity, float duration, float angleX,
                                 float offsetY) {
        if (isEvribexNotReady()) {
            return -1;
        }

        Log.v(TAG, "playWithStartTime: requestId = " + requestId + ", startMillis: " + startMillis);

        HapticRequest item = new HapticRequest(application, event, requestId, startMillis,
                intensity, duration, angleX, offsetY);
        requests.offer(item);
        timer.start();

        return requestId;
    }

    /**
     * Nulling the client makes later service-mode calls throw inside their own try blocks, so they
     * log and return their defaults. isEvribexUser() checks for null and returns false, which
     * makes the enqueueing play methods return -1.
     */
    public void quit() {
        try {
            if (legacyMode) {
                evribexManager.dispose();
            } else {
                evribexServiceClient.stopBinding();
                evribexServiceClient = null;
            }
        } catch (Exception e) {
            Log.i(TAG, "quit: " + e.getMessage());
        }
    }

    /**
     * After refreshing pairing, it retries initialize when the last attempt did not finish, the
     * user check now passes, and both stored credentials are non-empty. Example: initialize
     * returned early because nothing was paired; once pairing succeeds and this runs, initialized
     * is false and isEvribexUser is true, so initialize runs again with the saved values.
     */
    public void refreshPairing() {
        try {
            if (legacyMode) {
                evribexManager.refreshPairingInfo();
            } else {
                evribexServiceClient.refreshPairing();
            }

            if(!initialized && isEvribexUser() && !appId.isEmpty() && !apiKey.isEmpty()) {
                initialize(appId, apiKey, defaultSetting);
            }
        } catch (Exception e) {
            Log.d(TAG, "refreshPairing: " + e.getMessage());
        }
    }

    /**
     * In service mode the pair is recorded only after the service call returns without throwing,
     * and registerServiceFailureHaptic replays it after a rebind.
     */
    @Deprecated
    public void register(String project, String tactProject) {
        try {
            if (legacyMode) {
                player.registerProject(project, tactProject);
            } else {
                evribexServiceClient.registerHapticEvent(appId, project, tactProject);
                registered.put(project, tactProject);
            }
        } catch (Exception e) {
            Log.i(TAG, "register: " + e.getMessage());
        }
    }

    /**
     * Works only when player is a HapticPlayerImpl, which can be the case only in legacy mode; in
     * service mode player is null, so the call throws and the error is logged.
     */
    public void registerAudio(String project, String tactFile) {
        try {
            ((HapticPlayerImpl) player).registerAudioPatterns(project, tactFile);
        } catch (Exception e) {
            Log.e(TAG, "registerAudio: " + e.getMessage());
        }
    }

    /**
     * Same routing as register; in service mode the pair goes into reflectedRegistered for replay
     * after a rebind.
     */
    @Deprecated
    public void registerReflected(String project, String tactProject) {

        try {
            if (legacyMode) {
                player.registerProjectReflected(project, tactProject);
            } else {
                evribexServiceClient.registerReflectHapticEvent(appId, project, tactProject);
                reflectedRegistered.put(project, tactProject);
            }
        } catch (Exception e) {
            Log.i(TAG, "registerReflected: " + e.getMessage());
        }

    }

    /**
     * Queued with request id -1; readiness is checked only at dispatch, in resumeInternal.
     */
    public void resume(String application, String eventId) {
        requests.offer(new HapticRequest(application, RequestType.Resume, eventId, -1));
        timer.start();
    }

    /**
     * Returns true as soon as the request is queued; the real result from stopByRequestIdInternal
     * is dropped at dispatch. Since the queue is in order, a stop queued after a play with the
     * same id runs after that play.
     */
    public boolean stop(String application, int requestId) {
        requests.offer(new HapticRequest(application, RequestType.StopByRequestId, "", requestId));
        timer.start();

        return true;
    }

    /**
     * Queued with an empty event id and id -1, and returns true without waiting for the result.
     */
    public boolean stopAll(String application) {
        requests.offer(new HapticRequest(application, RequestType.StopAll, "", -1));
        timer.start();

        return true;
    }

    /**
     * Public but normally reached from handleRequests; called directly it skips the queue and can
     * run before plays still waiting there. Legacy stopAll takes no application.
     */
    public boolean stopAllInternal(String application) {
        try {
            if (isEvribexNotReady()) {
                return false;
            }

            if (legacyMode) {
                return player.stopAll();
            } else {
                return evribexServiceClient.stopAll(application);
            }
        } catch (Exception e) {
            Log.i(TAG, "stopAllInternal: " + e.getMessage());
        }

        return false;
    }

    /**
     * Queued with id -1; returns true before the stop has run.
     */
    public boolean stopByEventId(String application, String eventId) {
        requests.offer(new HapticRequest(application, RequestType.StopByEvent, eventId, -1));
        timer.start();

        return true;
    }

    @Deprecated
    public void submitDot(String application, String project, int[] positions, int[] dotModes, int durationMillis) {
        try {
            if (legacyMode) {
                if (!evribexManager.isAnyDeviceConnected()) {
                    return;
                }
                player.submitDot(application, project, positions, dotModes, durationMillis);
            } else {
                // Builds a 20-slot array in which each listed index gets its dot mode cast to
                // byte. Unlisted slots stay 0, a repeated index keeps the last mode, values above
                // 127 wrap to negative, and an index outside 0 to 19 throws and is logged.
                // Example: positions {0, 5} with modes {100, 50} set slot 0 to 100 and slot 5 to
                // 50.
                byte[] motorValues = new byte[20];
                for (int i = 0; i < positions.length; i++) {
                    motorValues[positions[i]] = (byte) dotModes[i];
                }
                evribexServiceClient.hapticEventDot(this.appId, application, project, motorValues, durationMillis);
            }
        } catch (Exception e) {
            Log.i(TAG, "submitDot: " + e.getMessage());
        }
    }

    @Deprecated
    public void submitPath(String application, String project, float[] x, float[] y, int[] dotModes, int durationMillis) {
        try {
            if (legacyMode) {
                if (!evribexManager.isAnyDeviceConnected()) {
                    Log.v(TAG, "[stand-alone-mode] submitPath: device is not connected and ignored.");
                    return;
                }
                player.submitPath(application, project, x, y, dotModes, durationMillis);
            } else {
                // The point count sent to the service is x.length.
                evribexServiceClient.hapticEventPath(this.appId, application, project, x.length, x, y, dotModes, durationMillis);
            }
        } catch (Exception e) {
            Log.i(TAG, "submitPath: " + e.getMessage());
        }

    }

    @Deprecated
    public void submitRegistered(String feedback, String feedbackIndex, float intensity, float duration, float offsetAngleX, float offsetY) {
        try {
            if (legacyMode) {
                if (!evribexManager.isAnyDeviceConnected()) {
                    Log.v(TAG, "[stand-alone-mode] submitRegistered: device is not connected and ignored.");
                    return;
                }
                player.submitRegistered(feedback, feedbackIndex, intensity, duration, offsetAngleX, offsetY);
            } else {
                // Restores any registration lost in a rebind before sending, so the project is
                // registered again before the event is submitted.
                registerServiceFailureHaptic(feedback);
                evribexServiceClient.hapticEventRegistered(this.appId, feedback, feedbackIndex, intensity, duration, offsetAngleX, offsetY);
            }
        } catch (Exception e) {
            Log.i(TAG, "submitRegistered: " + e.getMessage());
        }

    }

    @Deprecated
    public void submitRegisteredWithTime(String feedback, int timeOffset) {
        try {
            if (legacyMode) {
                if (!evribexManager.isAnyDeviceConnected()) {
                    Log.v(TAG, "[stand-alone-mode] submitRegisteredWithTime: device is not connected and ignored.");
                    return;
                }
                player.submitRegisteredWithTime(feedback, timeOffset);
            } else {
                // Same re-registration step as submitRegistered before the timed event is sent.
                registerServiceFailureHaptic(feedback);
                evribexServiceClient.hapticEventRegisteredByTime(this.appId, feedback, timeOffset);
            }
        } catch (Exception e) {
            Log.i(TAG, "submitRegisteredWithTime: " + e.getMessage());
        }
    }

    /**
     * Sent at once to the backend of the current mode, with no readiness check.
     */
    public void togglePosition(String address) {
        try {
            if (legacyMode) {
                Log.e(TAG, "togglePosition:[legacyMode]");
                evribexManager.togglePosition(address);
            } else {
                evribexServiceClient.togglePosition(address);
            }
        } catch (Exception e) {
            Log.i(TAG, "togglePosition: " + e.getMessage());
        }
    }

    public void toggleStreamingEnable() {
        try {
            if (legacyMode) {
                // Flips auto-start and then refreshes candidate hosts in either direction, so
                // turning streaming off also triggers a refresh.
                hapticStreamer.setAutoStart(!hapticStreamer.getAutoStart());
                hapticStreamer.refreshCandidateIps();
            } else {
                evribexServiceClient.toggleStreamingEnable();
            }
        } catch (Exception e) {
            Log.i(TAG, "toggleStreamingEnable: " + e.getMessage());
        }
    }


    /**
     * Service mode stops the named project under this.appId; legacy mode skips the call when no
     * device is connected.
     */
    @Deprecated
    public void turnOff(String feedback) {
        try {
            if (legacyMode) {
                if (!evribexManager.isAnyDeviceConnected()) {
                    Log.v(TAG, "[stand-alone-mode] turnOff: device is not connected and ignored.");
                    return;
                }
                player.turnOff(feedback);
            } else {
                evribexServiceClient.hapticStopEvent(this.appId, feedback);
            }
        } catch (Exception e) {
            Log.i(TAG, "turnOff: " + e.getMessage());
        }
    }

    /**
     * Runs at once rather than through the queue, so plays still waiting in the queue can start
     * after it; stopAll goes through the queue instead.
     */
    public void turnOffAll() {
        try {
            if (legacyMode) {
                if (!evribexManager.isAnyDeviceConnected()) {
                    Log.v(TAG, "[stand-alone-mode] turnOffAll: device is not connected and ignored.");
                    return;
                }
                player.turnOffAll();
            } else {
                evribexServiceClient.hapticStopAllEvent();
            }
        } catch (Exception e) {
            Log.i(TAG, "turnOffAll: " + e.getMessage());
        }
    }


}
