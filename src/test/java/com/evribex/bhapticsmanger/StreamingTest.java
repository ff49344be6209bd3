/*
 * Drives haptic streaming from the app to player hosts started on fixed test addresses, using a
 * Robolectric activity. Each test starts hosts through host(), which records them so tearDown
 * shuts every one down afterwards. A streamer then scans candidate addresses, waits until the
 * wanted address appears among its hosts, and connects. Assertions read the raw frames a host
 * received, its connection counter, and config.json in the activity's files directory, where the
 * streamer keeps its auto-start flag and saved hosts. Waits use Await.until with a named
 * condition, and fixed sleeps appear only where a test must show that something does not happen.
 */
package com.evribex.bhapticsmanger;

import android.app.Activity;

import com.evribex.Await;
import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.model.PositionType;
import com.evribex.player.EvribexPlayerService;
import com.evribex.service.StreamHost;
import com.evribex.streaming.PlayerHost;
import com.evribex.suit.Suit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Streaming frames to PC player hosts, in stand-alone mode (only on stubs/lan). */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    private Activity activity;
    /**
     * Every host started by a test, kept so tearDown can shut it down even when an assertion fails
     * midway.
     */
    private final List<PlayerHost> hosts = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Marks the player service's bind action as unbindable, so any bind request for it is
        // refused during the test.
        shadowOf(activity.getApplication()).declareActionUnbindable(EvribexPlayerService.ACTION);
    }

    @After
    public void tearDown() throws Exception {
        for (PlayerHost host : hosts) {
            host.shutdown();
        }
    }

    private PlayerHost host(String ip) throws Exception {
        PlayerHost host = PlayerHost.start(ip);
        hosts.add(host);
        return host;
    }

    /**
     * Linear scan of the streamer's current host list by address; it returns true as soon as one
     * host's IP matches.
     */
    private static boolean found(HapticStreamer streamer, String ip) {
        for (StreamHost host : streamer.getHosts()) {
            if (host.getIp().equals(ip)) return true;
        }
        return false;
    }

    /** A streamer connected to the host at ip, found by its scan. */
    private DefaultHapticStreamer connectedStreamer(String ip) {
        DefaultHapticStreamer streamer = new DefaultHapticStreamer(activity);
        streamer.refreshCandidateIps();
        // connect is called only after the scan has listed the address.
        Await.until("host found", () -> found(streamer, ip));
        assertTrue(streamer.connect(ip));
        return streamer;
    }

    /**
     * Parses a frame as JSON and returns the first element of its submit array; it throws
     * JSONException if the frame lacks that shape.
     */
    private static JSONObject submitted(String frame) throws Exception {
        return new JSONObject(frame).getJSONArray("submit").getJSONObject(0);
    }

    private File configFile() {
        return new File(activity.getFilesDir(), "config.json");
    }

    private JSONObject config() throws Exception {
        return new JSONObject(FileUtils.readFile(configFile()));
    }

    @Test
    public void theGameStreamsPlaybackToAFoundHost() throws Exception {
        PlayerHost host = host("10.77.0.20");
        Suit.grantBluetooth(activity.getApplication());
        Suit vest = Suit.bond("AA:00:00:00:00:01", "TactSuitX40", new byte[]{70, 0}, 90);
        SdkRequestHandler sdk = new SdkRequestHandler(activity);
        // Waits until the bonded suit has received at least two motor frames before the SDK starts
        // streaming.
        Await.until("suit ready", () -> vest.motorFrames().size() >= 2);

        sdk.toggleStreamingEnable();
        assertTrue(sdk.isStreamingEnable());
        Await.until("host found", () -> sdk.getStreamingHosts().stream().anyMatch(h -> h.getIp().equals("10.77.0.20")));
        sdk.connectStreamHost("10.77.0.20");
        Await.until("host connected", () -> sdk.getStreamingHosts().stream().anyMatch(h -> h.getIp().equals("10.77.0.20") && h.isConnected()));
        // Twenty motor slots with only index 3 set, so the frame the host gets must carry exactly
        // one dot point: index 3 at intensity 90.
        int[] front = new int[20];
        front[3] = 90;
        sdk.playMotors("com.game", 201, 200, front);

        Await.until("frame", () -> host.frames.stream().anyMatch(f -> f.contains("\"dotPoints\":[{\"index\":3,\"intensity\":90}]")));
        sdk.toggleStreamingEnable();
        assertFalse(sdk.isStreamingEnable());
        // Turning streaming off must both close the host's side and mark every listed host as not
        // connected.
        Await.until("host dropped", () -> host.getConnections().isEmpty()
                && sdk.getStreamingHosts().stream().noneMatch(StreamHost::isConnected));
        // Turning streaming off also clears the saved hosts kept in config.json.
        assertEquals("", config().getString("savedHosts"));
        sdk.quit();
    }

    @Test
    public void anAllZeroStatusIsSentAsTurnOff() throws Exception {
        PlayerHost host = host("10.77.0.30");
        DefaultHapticStreamer streamer = connectedStreamer("10.77.0.30");

        // A 20-byte all-zero vest-back status, expected as a turnOff submission, followed by a
        // three-byte head status expected to yield exactly one dot point of intensity 50.
        streamer.stream(PositionType.VestBack, new byte[20]);
        streamer.stream(PositionType.Head, new byte[]{0, 50, -1});

        Await.until("two frames", () -> host.frames.size() == 2);
        assertEquals("turnOff", submitted(host.frames.get(0)).getString("type"));
        JSONObject head = submitted(host.frames.get(1)).getJSONObject("frame");
        assertEquals(1, head.getJSONArray("dotPoints").length());
        assertEquals(50, head.getJSONArray("dotPoints").getJSONObject(0).getInt("intensity"));
        // Switching auto-start off also clears saved hosts, as the auto-start test checks, so the
        // connection made here is not left saved.
        streamer.setAutoStart(false);
    }

    @Test
    public void autoStartConnectsOnlySavedHostsAcrossARestartAndOffForgetsThem() throws Exception {
        PlayerHost saved = host("10.77.0.40");
        PlayerHost other = host("10.77.0.41");
        DefaultHapticStreamer first = new DefaultHapticStreamer(activity);
        first.setAutoStart(true);
        first.refreshCandidateIps();
        Await.until("hosts found", () -> found(first, "10.77.0.40") && found(first, "10.77.0.41"));
        first.connect("10.77.0.40");
        // Connecting while auto-start is on writes the host into savedHosts in config.json.
        Await.until("host saved", () -> FileUtils.readFile(configFile()).contains("\"savedHosts\":\"10.77.0.40,\""));

        // A second streamer on the same activity models an app restart and must read back the
        // persisted auto-start flag.
        DefaultHapticStreamer restarted = new DefaultHapticStreamer(activity);
        assertTrue(restarted.getAutoStart());
        restarted.refreshCandidateIps();

        // A count of two means one connection from the first streamer and one made automatically
        // by the restarted streamer after its scan.
        Await.until("saved host connected again", () -> saved.connections.get() == 2);
        // Gives the restarted streamer time to connect to the unsaved host, so the zero count
        // below shows it really never did.
        Thread.sleep(300);
        assertEquals(0, other.connections.get());
        // Both streamers are switched off, then the flag and the saved list in config.json are
        // checked as cleared.
        restarted.setAutoStart(false);
        first.setAutoStart(false);
        assertFalse(config().getBoolean("isAutoStart"));
        assertEquals("", config().getString("savedHosts"));
        Await.until("connections closed", () -> saved.getConnections().isEmpty());
    }

    @Test
    public void aSavedHostThatDropsIsReconnected() throws Exception {
        PlayerHost host = host("10.77.0.50");
        DefaultHapticStreamer streamer = connectedStreamer("10.77.0.50");

        // Closes the host's side of every open connection.
        host.dropConnections();

        Await.until("disconnected", () -> !streamer.canStream());
        // A count of two means the streamer reconnected on its own after the drop.
        Await.until("reconnected", () -> host.connections.get() == 2 && streamer.canStream());

        streamer.dispose();
        Await.until("closed", () -> host.getConnections().isEmpty());
        // Leaves time for any reconnect attempt after dispose; the counter staying at two shows
        // none was made.
        Thread.sleep(3500);
        assertEquals("a disposed streamer reconnects nothing", 2, host.connections.get());
        // Clears auto-start and the saved host this test created.
        streamer.setAutoStart(false);
    }
}
