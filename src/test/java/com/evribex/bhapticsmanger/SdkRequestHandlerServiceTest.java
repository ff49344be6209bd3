/*
 * Robolectric tests of SdkRequestHandler when the player service can be bound:
 * EvribexPlayerService.install gives a Player that records what reaches it. Each test checks that
 * SDK calls arrive there, that queries answer from it, and what happens after the binding is lost
 * or the SDK quits. Bindings are delivered on the main looper, so tests call idle before relying
 * on them. Play requests go out from the SDK's timer thread, so tests poll with Await.until before
 * reading Player fields.
 */
package com.evribex.bhapticsmanger;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import com.evribex.Await;
import com.evribex.player.EvribexPlayerService;
import com.evribex.player.EvribexPlayerService.Player;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The haptics SDK with the player app installed. */
@RunWith(RobolectricTestRunner.class)
public class SdkRequestHandlerServiceTest {
    /**
     * Two events in order, shoot then hit, which getEventList is expected to return in that order;
     * the rebind test edits only the version.
     */
    static final String MAPPING = "{\"workspaceId\":\"ws-1\",\"version\":3,\"hapticMappings\":["
            + "{\"key\":\"shoot\"},{\"key\":\"hit\"}]}";
    static final String APP = "com.game";

    private Activity activity;
    private Player player;
    private SdkRequestHandler sdk;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = EvribexPlayerService.install(activity.getApplication());
        sdk = new SdkRequestHandler(activity);
        // Lets the bind land before initialize, so most tests start from a bound, initialized SDK.
        idle();
        sdk.initialize(APP, "key-1", MAPPING);
    }

    private static void idle() {
        // Runs all tasks posted to the main looper, which is where Robolectric delivers service
        // connections.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void loseService() {
        List<ServiceConnection> connections = shadowOf(activity.getApplication()).getBoundServiceConnections();
        // Takes the most recent binding, the one made by the latest handler, and reports the
        // service gone on it.
        ServiceConnection connection = connections.get(connections.size() - 1);
        connection.onServiceDisconnected(new ComponentName(EvribexPlayerService.PACKAGE, "x"));
    }

    @Test
    public void initializeIsQueuedUntilBoundThenSentAndAsksPermission() {
        // A handler whose bind has not been delivered yet, so its initialize has to wait.
        SdkRequestHandler early = new SdkRequestHandler(activity);
        player.initialized.clear();
        early.initialize("com.early", "key-2", MAPPING);
        // Nothing reaches the player before the looper runs; the call is held until the connection
        // is up.
        assertFalse(player.initialized.containsKey("com.early"));

        idle();

        assertEquals(MAPPING, player.initialized.get("com.early"));
        assertTrue(early.isEvribexUser());
        assertFalse(early.isLegacyMode());
        // Once bound, the SDK asks the activity for the Bluetooth connect permission.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void playRequestsReachTheServiceFromTheTimer() {
        // Calls that take a request id return it unchanged; the others return ids the SDK picks.
        int id = sdk.playWithRequestId(APP, "shoot", 42, 0.5f, 1f, 0f, 0f);
        int start = sdk.playWithStartTime(APP, "hit", 43, 250, 1f, 1f, 0f, 0f);
        int loop = sdk.playLoopWithRequestId(APP, "hit", 44, 1f, 1f, 0f, 0f, 100, 3);
        int motors = sdk.playMotors(APP, 0, 100, new int[]{10, 0, 30});
        int path = sdk.playPath(APP, 1, 100, new float[]{0.5f}, new float[]{0.5f}, new int[]{80});
        int glove = sdk.playGlove(APP, 8, new int[]{1}, new int[]{2}, new int[]{3});
        int offset = sdk.play(APP, "hit", 300);

        assertEquals(42, id);
        assertEquals(43, start);
        assertEquals(44, loop);
        // Seven calls give seven received commands starting with "play"; they come from the timer
        // thread, so the count is polled.
        Await.until("seven plays", () -> player.received.stream().filter(c -> c.startsWith("play")).count() == 7);
        assertEquals("shoot", player.playing.get(42).event);
        assertTrue(player.received.contains("playWithStartTime hit 43 start=250"));
        assertTrue(player.received.contains("playLoopWithRequestId hit 44 interval=100 maxCount=3"));
        assertArrayEquals(new int[]{10, 0, 30}, player.playing.get(motors).motors);
        // Position 1 of playPath arrives at the player as ForearmL.
        assertEquals("ForearmL", player.playing.get(path).position);
        assertTrue(glove >= 0);
        assertTrue(player.received.contains("playGlove 8 [1]"));
        // play with an offset is sent as playWithStartTime, with the id play returned and the
        // offset as start time.
        assertTrue(player.received.contains("playWithStartTime hit " + offset + " start=300"));
    }

    @Test
    public void stopPauseAndQueriesAnswerFromTheService() {
        sdk.playWithRequestId(APP, "shoot", 7, 1f, 1f, 0f, 0f);
        int motors = sdk.playMotors(APP, 0, 100, new int[]{100, 20});
        // Both plays must reach the player before the queries, which the SDK answers from it.
        Await.until("plays", () -> player.playing.size() == 2);

        assertTrue(sdk.isPlayingByRequestId(APP, 7));
        assertTrue(sdk.isPlayingByEventId(APP, "shoot"));
        assertTrue(sdk.isAnythingPlaying());
        assertEquals(Arrays.asList("shoot", "hit"), sdk.getEventList(APP));
        // The first Vest motor reads 100 from the playMotors call at position 0.
        assertEquals(100, sdk.getPositionStatus("Vest")[0]);

        sdk.pause(APP, "shoot");
        Await.until("pause", () -> !player.paused.isEmpty());
        // A paused event no longer counts as playing.
        assertFalse(sdk.isPlayingByEventId(APP, "shoot"));
        sdk.resume(APP, "shoot");
        Await.until("resume", () -> player.paused.isEmpty());

        assertTrue(sdk.stop(APP, 7));
        Await.until("stop", () -> !player.playing.containsKey(7));
        assertFalse(sdk.isPlayingByRequestId(APP, 7));
        // Stopping an event that is not playing still answers true.
        assertTrue(sdk.stopByEventId(APP, "nothing"));
        assertTrue(sdk.stopAll(APP));
        Await.until("stopAll", () -> player.playing.isEmpty());
        assertFalse(sdk.isAnythingPlaying());
        // After stopAll, the position status falls back to zero.
        assertEquals(0, sdk.getPositionStatus("Vest")[0]);
        assertTrue(motors > 0);

        // The calls keyed by name alone, without the app, work the same way through register,
        // submitRegistered and turnOff.
        sdk.register("legacy", "{}");
        sdk.submitRegistered("legacy", "legacy", 1f, 1f, 0f, 0f);
        assertTrue(sdk.isRegistered("legacy"));
        assertTrue(sdk.isPlaying("legacy"));
        sdk.turnOff("legacy");
        assertFalse(sdk.isPlaying("legacy"));
        // Submitted again so that turnOffAll has something to stop.
        sdk.submitRegistered("legacy", "legacy", 1f, 1f, 0f, 0f);
        sdk.turnOffAll();
        assertFalse(sdk.isAnythingPlaying());
    }

    @Test
    public void deprecatedRegisterAndSubmitCalls() {
        sdk.register("jump", "{\"project\":1}");
        sdk.registerReflected("jumpReflected", "{\"project\":2}");
        sdk.submitRegisteredWithTime("jump", 120);
        sdk.submitRegistered("jumpReflected", "jumpReflected", 1f, 1f, 0f, 0f);
        sdk.submitDot(APP, "VestBack", new int[]{0, 5}, new int[]{100, 50}, 100);
        sdk.submitPath(APP, "ForearmR", new float[]{0.1f, 0.2f}, new float[]{0.3f, 0.4f}, new int[]{60, 70}, 100);

        // The pattern is filed under the app given to initialize, not under the key's own name.
        assertEquals("{\"project\":1}", player.registered.get(APP).get("jump"));
        // submitRegisteredWithTime reaches the player as hapticEventRegisteredByTime, with the
        // same key and time.
        assertTrue(player.received.contains("hapticEventRegisteredByTime jump 120"));
        assertTrue(sdk.isPlaying("jumpReflected"));
        byte[] back = sdk.getPositionStatus("VestBack");
        assertEquals(100, back[0]);
        // submitDot writes each intensity at its index: index 0 gets 100 and index 5 gets 50.
        assertEquals(50, back[5]);
        // submitPath reaches the player as one command carrying both points.
        assertTrue(player.received.contains("hapticEventPath " + APP + " ForearmR points=2"));
    }

    @Test
    public void deviceCallsGoToTheService() {
        List<SimpleEvribexDevice> devices = sdk.getDeviceList();
        // The Player lists two devices, and the second is used as the sleeve.
        assertEquals(2, devices.size());
        String sleeve = devices.get(1).getAddress();

        sdk.ping(sleeve);
        sdk.togglePosition(sleeve);
        sdk.enableDevice(sleeve, false);
        sdk.refreshPairing();

        assertEquals(Arrays.asList(sleeve), player.pinged);
        SimpleEvribexDevice after = sdk.getDeviceList().get(1);
        assertEquals(2, after.getPosition());
        assertFalse(after.isEnable());
        assertTrue(player.received.contains("refreshPairing"));
    }

    @Test
    public void streamingCallsGoToTheService() {
        sdk.toggleStreamingEnable();
        sdk.connectStreamHost("10.77.0.5");

        // One toggle turns streaming on, so it starts off.
        assertTrue(sdk.isStreamingEnable());
        List<StreamHost> hosts = sdk.getStreamingHosts();
        assertEquals(1, hosts.size());
        assertEquals("10.77.0.5", hosts.get(0).getIp());
        assertTrue(hosts.get(0).isConnected());

        // The host stays listed after disconnecting, marked not connected.
        sdk.disconnectSteamHost("10.77.0.5");
        assertFalse(sdk.getStreamingHosts().get(0).isConnected());
    }

    @Test
    public void lostServiceRebindsAndReinitializesWithTheLatestMappingAndReregistersOnSubmit() {
        // A fresh handler, so the first initialize, with version 2, is queued when the bind lands.
        sdk = new SdkRequestHandler(activity);
        sdk.initialize(APP, "key-1", MAPPING.replace("\"version\":3", "\"version\":2"));
        idle();
        // This second initialize replaces the mapping, and the rebind must send this version 3.
        sdk.initialize(APP, "key-1", MAPPING);
        sdk.register("jump", "{\"project\":1}");
        // A new Player, so what the rebind sends can be read apart from the first one.
        Player restarted = EvribexPlayerService.install(activity.getApplication());

        // After the loss, the SDK binds again once the looper runs.
        loseService();
        idle();

        assertEquals(MAPPING, restarted.initialized.get(APP));
        // Registered patterns are not resent on rebind. The next submit sends the registration
        // first, then the play, as the index check shows.
        assertFalse(restarted.registered.containsKey(APP));
        sdk.submitRegisteredWithTime("jump", 0);
        assertEquals("{\"project\":1}", restarted.registered.get(APP).get("jump"));
        assertTrue(restarted.received.indexOf("registerHapticEvent jump") < restarted.received.indexOf("hapticEventRegisteredByTime jump 0"));
    }

    @Test
    public void quitLeavesEveryCallHarmless() {
        // After quit, each call answers with a default and no binding remains; a second quit does
        // no harm.
        sdk.quit();

        assertFalse(sdk.isEvribexUser());
        assertEquals(-1, sdk.playWithRequestId(APP, "shoot", 1, 1f, 1f, 0f, 0f));
        assertEquals(-1, sdk.playMotors(APP, 0, 100, new int[]{1}));
        assertTrue(sdk.getDeviceList().isEmpty());
        assertTrue(sdk.getStreamingHosts().isEmpty());
        // The position status after quit is twenty zero bytes.
        assertArrayEquals(new byte[20], sdk.getPositionStatus("Vest"));
        sdk.ping("x");
        sdk.register("a", "{}");
        sdk.refreshPairing();
        sdk.quit();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
