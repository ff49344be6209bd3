/*
 * Adapts the HapticPlayer interface onto a CoreWrapper: each public call checks that the core
 * exists, turns its arguments into the core's string positions, fixed-size motor arrays or random
 * request ids, and forwards them. Most calls that submit, stop, pause or resume playback then
 * start the HapticTimer. On each timer tick a CoreThread asks the core whether anything is still
 * playing, notifies the status callback, and stops the timer once nothing remains, so polling runs
 * only while the core reports activity. The coreWrapper, the running flag, the registration cache
 * and the default app name and event id are shared by all methods. Checks run only after
 * setStatusChangeCallback has stored a callback.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.bhapticsmanger.haptictimer.HapticTimer;
import com.evribex.bhapticsmanger.utils.RandomUtils;
import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.core.CoreWrapper;
import com.evribex.service.SimpleEvribexDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class HapticPlayerImpl implements HapticPlayer {

    /**
     * Log tag shared by every method here except CoreThread, which declares its own.
     */
    public static final String TAG = LogUtils.makeLogTag(HapticPlayerImpl.class);

    /**
     * Caches event ids that the core has reported as registered. Only positive answers are added
     * and this class never removes an entry, so a negative answer is asked of the core again on
     * each call.
     */
    private Set<String> registeredSet = new HashSet<>();

    /**
     * Set while a CoreThread check is in flight, so a tick that arrives during a check is dropped
     * instead of running a second check. A check that throws clears it too.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Receives onChange after each completed core check. While it is null, the timer's onCheck
     * returns at once and no CoreThread is started.
     */
    private HapticPlayerCallback hapticPlayerCallback;

    /**
     * Stays null only when the CoreWrapper constructor throws. Nearly every method returns early
     * or returns a neutral value in that case, and the try blocks in the motor and path methods
     * catch the resulting exception and return -1.
     */
    private CoreWrapper coreWrapper;

    /**
     * @hide
     */
    private HapticTimer hapticTimer;

    /**
     * Registered id passed to the core by the methods that take no app name, together with
     * defaultApp.
     */
    private int defaultEventId = -10;

    /**
     * App name passed to the core by the methods that take no app name, such as
     * registerProject(shortName, path), submitDot, isPlaying and isRegistered.
     */
    private String defaultApp = "app";

    /**
     * play haptic
     *
     * @param eventId haptic name
     * @return requestID
     */
    @Override
    public int play(String appName, String eventId) {
        Log.d(TAG, "play(EventId: " + eventId + ")");
        // Forwards with intensity 1.0, duration 1.0 and zero angle and Y offsets, so the event
        // plays unscaled under a fresh random request id.
        return play(appName, eventId, 1.0F, 1.0F, 0, 0);
    }

    /**
     * This method registers the haptic project.
     *
     * @param shortName, registered name
     * @param path       , file path of the project
     */
    @Override
    public void registerProject(String shortName, String path) {
        // Registers under the default app and event id, so later default-app calls such as
        // submitRegistered and isRegistered can find it by shortName.
        registerProject(defaultApp, shortName, defaultEventId, path);
    }

    /**
     * Draws dots at the given position.
     *
     * @param eventId, the event ID
     * @param position , PositionType
     * @param points   list of the point
     * @param duration duration
     */
    @Override
    public void submitDot(String eventId, PositionType position, List<DotPoint> points, int duration) {
        if(coreWrapper == null) {
            Log.v(TAG, "submitDot() " + "coreWrapper null");
            return;
        }

        // An empty list is rejected before the timer is started, so no check cycle begins for it.
        if(points.size() == 0) {
            Log.w(TAG, "submitDot: " + "ignored. Point size is zero.");
            return;
        }

        Log.v(TAG, "submitDot: " + eventId + ", " + position + ", " + points.size() + ", " + duration + " ms");

        // The core takes a fixed 20-slot array in which each slot is a motor index. Slots no point
        // names stay 0, and a point index outside 0..19 throws ArrayIndexOutOfBoundsException. If
        // two points share an index, the later one wins: points (3, 40) then (3, 90) leave
        // values[3] = 90.
        int[] values = new int[20];
        for (DotPoint p : points) {
            values[p.getIndex()] = p.getIntensity();
        }
        coreWrapper.submitDotArray(defaultApp, eventId, defaultEventId, position.toString(), values, duration);
        // framestart
        hapticTimer.start();
    }

    /**
     * Draws a path at the given position.
     *
     * @param eventId,  the event ID
     * @param position, PositionType
     * @param points    list of the point
     * @param duration  duration
     */
    @Override
    public void submitPath(String eventId, PositionType position, List<PathPoint> points, int duration) {
        if(coreWrapper == null) {
            Log.v(TAG, "submitPath() " + "coreWrapper null");
            return;
        }

        if(points.size() == 0) {
            Log.w(TAG, "submitPath: " + "ignored. Point size is zero.");
            return;
        }

        Log.v(TAG, "submitPath: " + eventId + ", " + position + ", " + points.size() + ", " + duration + " ms");

        // Splits the point objects into the parallel x, y and intensity arrays that the array
        // overload and the core expect, keeping the list's order.
        float[] x = new float[points.size()];
        float[] y = new float[points.size()];
        int[] intensity = new int[points.size()];

        for(int index = 0; index < points.size(); index++) {
            x[index] = points.get(index).getX();
            y[index] = points.get(index).getY();
            intensity[index] = points.get(index).getIntensity();
        }

        // The array overload also starts the timer, so the start below repeats it on the same
        // timer.
        submitPath(eventId, position.toString(), x, y, intensity, duration);

        // framestart
        hapticTimer.start();
    }

    /**
     * @param eventId, the event ID
     */
    @Override
    public void submitRegistered(String eventId) {
        if(coreWrapper == null) {
            Log.v(TAG, "submitRegistered() " + "coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegistered: " + eventId);
        // Uses eventId as both the key and the alternate key, with unit intensity and duration and
        // no offsets.
        submitRegistered(eventId, eventId, 1.0F, 1.0F, 0, 0);
        // framestart
        hapticTimer.start();
    }

    /**
     * @param eventId, the event ID
     */
    @Override
    public void turnOff(String eventId) {
        if(coreWrapper == null) {
            Log.v(TAG, "turnOff() " + "coreWrapper null");
            return;
        }

        Log.v(TAG, "turnOff() " + eventId + ", " + defaultEventId);
        // Stops by key under the default app and event id, unlike stop(appName, requestId), which
        // targets a single request.
        coreWrapper.turnOff(defaultApp, eventId, defaultEventId);
        // framestart
        hapticTimer.start();
    }

    @Override
    public int play(String appName, String event, int position) {
        Log.d(TAG, "play(EventId: " + event + ", position: " + position + ")");
        // Forwards only the app name and event, with unit intensity and duration and zero offsets,
        // to the six-argument play.
        return play(appName, event, 1.0f, 1.0f, 0, 0);
    }

    /**
     * @hide
     */
    public HapticPlayerImpl(Context context, HapticTimer timer) {
        Log.v(TAG, "HapticPlayerImpl()");
        // startModule receives the app-private files directory as its working path. If it throws
        // after the CoreWrapper has been built, the field keeps that instance, so later calls are
        // not short-circuited by the null checks.
        try {
            coreWrapper = new CoreWrapper();
            coreWrapper.startModule(context.getFilesDir().getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "HapticPlayerImpl: Failed to create coreWrapper " + e.getMessage(), e);
        }

        // The callback is installed even when the core failed to start. Ticks still reach onCheck,
        // and onCheck starts a thread only once a status callback exists.
        hapticTimer = timer;
        hapticTimer.setCallback(new HapticTimer.Callback() {
            @Override
            public void onCheck() {
                if (hapticPlayerCallback == null) {
                    return;
                }

                // A new thread is started for every tick, so the timer's own thread never waits on
                // checkHaptics. Overlapping checks are filtered inside CoreThread by the running
                // flag.
                CoreThread coreThread = new CoreThread();
                coreThread.start();
            }
        });
    }

    /**
     * Runs one status check: it claims the running flag, asks the core whether effects remain,
     * notifies the callback and, when none remain, stops the timer until the next play or submit
     * call starts it again.
     */
    private class CoreThread extends Thread {
        private static final String TAG = "CoreThread";
        @Override
        public void run() {
            try {
                // Only one thread can switch the flag from false to true. A thread that loses
                // returns here without touching the flag, because the winner is responsible for
                // clearing it.
                if (!running.compareAndSet(false, true)) {
                    Log.d(TAG, "CoreThread: ignore");
                    return;
                }

                // When this logic get called, the library determines whether the effect
                // is finished playing or not. So you can stop the haptic timer when
                // there is no effect playing.
                long start = System.nanoTime();
                boolean remain = coreWrapper.checkHaptics();
                long end = System.nanoTime();
                // Converts nanoseconds to whole milliseconds, truncating: 2,700,000 ns logs as 2
                // ms. The value is only logged.
                long elapsed = (end - start) / 1000000L;
                Log.d(TAG, "CoreThread: elapsed " + elapsed + "ms");

                // The callback is notified after every check, whether or not anything is still
                // playing, so listeners also see the final change to idle.
                hapticPlayerCallback.onChange();

                // Stopping the timer here is the only way this class ends the polling cycle.
                if (!remain) {
                    hapticTimer.stop();
                }
                // Cleared only after the timer may have been stopped, so a tick that is still
                // arriving cannot start a check in the middle of this one.
                running.set(false);
            } catch (Exception e) {
                Log.e(TAG, "CoreThread Exception: " + e.getMessage(), e);
                // Clearing the flag on failure keeps a single exception from blocking every later
                // check.
                running.set(false);
            }
        }
    }

    /**
     * @return list of EventName
     */
    @Override
    public List<String> getEventList(String appName) {
        if(coreWrapper == null) {
            Log.v(TAG, "getEventList() " + "coreWrapper null");
            return new ArrayList<>();
        }

        // Copies the core's array into a new ArrayList, so callers may modify the returned list.
        // When the core is missing, an empty list is returned instead.
        List<String> list = new ArrayList<>(Arrays.asList(coreWrapper.getEventList(appName)));
        for(int i = 0; i < list.size(); i++) {
            Log.v(TAG, "Java getEventList(): " + list.get(i));
        }
        return list;
    }

    /**
     * Read the current haptic position status arrays.
     */
    @Override
    public byte[] getPositionStatus(PositionType position) {
        if(coreWrapper == null) {
            Log.v(TAG, "getPositionStatus() " + "coreWrapper null");
            // With no core, the caller gets a 20-byte array of zeros, which matches the 20-slot
            // layout the dot methods use.
            return new byte[20];
        }

        Log.v(TAG, "getPositionStatus: " + position);
        return coreWrapper.getPositionStatus(position.toString());
    }

    /**
     * @param application     application name
     * @param apikey          sdk key
     * @param strJson         some data(ex. haptic mapping)
     */
    @Override
    public void initialize(final String application, final String apikey, final String strJson) {
        if(coreWrapper == null) {
            Log.v(TAG, "initialize() " + "coreWrapper null");
            return;
        }

        Log.i(TAG, "initialize: " + application);
        // Runs the core's initialize on a separate thread, so this method returns before
        // initialization finishes and calls made right afterwards may reach a core that is not yet
        // ready. The parameters are final so that the anonymous Runnable can capture them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                coreWrapper.initialize(application, apikey, strJson, false);
            }
        }).start();
    }

    /**
     * @return return true if any haptic is playing
     */
    @Override
    public boolean isAnythingPlaying() {
        if(coreWrapper == null) {
            Log.v(TAG, "isAnythingPlaying() " + "coreWrapper null");
            return false;
        }

        Log.v(TAG, "isAnythingPlaying() ");
        return coreWrapper.isAnythingPlaying();
    }

    /**
     * @param eventId event ID
     * @return true if input event is playing
     */
    @Override
    public boolean isPlaying(String eventId) {
        if(coreWrapper == null) {
            Log.v(TAG, "isPlaying() " + "coreWrapper null");
            return false;
        }

        Log.v(TAG, "isPlaying() " + eventId);
        return coreWrapper.isPlaying(defaultApp, eventId, defaultEventId);
    }

    /**
     * @hide
     */
    @Override
    public boolean isPlayingByEventId(String appName, String eventId) {
        if(coreWrapper == null) {
            Log.v(TAG, "isPlayingByEventId() " + "coreWrapper null");
            return false;
        }

        // Any exception from the core is logged and reported as not playing, so this method never
        // throws because of the core.
        try {
            return coreWrapper.isPlayingByEventId(appName, eventId);
        } catch (Exception e) {
            Log.w(TAG, "isPlayingByEventId() " + eventId + ", " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isPlayingByRequestId(String appName, int requestId) {
        if(coreWrapper == null) {
            Log.v(TAG, "isPlayingByRequestId() " + "coreWrapper null");
            return false;
        }

        Log.v(TAG, "isPlayingByRequestId() " + appName + ", " + requestId);

        try {
            // As in isPlayingByEventId, a core failure is reported as false rather than thrown.
            return coreWrapper.isPlayingByRequestId(appName, requestId);
        } catch (Exception e) {
            Log.w(TAG, "isPlayingByRequestId() " + requestId + ", " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isRegistered(String eventId) {
        if(coreWrapper == null) {
            Log.v(TAG, "isRegistered() " + "coreWrapper null");
            return false;
        }

        Log.v(TAG, "isRegistered() " + eventId);
        // A cache hit returns true without asking the core. Because entries are never evicted
        // here, an event stays reported as registered even if the core later stops knowing it.
        if (registeredSet.contains(eventId)) {
            Log.v(TAG, "isRegistered() hit cache " + eventId);
            return true;
        }

        // Asks under the default app and event id, the same pair that registerProject(shortName,
        // path) registers with.
        boolean result = coreWrapper.isRegistered(defaultApp, eventId, defaultEventId);

        if (result) {
            registeredSet.add(eventId);
        }

        return result;
    }

    @Override
    public void pause(String appName, String event) {
        if(coreWrapper == null) {
            Log.v(TAG, "pause() " + "coreWrapper null");
            return;
        }

        Log.d(TAG, "pause(EventId: " + event + ")");
        coreWrapper.pause(appName, event);
        // framestart
        hapticTimer.start();
    }

    /**
     * Plays glove motor values at the given position.
     *
     * @param appName           application name
     * @param position          device position
     * @param length            ms(millisecond)
     * @return request id
     */
    @Override
    public int playGlove(final String appName, int position, int[] dotModes, int[] thumbDotModes, int[] indexDotModes, int durationMillis) {
        if(coreWrapper == null) {
            Log.v(TAG, "playGlove() " + "coreWrapper null");
            return -1;
        }

        // The request id is drawn here and returned to the caller, who can pass it to stop or
        // isPlayingByRequestId. The -1 returned when the core is missing marks failure.
        int requestId = RandomUtils.getRandom();
        String positionString = SimpleEvribexDevice.positionToString(position);
        Log.v(TAG, "playerimpl playGlove() " + appName + ", " + requestId + ", " + positionString);
        // The event name is built from the position string, so all glove plays at one position
        // share an event name and differ only by request id.
        coreWrapper.playGlove(appName, "playGlove" + positionString, requestId, positionString, dotModes, thumbDotModes, indexDotModes, durationMillis);

        // framestart
        hapticTimer.start();

        return requestId;
    }

    /**
     * play loop haptic
     *
     * @return request id
     */
    @Override
    public int playLoop(String appName, String eventId, float intensity, float duration, float angleX,
                        float offsetY, int interval, int maxCount) {

        Log.d(TAG, "playLoop(EventId: " + eventId
                + ", intensity: " + intensity
                + ", duration: " + duration
                + ", angleX: " + angleX
                + ", offsetY: " + offsetY
                + ", interval: " + interval
                + ", maxCount: " + maxCount + ")");
        // Draws a random request id and forwards every loop parameter unchanged.
        return playLoopWithRequestId(appName, eventId, RandomUtils.getRandom(), intensity, duration,
                angleX, offsetY, interval, maxCount);
    }

    @Override
    public int playLoopWithRequestId(String appName, String eventId, int requestId, float intensity,
                                     float duration, float angleX, float offsetY, int interval,
                                     int maxCount) {
        if(coreWrapper == null) {
            Log.v(TAG, "playLoopWithRequestId() " + "coreWrapper null");
            return -1;
        }

        Log.d(TAG, "playLoopWithRequestId(EventId: " + eventId
                + ", requestId: " + requestId
                + ", intensity: " + intensity
                + ", duration: " + duration
                + ", angleX: " + angleX
                + ", offsetY: " + offsetY
                + ", interval: " + interval
                + ", maxCount: " + maxCount + ")");

        // Returns the core's own result, not the request id passed in.
        int ret = coreWrapper.playLoopWithRequestId(
                appName, eventId, requestId, intensity, duration, angleX, offsetY, interval,
                maxCount);

        // framestart
        hapticTimer.start();

        return ret;
    }

    /**
     * Play on motor values, use this when you need custom number of motors
     *
     * @param position   PositionType to play
     * @param duration Duration.
     * @param motors motor values
     * @return request id
     */
    @Override
    public int playMotors(String appName, int position, int duration, int[] motors) {
        Log.i(TAG, "playMotors: " + appName + ", " + position + ", duration: " + duration
                + ", motors: "
                + motors.length);
        // Draws a fresh random request id. The callee returns that id on success and -1 on any
        // exception.
        return playMotorsWithRequestId(appName, RandomUtils.getRandom(), position, duration, motors);
    }

    /**
     * Play on motor values, use this when you need custom number of motors
     *
     * @param position   PositionType to play
     * @param duration Duration.
     * @param motors motor values
     * @return request id
     */
    @Override
    public int playMotorsV2(String appName, int position, int duration, int[] motors) {
        Log.i(TAG, "playMotorsV2: " + appName + ", " + position + ", duration: " + duration
                + ", motors: "
                + motors.length);
        // Same as playMotors but goes through the V2 layout rules, which may fall back to the V1
        // path for known array shapes.
        return playMotorsWithRequestIdV2(appName, RandomUtils.getRandom(), position, duration,
                motors);
    }

    /**
     * @hide
     */
    @Override
    public int playMotorsWithRequestId(String appName, int requestId, int position, int duration, int[] motors) {
        try {
            Log.i(TAG, "playMotorsWithRequestId: " + appName + ", " + position + ", duration: " + duration + ", motors: " + motors.length);
            String positionString = SimpleEvribexDevice.positionToString(position);

            // Position 0 is treated as a composite of front and back, with the motors array laid
            // out as 20 front values followed by 20 back values.
            if (position == 0) { // check composite
                int[] valuesF = new int[20];
                int[] valuesB = new int[20];

                boolean emptyF = true;
                boolean emptyB = true;

                // Only positive values are copied, so zero and negative entries leave their slot
                // at 0. Indices 0-19 go to the front and 20-39 to the back, and the loop ends at
                // the first positive value at index 40 or later. For example, motors[25] = 50 sets
                // valuesB[5] = 50.
                for (int i = 0; i < motors.length; i++) {
                    if (motors[i] > 0) {
                        if (i < 20) {
                            valuesF[i] = motors[i];
                            emptyF = false;
                        } else if (i < 40) {
                            valuesB[i - 20] = motors[i];
                            emptyB = false;
                        } else {
                            break;
                        }
                    }
                }

                // A side is submitted only if at least one positive value landed on it, so an
                // all-back pattern sends only the VestBack dot array. Both submissions share the
                // same request id.
                if (!emptyF) {
                    coreWrapper.submitDotArray(appName, "dotf", requestId, "VestFront", valuesF, duration);
                }

                if (!emptyB) {
                    coreWrapper.submitDotArray(appName, "dotb", requestId, "VestBack", valuesB, duration);
                }
            } else { // check others
                // Other positions use a single 20-slot array indexed like motors. A positive value
                // at index 20 or later throws, and the catch below turns that into a -1 return.
                int[] values = new int[20];
                for (int i = 0; i < motors.length; i++) {
                    if (motors[i] > 0) {
                        values[i] = motors[i];
                    }
                }
                coreWrapper.submitDotArray(appName, "dot", requestId, positionString, values, duration);
            }

            // framestart
            hapticTimer.start();

            return requestId;
        } catch (Exception e) {
            Log.e(TAG, "playMotors: ", e);
        }
        return -1;
    }

    /**
     * @hide
     */
    @Override
    public int playMotorsWithRequestIdV2(String appName, int requestId, int position, int duration, int[] motors) {
        try {
            Log.i(TAG, "playMotorsWithRequestIdV2: " + appName + ", " + position + ", duration: "
                    + duration + ", motors: " + motors.length);
            String positionString = SimpleEvribexDevice.positionToString(position);

            // Three array shapes keep the original 20-per-side layout and are handed to
            // playMotorsWithRequestId: positions 201 or 202 with exactly 20 values, position 0
            // with exactly 40 values, and positions 1 or 2 with exactly 6 values.
            boolean isX40X16FrontOrBack = (position == 201 || position == 202)  && motors.length == 20;
            boolean isX40X16Event = position == 0  && motors.length == 40;
            boolean isTactsuitX2Event = (position == 1 || position == 2)  && motors.length == 6;


            if(isX40X16FrontOrBack) {
                Log.i(TAG, "playMotorsWithRequestIdV2: isX40X16FrontOrBack Event: run playMotorsWithRequestId");
                return playMotorsWithRequestId(appName, requestId,position, duration,motors);
            } else if(isX40X16Event) {
                Log.i(TAG, "playMotorsWithRequestIdV2: X40,X16 Event: run playMotorsWithRequestId");
                return playMotorsWithRequestId(appName, requestId,position, duration,motors);
            } else if (isTactsuitX2Event) {
                Log.i(TAG, "playMotorsWithRequestIdV2: Tactosy2 Event: run playMotorsWithRequestId");
                return playMotorsWithRequestId(appName, requestId,position, duration,motors);
            }

            // Every other composite request is read as 16 front values followed by 16 back values,
            // and the values are still submitted in 20-slot arrays through the V2 core call.
            if (position == 0) { // check composite
                int[] valuesF = new int[20];
                int[] valuesB = new int[20];

                boolean emptyF = true;
                boolean emptyB = true;

                // Indices 0-15 fill the front and 16-31 the back, and the loop ends at the first
                // positive value at index 32 or later. For example, a 32-value array with
                // motors[20] = 80 sets valuesB[4] = 80. Non-positive values are skipped, as in V1.
                for (int i = 0; i < motors.length; i++) {
                    if (motors[i] > 0) {
                        if (i < 16) {
                            valuesF[i] = motors[i];
                            emptyF = false;
                        } else if (i < 32) {
                            valuesB[i - 16] = motors[i];
                            emptyB = false;
                        } else {
                            break;
                        }
                    }
                }

                if (!emptyF) {
                    coreWrapper.submitDotArrayV2(appName, "dotf", requestId, "VestFront", valuesF, duration);
                }

                if (!emptyB) {
                    coreWrapper.submitDotArrayV2(appName, "dotb", requestId, "VestBack", valuesB, duration);
                }
            } else { // check others
                // Other positions are copied index for index into a 20-slot array. A positive
                // value at index 20 or later throws and yields -1.
                int[] values = new int[20];
                for (int i = 0; i < motors.length; i++) {
                    if (motors[i] > 0) {
                        values[i] = motors[i];
                    }
                }
                coreWrapper.submitDotArrayV2(appName, "dot", requestId, positionString, values, duration);
            }

            // framestart
            hapticTimer.start();

            return requestId;
        } catch (Exception e) {
            Log.e(TAG, "playMotorsWithRequestIdV2: ", e);
        }
        return -1;
    }

    /**
     * Draw point in space with xy position and intensity
     *
     * @param position   PositionType to play
     * @param duration Duration.
     * @param x  x position array of points
     * @param y  y position array of points
     * @param intensity intensity array of points
     * @return request id
     */
    @Override
    public int playPath(String appName, int position, int duration, float[] x, float[] y, int[] intensity) {
        Log.i(TAG, "playPath: " + appName + ", " + position + ", duration: " + duration + ", x: " + x.length + ", y: " + y.length + ", intensity: " + intensity.length);
        // Draws a fresh random request id and returns the callee's result: that id on success, -1
        // on failure.
        return playPathWithRequestId(appName, RandomUtils.getRandom(), position, duration, x, y, intensity);
    }

    /**
     * Draw point in space with xy position and intensity V2.
     *
     * @param position   PositionType to play
     * @param duration Duration.
     * @param x  x position array of points
     * @param y  y position array of points
     * @param intensity intensity array of points
     * @return request id
     */
    @Override
    public int playPathV2(String appName, int position, int duration, float[] x, float[] y, int[] intensity) {
        Log.i(TAG, "playPathV2: " + appName + ", " + position + ", duration: " + duration + ", x: " + x.length + ", y: " + y.length + ", intensity: " + intensity.length);
        return playPathWithRequestIdV2(appName, RandomUtils.getRandom(), position, duration, x, y, intensity);
    }

    /**
     * @hide
     */
    @Override
    public int playPathWithRequestId(String appName, int requestId, int position, int duration, float[] x, float[] y, int[] intensity) {
        try {
            Log.i(TAG, "playPath: " + appName + ", " + position + ", requestId: " + requestId + ", duration: " + duration + ", x: " + x.length + ", y: " + y.length + ", intensity: " + intensity.length);
            String positionString = SimpleEvribexDevice.positionToString(position);
            // The arrays are passed to the core as they are, with the event name "path" and the
            // numeric position turned into the core's position string.
            coreWrapper.submitPathArray(appName, "path", requestId, positionString, x, y, intensity, duration);

            // framestart
            hapticTimer.start();

            return requestId;
        } catch (Exception e) {
            Log.e(TAG, "playPathWithRequestId: ", e);
        }
        return -1;
    }

    /**
     * Draw point in space with xy position and intensity V2.
     *
     * @hide
     */
    @Override
    public int playPathWithRequestIdV2(String appName, int requestId, int position, int duration, float[] x, float[] y, int[] intensity) {
        try {
            Log.i(TAG, "playPathV2: " + appName + ", " + position + ", requestId: " + requestId + ", duration: " + duration + ", x: " + x.length + ", y: " + y.length + ", intensity: " + intensity.length);
            String positionString = SimpleEvribexDevice.positionToString(position);
            // Same as playPathWithRequestId except that the V2 core call receives the arrays.
            coreWrapper.submitPathArrayV2(appName, "path", requestId, positionString, x, y, intensity, duration);

            // framestart
            hapticTimer.start();

            return requestId;
        } catch (Exception e) {
            Log.e(TAG, "playPathV2: ", e);
        }
        return -1;
    }

    @Override
    public int playWithRequestId(String appName, String event, int requestId, float intensity,
                                 float duration, float angleX, float offsetY) {
        if(coreWrapper == null) {
            Log.v(TAG, "playWithRequestId() " + "coreWrapper null");
            return -1;
        }

        Log.d(TAG, "playWithRequestId(EventId: " + event + ", requestId: " + requestId + ")");
        // Returns the core's result as it is. The -1 above is used only when the core is missing.
        int ret = coreWrapper.playWithRequestId(appName, event, requestId, intensity, duration,
                angleX, offsetY);

        // framestart
        hapticTimer.start();

        return ret;
    }

    /**
     * Play haptic starting at a specific time offset.
     *
     * @param offsetTime start time in milliseconds
     */
    @Override
    public int playWithStartTime(String appName, String eventId, int requestId, int offsetTime,
                                 float intensity, float duration, float offsetAngleX, float offsetY) {
        if(coreWrapper == null) {
            Log.v(TAG, "playWithStartTime() " + "coreWrapper null");
            return -1;
        }

        Log.d(TAG, "playWithStartTime(EventId: " + eventId + ", startMillis: " + offsetTime + ")");
        // The core starts the pattern offsetTime milliseconds in. The requestId is supplied by the
        // caller rather than drawn here.
        int ret = coreWrapper.playWithStartTime(
                appName, eventId, requestId, offsetTime, intensity, duration, offsetAngleX,
                offsetY);

        // framestart
        hapticTimer.start();

        return ret;
    }

    /**
     * Registers audio patterns.
     */
    public void registerAudioPatterns(String key, String path) {
        if(coreWrapper == null) {
            Log.v(TAG, "registerAudioPatterns() " + "coreWrapper null");
            return;
        }

        // Registers under the default app and event id. Unlike registerProject, it does not start
        // the timer, because registration alone plays nothing.
        coreWrapper.registerAudio(defaultApp, key, defaultEventId, path);
    }

    /**
     * @hide
     */
    @Override
    public void registerProjectReflected(String reflectedKey, String path) {
        if(coreWrapper == null) {
            Log.v(TAG, "registerProjectReflected() " + "coreWrapper null");
            return;
        }

        Log.v(TAG, "registerProjectReflected() " + reflectedKey + ", " + path);
        // Registers under the default app and event id, then starts the timer as the other project
        // registration does.
        coreWrapper.registerProjectReflected(defaultApp, reflectedKey, defaultEventId, path);

        // framestart
        hapticTimer.start();
    }

    @Override
    public void resume(String appName, String event) {
        if(coreWrapper == null) {
            Log.v(TAG, "resume() " + "coreWrapper null");
            return;
        }

        Log.d(TAG, "resume(EventId: " + event + ")");
        coreWrapper.resume(appName, event);
        // framestart
        hapticTimer.start();
    }

    /**
     * Sets the callback notified on status changes.
     */
    @Override
    public void setStatusChangeCallback(HapticPlayerCallback eventCallback) {
        // When the core is missing, the callback is not stored, so onCheck keeps returning early
        // and no checks run.
        if(coreWrapper == null) {
            Log.v(TAG, "setStatusChangeCallback() " + "coreWrapper null");
            return;
        }

        hapticPlayerCallback = eventCallback;
    }

    @Override
    public boolean stop(String appName, int requestId) {
        if(coreWrapper == null) {
            Log.v(TAG, "stop() " + "coreWrapper null");
            return false;
        }

        Log.v(TAG, "stop() " + appName + ", " + requestId);
        // Stops a single request by id. The method returns true once the call has been forwarded,
        // without asking the core whether that id was playing.
        coreWrapper.turnOff(appName, requestId);
        // framestart
        hapticTimer.start();
        return true;
    }

    /**
     * stop all events
     */
    @Override
    public boolean stopAll() {
        // Delegates to turnOffAll and returns true even when the core is missing and nothing was
        // stopped.
        turnOffAll();
        return true;
    }

    @Override
    public boolean stopByEventId(String appName, String eventId) {
        if(coreWrapper == null) {
            Log.v(TAG, "stopByEventId() " + "coreWrapper null");
            return false;
        }

        Log.v(TAG, "stopByEventId() " + appName + ", " + eventId);
        // Returns true after forwarding, whatever the core did with the event id.
        coreWrapper.stopByEventId(appName, eventId);
        // framestart
        hapticTimer.start();
        return true;
    }

    /**
     * submit event as "eventId"
     */
    @Override
    public void submitRegisteredWithTime(String eventId, int startTime) {
        if(coreWrapper == null) {
            Log.v(TAG, "submitRegisteredWithTime() " + "coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegisteredWithTime: " + eventId + ", " + startTime);
        // Starts the registered event under the default app and event id, beginning at startTime
        // in the pattern.
        coreWrapper.submitRegisteredWithTime(defaultApp, eventId, defaultEventId, startTime);
        // framestart
        hapticTimer.start();
    }

    /**
     * stop all
     */
    @Override
    public void turnOffAll() {
        if(coreWrapper == null) {
            Log.v(TAG, "turnOffAll() " + "coreWrapper null");
            return;
        }

        Log.v(TAG, "turnOffAll()");
        // The timer is started even after stopping everything, so the next check can see the idle
        // state, notify the callback and stop the timer.
        coreWrapper.turnOffAll();
        // framestart
        hapticTimer.start();
    }

    private void registerProject(String appName, String shortName, int registeredId, String path) {
        if(coreWrapper == null) {
            Log.v(TAG, "registerProject() " + "coreWrapper null");
            return;
        }

        Log.v(TAG, "registerProject() " + shortName + ", " + registeredId);
        coreWrapper.registerProject(appName, shortName, registeredId, path);
        // framestart
        hapticTimer.start();
    }

    @Override
    public void submitDot(String key, String position, int[] indexes, int[] values, int durationMillis) {
        if(coreWrapper == null) {
            Log.v(TAG, "submitDot() " + "coreWrapper null");
            return;
        }

        // The indexes and values arrays are parallel: values[i] goes to slot indexes[i] of a
        // 20-slot array. An index outside 0..19, or a values array shorter than indexes, throws.
        int[] valuesIn = new int[20];
        for (int i = 0; i < indexes.length; i++) {
            Log.v(TAG, "submitDot: " + indexes[i] + ", " + values[i]);
            valuesIn[indexes[i]] = values[i];
        }

        coreWrapper.submitDotArray(defaultApp, key, defaultEventId, position, valuesIn, durationMillis);
        // framestart
        hapticTimer.start();
    }

    @Override
    public void submitPath(String key, String position, float[] x, float[] y, int[] intensity, int durationMillis) {
        if(coreWrapper == null) {
            Log.v(TAG, "submitPath() " + "coreWrapper null");
            return;
        }

        // The loop only logs each point. It reads x and y at every intensity index, so those
        // arrays must be at least as long as intensity.
        for (int i = 0; i < intensity.length; i++) {
            Log.v(TAG, "submitPath: " + x[i] + ", " + y[i] + ", " + intensity[i]);
        }
        coreWrapper.submitPathArray(defaultApp, key, defaultEventId, position, x, y, intensity, durationMillis);
        // framestart
        hapticTimer.start();
    }

    @Override
    public int play(String appName, String key, float intensity, float duration, float offsetAngleX, float offsetY) {
        // Each call gets a new random request id, which the core result carries back to the
        // caller.
        return playWithRequestId(appName, key, RandomUtils.getRandom(), intensity, duration, offsetAngleX, offsetY);
    }

    /**
     * The key appears only in the log; the core stops the request by id under the default app.
     */
    private void turnOff(String key, int requestId) {
        if(coreWrapper == null) {
            Log.v(TAG, "turnOff() " + "coreWrapper null");
            return;
        }

        Log.v(TAG, "turnOff() " + key + ", " + requestId);
        coreWrapper.turnOff(defaultApp, requestId);
        // framestart
        hapticTimer.start();
    }

    @Override
    public void submitRegistered(String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY) {
        // Uses the default app and the default event id for both the key and the alternate key.
        submitRegistered(defaultApp, key, defaultEventId, altKey, defaultEventId, intensity, duration, offsetAngleX, offsetY);
    }

    private void submitRegistered(String appName, String key, int registeredId, String altKey, int altRegisteredId, float intensity, float duration, float offsetAngleX, float offsetY) {
        if(coreWrapper == null) {
            Log.v(TAG, "submitRegistered() " + "coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegistered: " + key + ", " + altKey + ", " + intensity + ", " + duration + ", " + offsetAngleX + ", " + offsetY);
        // The alternate key and id go to the core together with the scaling and offset values.
        coreWrapper.submitRegisteredWithOption(appName, key, registeredId, altKey, altRegisteredId, intensity, duration, offsetAngleX, offsetY);
        // framestart
        hapticTimer.start();
    }
}
