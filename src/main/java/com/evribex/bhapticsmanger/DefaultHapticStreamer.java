/*
 * Streams haptic frames as JSON text over WebSockets to hosts on port 15881 and finds those hosts
 * by probing every address of the local subnet. refreshCandidateIps fills the hosts map from pool
 * workers, and with auto start on it connects any host that is also saved. The stream methods send
 * each frame to every socket in connectionList. A successful handshake on a discovered host saves
 * it to the config store as a comma-joined string, and a dropped or failed saved host is retried
 * every 3 s until it is unsaved or dispose runs.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import com.evribex.bhapticsmanger.utils.NetworkUtils;
import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.StreamHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultHapticStreamer implements HapticStreamer {

    public final static String TAG = LogUtils.makeLogTag(DefaultHapticStreamer.class);
    /**
     * Shared empty array, used as pathPoints and register in every request and only ever passed as
     * a value here.
     */
    private static JSONArray EMPTY_JSON_ARRAY = new JSONArray();
    /**
     * Socket connects give up after 5000 ms, so a blocking connect() on an unreachable host
     * returns within that bound plus the handshake.
     */
    private WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);
    /**
     * Runs the 254 scan workers, ten at a time. After dispose shuts it down, submit throws and
     * refreshCandidateIps logs each rejection.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(10);
    private HapticStreamerCallback callback = null;
    private ConfigStore configStore;
    /**
     * Read from the config at construction and written back by setAutoStart.
     */
    private boolean isAutoStart;
    /**
     * Keyed by IP. hosts holds discovered hosts, connectionList holds open sockets, and
     * savedHostSet holds hosts that get retried after a drop, until dispose. All three are
     * changed by scan workers and socket threads at once.
     */
    private Map<String, StreamHost> hosts = new ConcurrentHashMap<>();
    private Map<String, WebSocket> connectionList = new ConcurrentHashMap<>();
    private Set<String> savedHostSet = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so reconnect threads see dispose without locking.
     */
    private volatile boolean disposed = false;

    @Override
    public void stream(PositionType position, List<DotPoint> dotPoints) {
        // With no open socket the frame is dropped, not queued.
        if(!canStream()) {
            Log.v(TAG, "stream: ignore no connected evriBex Player." + position);
            return;
        }

        try {
            JSONObject submitObject = new JSONObject();
            // An empty list turns the position off, e.g. an empty Vest list sends
            // {"submit":[{"key":…,"type":"turnOff"}],"register":[]} with the key taken from
            // position.toString().
            if (dotPoints.size() == 0) {
                submitObject.put("key", position.toString());
                submitObject.put("type", "turnOff");
            } else {
                submitObject.put("key", position.toString());
                submitObject.put("type", "frame");

                JSONObject frame = new JSONObject();
                // Fixed at 60 ms however often stream is called.
                frame.put("durationMillis", 60);
                frame.put("position", position.toString());
                frame.put("pathPoints", EMPTY_JSON_ARRAY);
                JSONArray dotPointsJSONArray = new JSONArray();
                for (DotPoint dotObject : dotPoints) {
                    JSONObject item = new JSONObject();
                    item.put("index", dotObject.getIndex());
                    item.put("intensity", dotObject.getIntensity());
                    dotPointsJSONArray.put(item);
                }

                frame.put("dotPoints", dotPointsJSONArray);
                submitObject.put("frame", frame);
            }

            JSONArray submitArray = new JSONArray(Arrays.asList(submitObject));
            JSONObject request = new JSONObject();
            request.put("submit", submitArray);
            request.put("register", EMPTY_JSON_ARRAY);

            String body = request.toString();
            // The same body goes to every open socket. A failing send is logged and the rest still
            // receive it.
            for (WebSocket socket : connectionList.values()) {
                try {
                    socket.sendText(body);
                } catch (Exception e) {
                    Log.w(TAG, "stream: failed to send " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "stream: error, " + e.getMessage(), e);
        }
    }

    @Override
    public void stream(PositionType position, byte[] dotPoints) {
        if(!canStream()) {
            Log.v(TAG, "stream: ignore no connected evriBex Player." + position);
            return;
        }

        List<DotPoint> points = new ArrayList<>();
        Log.v(TAG, "stream: " + position);
        for (int i = 0; i < dotPoints.length; i++) {
            byte intensity = dotPoints[i];
            if(intensity > 0) {
                DotPoint dotPoint = new DotPoint(i, intensity);
                points.add(dotPoint);
            }
        }

        stream(position, points);
    }

    /**
     * Loads settings and saved hosts only. No connection is opened until refreshCandidateIps or
     * connect runs.
     */
    public DefaultHapticStreamer(Context mContext) {
        configStore = new ConfigStore(mContext, "config.json");
        this.isAutoStart = configStore.getBoolean("isAutoStart", false);

        initializeSavedHosts();
    }

    /**
     * Called from onConnected, so each handshake with a discovered host is persisted at once.
     */
    private void addHost(String host) {
        savedHostSet.add(host);
        saveHosts();
    }

    private void initializeSavedHosts() {
        String results = configStore.getString("savedHosts", null);
        if(results != null) {
            // The isEmpty check skips blanks such as those between doubled commas.
            for (String host: results.split(",")) {
                if(host != null && !host.isEmpty()) {
                    savedHostSet.add(host);
                }
            }
        }
    }

    /**
     * Retries after 3 s, and only while the host is still saved and the streamer not disposed.
     * The check is repeated after the sleep because disconnect() may unsave the host meanwhile. A
     * failed connect calls this again, so retries repeat every 3 s.
     */
    private void reconnect(final String host) {
        if(disposed || !savedHostSet.contains(host)) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    Log.d(TAG, "try connect: " + host);
                    if(!disposed && savedHostSet.contains(host)) connect(host);
                } catch (Exception e) {
                    Log.e(TAG, "reconnect : " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Skips the config write when the host was not saved.
     */
    private void removeHost(String host) {
        if(!savedHostSet.contains(host)) return;

        savedHostSet.remove(host);
        saveHosts();
    }

    /**
     * Synchronized so that the last write holds every host saved before it.
     */
    private synchronized void saveHosts() {
        // Builds "a,b," with a trailing comma, in set iteration order. initializeSavedHosts
        // tolerates this format.
        String hostString = "";
        for (String host: savedHostSet) {
            hostString += host + ",";
        }

        configStore.setString("savedHosts", hostString);
    }

    @Override
    public boolean canStream() {
        // True while at least one socket is stored. Sockets leave the map on disconnect, drop and
        // dispose.
        return connectionList.size() > 0;
    }

    @Override
    public boolean connect(final String host) {
        // Refuses a second socket for a host already stored, returning false without retry.
        if(connectionList.get(host) != null) {
            Log.w(TAG, "connect: failed. " + host + " has connection already.");
            return false;
        }

        try {
            Log.d(TAG, "connect to: " + host);

            WebSocket socket = this.factory.createSocket("ws://" + host + ":15881/v2/feedbacks?app_id=com.evribex.android-streamer&app_name=android-streaming");
            socket.addListener(new WebSocketAdapter() {

                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);
                    Log.d(TAG, "onConnected: " + host);

                    // Only hosts already in the hosts map are marked connected and saved. A host
                    // connected without discovery is not saved, so it is never retried.
                    StreamHost streamHost = hosts.get(host);
                    if(streamHost != null) {
                        streamHost.setConnected(true);
                        addHost(host);
                    }

                    if(callback != null) callback.onConnect(host);
                }

                @Override
                public void onDisconnected(WebSocket websocket,
                                           WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame,
                                           boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    // Removed first so canStream and later connect calls see the host as free.
                    connectionList.remove(host);

                    StreamHost streamHost = hosts.get(host);
                    if(streamHost != null) {
                        streamHost.setConnected(false);
                    }

                    Log.d(TAG, "onDisconnected: " + host);

                    if(callback != null) callback.onDisconnect(host);
                    // Does nothing unless the host is still saved and the streamer not disposed.
                    reconnect(host);
                }
            });

            // Connects on this thread, blocking until the handshake finishes or fails.
            // The socket is stored only after a successful handshake, so onConnected may fire
            // before it is in connectionList.
            connectionList.put(host, socket.connect());

            return true;
        } catch (Exception e) {
            Log.e(TAG, "connect: " + e.getMessage(), e);

            // A failed connect to a saved host schedules another attempt, giving the 3 s retry
            // loop.
            reconnect(host);
        }

        return false;
    }

    @Override
    public boolean disconnect(String host) {
        // Unsaving before closing means the onDisconnected callback's reconnect finds the host
        // gone and does not retry.
        removeHost(host);

        // Returns true only when a socket existed and closing it did not throw.
        if(connectionList.containsKey(host)) {
            WebSocket socket = connectionList.remove(host);
            try {
                socket.disconnect();
                return true;

            } catch (Exception e) {
                Log.w(TAG, "disconnect: " + e.getMessage(), e);
            }
        }

        return false;
    }

    @Override
    public void dispose() {
        // Set before closing sockets so the reconnects triggered by their onDisconnected callbacks
        // stop at the disposed check.
        disposed = true;
        for (WebSocket socket: connectionList.values()) {
            Log.d(TAG, "dispose() ");
            try {
                socket.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "dispose: ", e);
            }
        }

        // Saved hosts stay saved for the next start, but a disposed streamer reconnects none, and
        // its scan stops.
        connectionList.clear();
        executor.shutdownNow();
    }

    @Override
    public boolean getAutoStart() {
        return this.isAutoStart;
    }

    @Override
    public Collection<StreamHost> getHosts() {
        // Live view of the concurrent map, so it changes while a scan is running.
        return hosts.values();
    }

    @Override
    public void refreshCandidateIps() {
        String localIp = NetworkUtils.getMySubnet();

        // remove disconnected devices

        List<String> deleteList = new ArrayList<>();
        // Hosts not connected are dropped so the scan rediscovers them and fires onDiscover again.
        // Connected hosts stay.
        for (final StreamHost h: hosts.values()) {
            if(!h.isConnected()) {
                deleteList.add(h.getIp());
            }
        }

        for (String ip: deleteList) {
            hosts.remove(ip);
        }

        // no subnet known, nothing to scan
        if(localIp == null) return;

        // One worker per address from 1 to 254. The network address 0 and broadcast address 255
        // are skipped.
        for (int i = 1; i < 255; i++) {
            final String host = localIp + i;
            try {
                Callable<String> worker = new Callable<String>() {
                    @Override
                    public String call() {
                        // Known hosts, which after the purge are the connected ones, are not
                        // probed.
                        if(hosts.containsKey(host)) return null;

                        if (NetworkUtils.isReachableByTcp(host, 15881)) {
                            // Checked again because another refresh may run alongside and add the
                            // same host during the probe.
                            if(!hosts.containsKey(host)) {
                                StreamHost newHost = new StreamHost(host);
                                hosts.put(host, newHost);
                            }

                            if(callback != null) {
                                callback.onDiscover(host);
                            }

                            Log.v(TAG, "refreshCandidateIps() found : " + host);
                            // Auto start only connects hosts already saved. connect blocks this
                            // pool thread until the handshake ends.
                            if(isAutoStart) {
                                Log.v(TAG, "try connect(): " + host);
                                if(savedHostSet.contains(host)) {
                                    connect(host);
                                }
                            }
                        }

                        return null;
                    }
                };

                executor.submit(worker);
            } catch (Exception e) {
                Log.i(TAG, "checkHosts: ", e);
            }
        }
    }

    @Override
    public void setAutoStart(boolean autoConnect) {
        // Persisted at once, so the next construction starts with this value.
        this.isAutoStart = autoConnect;
        configStore.setBoolean("isAutoStart", autoConnect);

        // Turning auto start off disconnects every known host. Via disconnect it also unsaves each
        // one, so none is retried or auto-connected until a manual connect succeeds again.
        if(!isAutoStart) {
            for (StreamHost host: hosts.values()) {
                disconnect(host.getIp());
            }
        }
    }

    @Override
    public void setCallback(HapticStreamerCallback callback) {
        // May be null. Every call site checks for null before use.
        this.callback = callback;
    }
}
