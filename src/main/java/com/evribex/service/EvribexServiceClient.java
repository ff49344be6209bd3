/*
 * Binds to a remote haptics service through Android's bound-service mechanism and acts as its own
 * ServiceConnection, so the framework's connect and disconnect events land in this object. The
 * constructor starts binding at once, and callbacks hear CONNECTING or NOT_INSTALLED before it
 * returns. Until onServiceConnected stores the binder, calls to initialize are queued in initJson
 * and every other forwarding method does nothing. On connection the queue is replayed and
 * callbacks hear READY. On disconnect the binding is dropped, the binder cleared and callbacks
 * hear NOT_CONNECTED. connectionState is tracked apart from the binder and only drives
 * isEvribexUser.
 */
package com.evribex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client-side wrapper around the remote IEvribexService binder. Every call checks for a live
 * binder first and swallows remote exceptions, so callers get a neutral value instead of an
 * exception (-1, false, an empty list or emptyBytes).
 */
public class EvribexServiceClient implements ServiceConnection {
  public static final String TAG = LogUtils.makeLogTag(EvribexServiceClient.class);
  /**
   * Key of the intent extra that bindService fills with the id returned by AppUtils.getAppId for
   * this context.
   */
  public static final String KEY_EXTRA_APP_ID = "appId";

  // Binding states reported to callbacks
  public static final int STATE_READY = 0;
  public static final int STATE_CONNECTING = 1;
  /**
   * Initial value of connectionState and the state sent to callbacks on disconnect;
   * onServiceDisconnected does not write it back into connectionState, which keeps READY from the
   * last connection.
   */
  public static final int STATE_NOT_CONNECTED = 2;
  /**
   * Assigned only when Context.bindService returns false; it is the one state that makes
   * isEvribexUser return false.
   */
  public static final int STATE_NOT_INSTALLED = 3;

  private Context context;
  /**
   * Null before onServiceConnected and again after onServiceDisconnected; each forwarding method
   * tests this field, not connectionState or hasHapticService, before calling out.
   */
  private IEvribexService hapticsService = null;
  /**
   * Set and cleared together with hapticsService, so hasService reports whether a binder is
   * currently held.
   */
  private boolean hasHapticService;
  /**
   * Only the constructor adds to this list, so in the shown code it holds exactly the one callback
   * passed in.
   */
  private List<Callback> callbacks;

  /**
   * Starts as NOT_CONNECTED, so isEvribexUser returns true until a bind attempt fails.
   */
  private int connectionState = STATE_NOT_CONNECTED;
  /**
   * Mappings passed to initialize while no binder existed, kept in call order; nothing removes
   * entries, so each later onServiceConnected replays all of them again.
   */
  private List<AppMapping> initJson;

  public interface Callback {
    /**
     * desc is the text StateConstants.stateToDesc gives for the same state value.
     */
    void onBindChange(int state, String desc);
  }

  public boolean hasService() {
    return hasHapticService;
  }

  /**
   * Both lists must exist before bindService runs, because bindService notifies callbacks
   * synchronously and a connection can later replay initJson.
   */
  public EvribexServiceClient(Context context, Callback callback) {
    this.context = context;

    this.initJson = new ArrayList<>();

    this.callbacks = new ArrayList<>();
    this.callbacks.add(callback);

    // Kept last so the callback is already registered when bindService reports CONNECTING or
    // NOT_INSTALLED.
    bindService();
  }

  private Intent getServiceIntent() {
    // Setting the package makes the intent explicit, which Context.bindService requires for
    // service intents on current Android versions; otherwise it throws instead of returning false.
    return new Intent("com.evribex.player.EvribexHapticService").setPackage("com.evribex.player");
  }

  /**
   * Runs on the caller's thread; for the connection events that is the thread the framework
   * delivers ServiceConnection calls on, normally the main thread.
   */
  private void notifyCallback(int state) {
    for (Callback callback : callbacks) {
      callback.onBindChange(state, StateConstants.stateToDesc(state));
    }
  }

  /**
   * Called only from onServiceConnected after the binder is stored; if initialize queued instead
   * of sending, it would append to initJson while this loop iterates it and the loop would throw
   * ConcurrentModificationException.
   */
  private void reInitialize() {
    for (AppMapping appMapping : initJson) {
      initialize(appMapping.getApp(), appMapping.getApiKey(), appMapping.getHapticMapping());
    }
  }

