/*
 * Runs the SDK in-process with no player app: binding to the player's action fails, Bluetooth is
 * granted, three devices are bonded and a PC host starts on one IP. After initialize, it waits for
 * all three devices to connect, turns streaming on and connects the host. It then plays raw
 * motors, a path and a mapped event, and switches and pings the right sleeve. Each device's motor
 * and config writes are printed, then the device list and the PC's frames that contain dots.
 * Streaming is turned off again before quitting.
 */
package com.evribex.examples;

import android.app.Activity;

import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.bhapticsmanger.utils.HttpUtils;
import com.evribex.commons.utils.StringUtils;
import com.evribex.mapping.MappingServer;
import com.evribex.player.EvribexPlayerService;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.streaming.PlayerHost;
import com.evribex.suit.Suit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part for the haptics SDK without the player app: a suit and a pair of sleeves over
 * Bluetooth LE, and streaming to a PC player host.
 * mvn -B test -Dtest=HapticsStandAloneExample
 */
@RunWith(RobolectricTestRunner.class)
public class HapticsStandAloneExample {
    static final String MAPPING = "{\"workspaceId\":\"demo-workspace\",\"version\":7,\"hapticMappings\":["
            + "{\"key\":\"shoot\",\"tactFilePatterns\":[{\"position\":\"VestFront\",\"tactFile\":{\"name\":\"Shoot\",\"durationMillis\":300}}]}]}";

    @Test
    public void run() throws Exception {
        // The player app is not installed; the user lets the game use Bluetooth.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).declareActionUnbindable(EvribexPlayerService.ACTION);
        Suit.grantBluetooth(activity.getApplication());
        Suit suit = Suit.bond("AA:00:00:00:00:01", "TactSuitPro", new byte[]{70, 1}, 87);
        Suit left = Suit.bond("AA:00:00:00:00:02", "Tactosy2_V3 L", new byte[]{70, 1}, 64);
        Suit right = Suit.bond("AA:00:00:00:00:03", "Tactosy2_V3 R", new byte[]{70, 1}, 58);
        PlayerHost pc = PlayerHost.start("10.77.0.20");

        Path folder = Files.createTempDirectory("mappings").toRealPath();
        Files.write(folder.resolve("demo.json"), MAPPING.getBytes(StandardCharsets.UTF_8));
        String mapping;
        try (MappingServer server = new MappingServer(folder)) {
            mapping = HttpUtils.get(server.url("demo.json"));
        }

        SdkRequestHandler sdk = new SdkRequestHandler(activity);
        sdk.initialize("com.demo.game", "demo-key", mapping);
        System.out.println("stand-alone mode: " + sdk.isLegacyMode());
        // waitFor gives up silently after about 5 s, so a device that never connects shows up only
        // in the output below, not as a failure.
        waitFor(() -> sdk.getDeviceList().stream().filter(SimpleEvribexDevice::isConnected).count() == 3);
        Thread.sleep(1200); // the connection ping lasts one second
        System.out.println("events: " + sdk.getEventList("com.demo.game"));

        // Streaming is switched on first, and the host is connected only after discovery has
        // listed its IP.
        sdk.toggleStreamingEnable();
        waitFor(() -> sdk.getStreamingHosts().stream().anyMatch(h -> h.getIp().equals("10.77.0.20")));
        sdk.connectStreamHost("10.77.0.20");

        // A 40-value frame with index 0 at 100, index 25 at 60 and every other motor at 0.
        int[] vest = new int[40];
        vest[0] = 100;
        vest[25] = 60;
        sdk.playMotors("com.demo.game", 0, 300, vest);
        // A path of two points, (0,0) and (1,1), with intensities 80 and 40.
        sdk.playPath("com.demo.game", 1, 300, new float[]{0f, 1f}, new float[]{0f, 1f}, new int[]{80, 40});
        sdk.play("com.demo.game", "shoot");
        Thread.sleep(1000);
        // Toggles and pings the right sleeve by its address; the 1200 ms sleep after it covers the
        // one-second ping.
        sdk.togglePosition(right.address);
        sdk.ping(right.address);
        Thread.sleep(1200);

        for (Suit device : new Suit[]{suit, left, right}) {
            System.out.println(device.name + " received:");
            for (byte[] frame : device.motorFrames()) {
                System.out.println("  motor  " + StringUtils.bytesToHexString(frame));
            }
            // Includes the position config written during connection setup.
            for (byte[] config : device.written(com.evribex.ble.BluetoothLeConstants.CHAR_CONF_UUID)) {
                System.out.println("  config " + StringUtils.bytesToHexString(config));
            }
        }
        for (SimpleEvribexDevice device : sdk.getDeviceList()) {
            System.out.println("device " + device.getDeviceName() + " " + device.getAddress() + " position "
                    + SimpleEvribexDevice.positionToString(device.getPosition()) + " connected " + device.isConnected());
        }
        System.out.println("PC host received " + pc.frames.size() + " frames, those with dots:");
        // distinct prints each repeated identical frame only once.
        pc.frames.stream().filter(f -> f.contains("dotPoints")).distinct().forEach(f -> System.out.println("  " + f));

        // The second toggle turns streaming back off; the next line prints the result.
        sdk.toggleStreamingEnable();
        System.out.println("streaming on: " + sdk.isStreamingEnable());
        sdk.quit();
        pc.shutdown();
    }

    /**
     * Polls every 10 ms, at most 500 times (about 5 s), and returns without error whether or not
     * the condition became true.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