  /**
   * Returns the framework's bind result, or false when building or binding the intent throws; in
   * that exception case connectionState is left as it was and no callback is notified.
   */
  public boolean bindService() {
    try {
      Intent intent = getServiceIntent();

      String appId = AppUtils.getAppId(this.context);
      intent.putExtra(KEY_EXTRA_APP_ID, appId);

      // BIND_AUTO_CREATE lets the system start the service if it is not running; true means
      // binding began and onServiceConnected arrives later, not that the service is ready.
      boolean result = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
      Log.i(TAG, "bindService: " + result);

      // Example: with no package able to handle the intent, bindService returns false,
      // connectionState becomes 3 and callbacks receive 3; a true result sends 1 instead.
      if (!result) {
        this.connectionState = STATE_NOT_INSTALLED;
      } else {
        this.connectionState = STATE_CONNECTING;
      }

      notifyCallback(this.connectionState);
      return result;
    } catch (Exception e) {
      Log.w(TAG, "bindService: " + e.getMessage(), e);
    }

    return false;
  }

  /**
   * Forwards to the service's V2 streaming-host call; the ip string is passed on unchecked.
   */
  public void connectStreamingHost(String ip) {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "connectStreamingHost: ");

    try {
      hapticsService.connectStreamingHostV2(ip);
    } catch (Exception e) {
      Log.i(TAG, "connectStreamingHost: " + e.getMessage(), e);
    }
  }

  /**
   * Asks the remote service to tear down; the local binding and binder reference are left
   * untouched, so stopBinding is a separate step.
   */
  public void destroy() {
    if (hapticsService == null) {
      return;
    }

    try {
      hapticsService.destroy();
    } catch (Exception e) {
      Log.i(TAG, "destroy: " + e.getMessage(), e);
    }
  }

  public void disconnectStreamingHost(String ip) {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "disconnectStreamingHost: ");

    try {
      hapticsService.disconnectStreamingHost(ip);
    } catch (Exception e) {
      Log.i(TAG, "disconnectStreamingHost: " + e.getMessage(), e);
    }
  }

  public void enableDevice(String deviceId, boolean enable) {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "enableDevice: " + deviceId + ", enable: " + enable);

    try {
      hapticsService.enableDevice(deviceId, enable);
    } catch (Exception e) {
      Log.i(TAG, "enableDevice: " + e.getMessage(), e);
    }
  }

  /**
   * Each string from the service is parsed with StreamHost.fromJsonString; one string that fails
   * to parse, or a null list, throws inside the try, so the whole result becomes empty. Example:
   * three strings with a bad second one give an empty list, not two hosts.
   */
  public List<StreamHost> getStreamingHosts() {
    if (hapticsService == null) {
      return Collections.emptyList();
    }

    try {

      List<StreamHost> list = new ArrayList<>();

      List<String> fromService = hapticsService.getStreamingHosts();

      for (String text : fromService) {
        list.add(StreamHost.fromJsonString(text));
      }

      return list;

    } catch (Exception e) {
      Log.i(TAG, "getStreamingHosts: " + e.getMessage(), e);
    }

    return Collections.emptyList();
  }

  /**
   * The service's list is returned as received, without copying or parsing.
   */
  public List<String> getEventList(String appId) {
    if (hapticsService == null) {
      return Collections.emptyList();
    }

    Log.d(TAG, "getEventList");
    try {
      return hapticsService.getEventList(appId);
    } catch (Exception e) {
      Log.i(TAG, "getEventList: " + e.getMessage(), e);
    }

    return Collections.emptyList();
  }

  /**
   * Same all-or-nothing parsing as getStreamingHosts, per string via
   * SimpleEvribexDevice.fromJsonString.
   */
  public List<SimpleEvribexDevice> getDeviceList() {
    if (hapticsService == null) {
      return Collections.emptyList();
    }

    try {
      List<SimpleEvribexDevice> list = new ArrayList<>();
      List<String> deviceResult = hapticsService.getDeviceList();

      for (String device : deviceResult) {
        list.add(SimpleEvribexDevice.fromJsonString(device));
      }

      return list;

    } catch (Exception e) {
      Log.i(TAG, "getDeviceList: " + e.getMessage(), e);
    }

    return Collections.emptyList();
  }

  /**
   * Exposes the raw binder, which may be null; calls made on it directly get none of this class's
   * null checks or exception handling.
   */
  public IEvribexService getService() {
    return this.hapticsService;
  }

  /**
   * A 20-byte array of zeros used as getStatus's fallback; the same instance is returned every
   * time.
   */
  byte[] emptyBytes = new byte[20];

  /**
   * Returns the service's bytes as given; their length is not checked against the 20-byte
   * fallback.
   */
  public byte[] getStatus(String id) {
    if (hapticsService == null) {
      return emptyBytes;
    }

    try {
      return hapticsService.getStatus(id);
    } catch (Exception e) {
      Log.i(TAG, "getStatus: " + e.getMessage(), e);
    }
    return emptyBytes;
  }

  public void hapticDisable() {
    if (hapticsService == null) {
      return;
    }

    try {
      hapticsService.hapticDisable();
    } catch (Exception e) {
      Log.i(TAG, "hapticDisable: " + e.getMessage(), e);
    }
  }

  public void hapticEnable() {
    if (hapticsService == null) {
      return;
    }

    try {
      hapticsService.hapticEnable();
    } catch (Exception e) {
      Log.i(TAG, "hapticEnable: " + e.getMessage(), e);
    }
  }

  /**
   * Forwards the dot array and duration unchanged; nothing here checks the array length.
   */
  public void hapticEventDot(String apiKey, String appId, String position, byte[] dot, int durationMillis) {

    if (hapticsService == null) {
      Log.v(TAG, "hapticEventRegisteredByTime(): hapticsService is null");
      return;
    }

    try {
      hapticsService.hapticEventDot(apiKey, appId, position, dot, durationMillis);
    } catch (Exception e) {
      Log.i(TAG, "hapticEventDot: " + e.getMessage(), e);
    }
  }

  /**
   * pointCount is passed alongside the three arrays; their lengths are not checked against it
   * here, so any mismatch is handled only by the service.
   */
  public void hapticEventPath(String apiKey, String appId, String position,
                              int pointCount, float[] pathX, float[] pathY, int[] dotModes,
                              int durationMillis) {
    if (hapticsService == null) {
      Log.v(TAG, "hapticEventPath(): hapticsService is null");
      return;
    }

    try {
      hapticsService.hapticEventPath(apiKey, appId, position,
              pointCount, pathX, pathY, dotModes, durationMillis);

    } catch (Exception e) {
      Log.i(TAG, "hapticEventDot: " + e.getMessage(), e);
    }
  }

  public void hapticEventRegistered(String apiKey, String identifier, String position, float intensity,
                                    float duration, float angle, float offsetY) {
    if (hapticsService == null) {
      Log.v(TAG, "hapticEventRegistered(): hapticsService is null");
      return;
    }

    try {
      hapticsService.hapticEventRegistered(apiKey, identifier, position, intensity, duration, angle, offsetY);
    } catch (Exception e) {
      Log.i(TAG, "hapticEventRegistered: " + e.getMessage(), e);
    }
  }

  public void hapticEventRegisteredByTime(String apiKey, String identifier, int milliseconds) {
    if (hapticsService == null) {
      Log.v(TAG, "hapticEventRegisteredByTime(): hapticsService is null");
      return;
    }

    try {
      hapticsService.hapticEventRegisteredByTime(apiKey, identifier, milliseconds);
    } catch (Exception e) {
      Log.i(TAG, "hapticEventRegisteredByTime: " + e.getMessage(), e);
    }
  }

  /**
   * Unlike the other methods, the exception is logged without its stack trace.
   */
  public void hapticStopAllEvent() {

    if (hapticsService == null) {
      Log.v(TAG, "hapticStopAllEvent(): hapticsService is null");
      return;
    }

    try {
      hapticsService.hapticStopAllEvent();
    } catch (Exception e) {
      Log.i(TAG, "hapticStopAllEvent: " + e.getMessage());
    }
  }

  public void hapticStopEvent(String apiKey, String identifier) {
    if (hapticsService == null) {
      Log.v(TAG, "hapticStopEvent(): hapticsService is null");
      return;
    }

    try {
      hapticsService.hapticStopEvent(apiKey, identifier);
    } catch (Exception e) {
      Log.i(TAG, "hapticStopEvent: " + e.getMessage(), e);
    }
  }

  /**
   * Without a binder the raw arguments are queued and sent once onServiceConnected replays them;
   * with one they go straight to initializeV2.
   */
  public void initialize(String app, String apiKey, String json) {

    if (hapticsService == null) {

      this.initJson.add(new AppMapping(app, apiKey, json));

      return;
    }

    Log.d(TAG, "initialize: " + app);

    try {
      // A json longer than 500,000 characters is replaced by "{}". Example: 600,000 characters
      // sends "{}", exactly 500,000 is sent as is, and null passes the test and is forwarded as
      // null. Queued entries get the same check when replayed.
      if (json != null && json.length() > 500 * 1000) {
        hapticsService.initializeV2(app, apiKey, "{}");
      } else {
        hapticsService.initializeV2(app, apiKey, json);
      }


    } catch (Exception e) {
      Log.i(TAG, "initialize: " + e.getMessage(), e);
    }
  }

  public boolean isAnythingPlaying() {
    if (hapticsService == null) {
      Log.v(TAG, "isAnythingPlaying(): hapticsService is null");
      return false;
    }

    try {
      return hapticsService.isAnythingPlaying();
    } catch (Exception e) {
      Log.i(TAG, "isPlaying: " + e.getMessage(), e);
    }
    return false;
  }

  /**
   * True in every state except NOT_INSTALLED, including before any connection and after a
   * disconnect, so true does not mean a binder is available.
   */
  public boolean isEvribexUser() {
    if (connectionState == STATE_NOT_INSTALLED) {
      Log.d(TAG, "isEvribexUser returned false");
      return false;
    }

    return true;
  }

  /**
   * The isPlaying variants all return false both when nothing is playing and when there is no
   * binder or the remote call fails, so false cannot tell these apart.
   */
  public boolean isPlaying(String apiKey, String identifier) {
    if (hapticsService == null) {
      Log.v(TAG, "isPlaying(): hapticsService is null");
      return false;
    }

    try {
      return hapticsService.isPlaying(apiKey, identifier);
    } catch (Exception e) {
      Log.i(TAG, "isPlaying: " + e.getMessage(), e);
    }
    return false;
  }

  public boolean isPlayingByEventId(String apiKey, String eventId) {
    if (hapticsService == null) {
      Log.v(TAG, "isPlayingByEventId(): hapticsService is null");
      return false;
    }

    try {
      return hapticsService.isPlayingByEventId(apiKey, eventId);
    } catch (Exception e) {
      Log.i(TAG, "isPlayingByEventId: " + e.getMessage(), e);
    }
    return false;
  }

  public boolean isPlayingByRequestId(String apiKey, int requestId) {
    if (hapticsService == null) {
      Log.v(TAG, "isPlayingByRequestId(): hapticsService is null");
      return false;
    }

    try {
      return hapticsService.isPlayingByRequestId(apiKey, requestId);
    } catch (Exception e) {
      Log.i(TAG, "isPlayingByRequestId: " + e.getMessage(), e);
    }
    return false;
  }

  /**
   * False here also covers a missing binder or a failed remote call, not only an unregistered
   * event.
   */
  public boolean isRegistered(String apiKey, String eventId) {

    if (hapticsService == null) {
      Log.v(TAG, "isRegistered(): hapticsService is null");
      return false;
    }

    try {
      return hapticsService.isRegistered(apiKey, eventId);

    } catch (Exception e) {
      Log.i(TAG, "isRegistered: " + e.getMessage(), e);
    }

    return false;
  }

  public boolean isScanning() {
    if (hapticsService == null) {
      return false;
    }

    try {
      return hapticsService.isScanning();
    } catch (Exception e) {
      Log.i(TAG, "isScanning: " + e.getMessage(), e);
    }

    return false;
  }

  public boolean isStreamingEnable() {
    if (hapticsService == null) {
      return false;
    }

    try {
      return hapticsService.isStreamingEnable();
    } catch (Exception e) {
      Log.i(TAG, "isStreamingEnable: " + e.getMessage(), e);
    }

    return false;
  }

  /**
   * Order matters: the binder is stored before reInitialize, which needs a non-null binder so it
   * does not re-queue, and the queued mappings go out before callbacks see READY, so a mapping the
   * SDK re-sends on READY comes last and wins.
   */
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    Log.i(TAG, "onServiceConnected " + name);

    // asInterface yields a local object when the binder is in this process and a proxy otherwise;
    // either way later calls go through IEvribexService.
    this.hapticsService = IEvribexService.Stub.asInterface(service);
    this.hasHapticService = true;

    this.connectionState = STATE_READY;

    reInitialize();
    notifyCallback(STATE_READY);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    Log.i(TAG, "onServiceDisconnected " + name);

    // Unbinding first stops the framework from reconnecting this binding on its own; after this
    // only a new bindService call brings the service back.
    stopBinding();

    this.hasHapticService = false;
    this.hapticsService = null;

    notifyCallback(STATE_NOT_CONNECTED);
  }

  /**
   * pair and unpair forward the device id unchanged and report nothing back to the caller.
   */
  public void pair(String deviceId) {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "pair: " + deviceId);

    try {
      hapticsService.pair(deviceId);
    } catch (Exception e) {
      Log.i(TAG, "pair: " + e.getMessage(), e);
    }
  }

  public void pause(String key, String eventId) {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "pause(EventId: " + eventId + ")");

    try {
      hapticsService.pause(key, eventId);
    } catch (Exception e) {
      Log.i(TAG, "resume Exception: " + e.getMessage(), e);
    }
  }

  public void ping(String id) {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "ping: " + id);

    try {
      hapticsService.ping(id);
    } catch (Exception e) {
      Log.i(TAG, "ping: " + e.getMessage(), e);
    }
  }

  /**
   * The play methods return the service's int result, or -1 when there is no binder or the remote
   * call throws; -1 therefore covers both cases.
   */
  public int play(String key, String eventId) {
    if (hapticsService == null) {
      return -1;
    }

    Log.d(TAG, "play: " + eventId);

    try {
      return hapticsService.play(key, eventId);
    } catch (Exception e) {
      Log.i(TAG, "play: " + e.getMessage(), e);
    }

    return -1;
  }

  /**
   * The third argument is forwarded to playPos as requestId.
   */
  public int play(String key, String eventId, int requestId) {
    if (hapticsService == null) {
      return -1;
    }

    Log.d(TAG, "playPos(EventId: " + eventId + ", position: " + requestId + ")");

    try {
      return hapticsService.playPos(key, eventId, requestId);
    } catch (Exception e) {
      Log.i(TAG, "play: " + e.getMessage(), e);
    }

    return -1;
  }

  public int play(String key, String eventId, int requestId, float intensity, float duration,
                  float offsetAngleX, float offsetY) {
    if (hapticsService == null) {
      return -1;
    }

    Log.d(TAG, "playPosParam(EventId: " + eventId + ", position: " + requestId + ", intensity: " + intensity + ", duration: " + duration
            + ", offsetY: " + offsetY + ", offsetAngleX: " + offsetAngleX + ")");

    try {
      return hapticsService.playPosParam(key, eventId, requestId, intensity, duration, offsetAngleX, offsetY);
    } catch (Exception e) {
      Log.i(TAG, "play: " + e.getMessage(), e);
    }

    return -1;
  }

  /**
   * interval and maxCount go to the service unchanged; no range check is made here.
   */
  public int playLoop(String key, String eventId, float intensity, float duration, float offsetAngleX, float offsetY, int interval, int maxCount) {
    if (hapticsService == null) {
      return -1;
    }

    Log.d(TAG, "playLoop(EventId: " + eventId + ", intensity: " + intensity + ", duration: " + duration
            + ", offsetY: " + offsetY + ", offsetAngleX: " + offsetAngleX + ", interval: " + interval + ", maxCount: " + maxCount + ")");

    try {
      return hapticsService.playLoop(key, eventId, intensity, duration, offsetAngleX, offsetY, interval, maxCount);
    } catch (Exception e) {
      Log.i(TAG, "playLoop: " + e.getMessage(), e);
    }

    return -1;
  }

  public int playLoopWithRequestId(String key, String eventId, int requestId, float intensity, float duration,
                                   float offsetAngleX, float offsetY, int interval, int maxCount) {
    if (hapticsService == null) {
      return -1;
    }

    Log.d(TAG, "playLoopWithRequestId(EventId: " + eventId + ", requestId: " + requestId + ", intensity: " + intensity + ", duration: " + duration
            + ", offsetY: " + offsetY + ", offsetAngleX: " + offsetAngleX + ", interval: " + interval + ", maxCount: " + maxCount + ")");

    try {
      return hapticsService.playLoopWithRequestId(key, eventId, requestId, intensity, duration, offsetAngleX, offsetY, interval, maxCount);
    } catch (Exception e) {
      Log.i(TAG, "playLoopWithRequestId: " + e.getMessage(), e);
    }

    return -1;
  }

  /**
   * motorValues must be non-null: its length is read for logging before the try, so a null array
   * throws NullPointerException to the caller instead of returning -1.
   */
  public int playMotors(String key, int requestId, int position, int duration, int[] motorValues) {
    if (hapticsService == null) {
      return -1;
    }

    Log.d(TAG, "playMotors(pos: " + position + ", duration: " + duration + ", motors: " + motorValues.length + ")");

    try {
      return hapticsService.playMotorsWithRequestIdV2(key, requestId, position, duration, motorValues);
    } catch (Exception e) {
      Log.i(TAG, "playMotors: " + e.getMessage(), e);
    }

    return -1;
  }

  /**
   * x, y and intensity must all be non-null for the same reason as in playMotors; their lengths
   * are logged but not compared with one another.
   */
  public int playPath(String key, int requestId, int position, int duration, float[] x, float[] y, int[] intensity) {
    if (hapticsService == null) {
      return -1;
    }

    Log.d(TAG, "playPath(pos: " + position + ", requestId: " + requestId + ", duration: " + duration + ", x: " + x.length + ", y: " + y.length + ", intensity: " + intensity.length + ")");

    try {
      return hapticsService.playPathWithRequestIdV2(key, requestId, position, duration, x, y, intensity);
    } catch (Exception e) {
      Log.i(TAG, "playPath: " + e.getMessage(), e);
    }

    return -1;
  }

  /**
   * Uses the field through this, which reads the same reference as the other methods.
   */
  public int playGlove(String key, int mask, int[] dotModes, int[] thumbDotModes, int[] indexDotModes, int durationMillis) {
    if (this.hapticsService == null) {
      return -1;
    }

    Log.d(TAG, "playGlove(EventId: " + mask + ")");

    try {
      return this.hapticsService.playGlove(key, mask, dotModes, thumbDotModes, indexDotModes, durationMillis);
    } catch (Exception e) {
      Log.i(TAG, "playGlove: " + e.getMessage(), e);
    }

    return -1;
  }

  public int playWithRequestId(String key, String eventId, int requestId, float intensity, float duration, float offsetAngleX, float offsetY) {
    if (hapticsService == null) {
      return -1;
    }

    Log.d(TAG, "playWithRequestId(EventId: " + eventId + ", intensity: " + intensity + ", duration: " + duration
            + ", offsetY: " + offsetY + ", offsetAngleX: " + offsetAngleX + ")");

    try {
      return hapticsService.playWithRequestId(key, eventId, requestId, intensity, duration, offsetAngleX, offsetY);
    } catch (Exception e) {
      Log.i(TAG, "play: " + e.getMessage(), e);
    }

    return -1;
  }

  /**
   * startTimeMillis is forwarded as given; no check that it lies within the event.
   */
  public int playWithStartTime(String key, String eventId, int requestId, int startTimeMillis, float intensity, float duration, float offsetAngleX, float offsetY) {
    if (hapticsService == null) {
      return -1;
    }

    Log.d(TAG, "playWithStartTime(EventId: " + eventId + ", intensity: " + intensity + ", duration: " + duration
            + ", offsetY: " + offsetY + ", offsetAngleX: " + offsetAngleX + ", startMillis: " + startTimeMillis + ")");

    try {
      return hapticsService.playWithStartTime(key, eventId, requestId, startTimeMillis, intensity, duration, offsetAngleX, offsetY);
    } catch (Exception e) {
      Log.i(TAG, "play: " + e.getMessage(), e);
    }

    return -1;
  }

  public void refreshPairing() {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "refreshPairing: ");

    try {
      hapticsService.refreshPairing();
    } catch (Exception e) {
      Log.i(TAG, "refreshPairing: " + e.getMessage(), e);
    }
  }

  /**
   * Both register methods forward the json untouched; unlike initialize they neither queue without
   * a binder nor apply the size limit.
   */
  public void registerHapticEvent(String apiKey, String identifier, String json) {
    if (hapticsService == null) {
      return;
    }

    try {
      hapticsService.registerHapticEvent(apiKey, identifier, json);
    } catch (Exception e) {
      Log.i(TAG, "registerHapticEvent: " + e.getMessage(), e);
    }
  }

  public void registerReflectHapticEvent(String apiKey, String identifier, String json) {
    if (hapticsService == null) {
      return;
    }

    try {
      hapticsService.registerReflectHapticEvent(apiKey, identifier, json);
    } catch (Exception e) {
      Log.i(TAG, "registerReflectHapticEvent: " + e.getMessage(), e);
    }
  }

  public void resume(String key, String eventId) {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "resume(EventId: " + eventId + ")");

    try {
      hapticsService.resume(key, eventId);
    } catch (Exception e) {
      Log.i(TAG, "resume Exception: " + e.getMessage(), e);
    }
  }

  public void searchHosts() {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "searchHosts: ");

    try {
      hapticsService.searchHosts();
    } catch (Exception e) {
      Log.i(TAG, "searchHosts: " + e.getMessage(), e);
    }
  }

  /**
   * false covers a missing binder or failed call as well as a false answer from the service.
   */
  public boolean stop(String key, int playingId) {
    if (hapticsService == null) {
      return false;
    }

    Log.d(TAG, "stop: " + playingId);

    try {
      return hapticsService.stop(key, playingId);
    } catch (Exception e) {
      Log.i(TAG, "stop: " + e.getMessage(), e);
    }

    return false;
  }

  public boolean stopAll(String key) {
    if (hapticsService == null) {
      return false;
    }

    Log.d(TAG, "stopAll");

    try {
      return hapticsService.stopAll(key);
    } catch (Exception e) {
      Log.i(TAG, "stopAll: " + e.getMessage(), e);
    }

    return false;
  }

  /**
   * Does not clear hapticsService or hasHapticService; when called directly, the old binder stays
   * set and later calls on it fail inside their try blocks. unbindService throws for a connection
   * that is not bound, which is caught and logged here.
   */
  public void stopBinding() {
    if (context == null) {
      return;
    }

    Log.d(TAG, "stopBinding ");

    try {
      context.unbindService(this);

    } catch (Exception e) {
      Log.e(TAG, "stopBinding: " + e.getMessage(), e);
    }
  }

  /**
   * Same false-on-failure rule as stop and stopAll.
   */
  public boolean stopByEventId(String apiKey, String eventId) {
    if (hapticsService == null) {
      return false;
    }

    Log.d(TAG, "stopByEventId");

    try {
      return hapticsService.stopByEventId(apiKey, eventId);
    } catch (Exception e) {
      Log.i(TAG, "stopByEventId: " + e.getMessage(), e);
    }
    return false;
  }

  public void togglePosition(String apiKey) {
    if (hapticsService == null) {
      Log.v(TAG, "togglePosition(): hapticsService is null");
      return;
    }

    Log.d(TAG, "togglePosition: " + apiKey);

    try {
      hapticsService.togglePosition(apiKey);
    } catch (Exception e) {
      Log.i(TAG, "togglePosition: " + e.getMessage(), e);
    }
  }

  /**
   * toggleScan and toggleStreamingEnable forward a flip request; the resulting state is read back
   * with isScanning and isStreamingEnable.
   */
  public void toggleScan() {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "toggleScan: ");

    try {
      hapticsService.toggleScan();
    } catch (Exception e) {
      Log.i(TAG, "toggleScan: " + e.getMessage(), e);
    }
  }

  public void toggleStreamingEnable() {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "toggleStreamingEnable: ");

    try {
      hapticsService.toggleStreamingEnable();
    } catch (Exception e) {
      Log.i(TAG, "toggleStreamingEnable: " + e.getMessage(), e);
    }
  }

  public void unpair(String deviceId) {
    if (hapticsService == null) {
      return;
    }

    Log.d(TAG, "unpair: " + deviceId);

    try {
      hapticsService.unpair(deviceId);
    } catch (Exception e) {
      Log.i(TAG, "unpair: " + e.getMessage(), e);
    }
  }
}
