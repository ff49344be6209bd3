/*
 * Runs the haptics SDK against an installed player service under Robolectric. It serves a mapping
 * JSON over HTTP, prints its parsed events, and initializes SdkRequestHandler with the raw text.
 * It then plays an event and raw motor values, stops everything, and prints the devices, the
 * streaming hosts and the calls the player recorded. The player is installed before the handler is
 * built. The main looper is idled right after initialize so that tasks queued by then run before
 * any play call.
 */
package com.evribex.examples;

import android.app.Activity;
import android.os.Looper;

import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.bhapticsmanger.models.HapticInfo;
import com.evribex.bhapticsmanger.models.HapticMapping;
import com.evribex.bhapticsmanger.utils.HttpUtils;
import com.evribex.mapping.MappingServer;
import com.evribex.player.EvribexPlayerService;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part for the haptics SDK with the player app installed:
 * mvn -B test -Dtest=HapticsServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class HapticsServiceExample {
    /**
     * Two events: "shoot" has one tact pattern at VestFront and no audioFilePatterns key, and
     * "explosion" has one tact pattern at Vest and one audio clip.
     */
    static final String MAPPING = "{\"workspaceId\":\"demo-workspace\",\"version\":7,\"hapticMappings\":["
            + "{\"key\":\"shoot\",\"tactFilePatterns\":[{\"position\":\"VestFront\",\"tactFile\":{\"name\":\"Shoot\"}}]},"
            + "{\"key\":\"explosion\",\"tactFilePatterns\":[{\"position\":\"Vest\",\"tactFile\":{\"name\":\"Boom\"}}],"
            + "\"audioFilePatterns\":[{\"clip\":{\"name\":\"boom.wav\"}}]}]}";

    @Test
    public void run() throws Exception {
        // The game's device has the player app installed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The returned player keeps a received list of the calls it got, which is printed at the
        // end.
        EvribexPlayerService.Player player = EvribexPlayerService.install(activity.getApplication());

        // The mapping comes from the mapping web server.
        Path folder = Files.createTempDirectory("mappings").toRealPath();
        Files.write(folder.resolve("demo.json"), MAPPING.getBytes(StandardCharsets.UTF_8));
        String mapping;
        // The server lives only inside the try block, so the mapping text is fetched while it runs
        // and used after it is closed.
        try (MappingServer server = new MappingServer(folder)) {
            mapping = HttpUtils.get(server.url("demo.json"));
        }
        // Parsing here is only for the printout; initialize below is given the raw JSON string.
        HapticInfo info = HapticInfo.toHapticInfo(mapping);
        System.out.println("mapping " + info.getWorkspaceId() + " v" + info.getVersion());
        for (HapticMapping event : info.getMapping()) {
            System.out.println("  event " + event.getKey() + ": " + event.getTactFilePatterns().size()
                    + " tact, " + event.getAudioFilePatterns().size() + " audio");
        }

        SdkRequestHandler sdk = new SdkRequestHandler(activity);
        sdk.initialize("com.demo.game", "demo-key", mapping);
        // Runs the main-looper tasks pending after initialize before any play request is made.
        shadowOf(Looper.getMainLooper()).idle();

        int shot = sdk.play("com.demo.game", "shoot");
        // Four motor values, the first 100 and the last 40, with the remaining two at 0.
        int motors = sdk.playMotors("com.demo.game", 0, 200, new int[]{100, 0, 0, 40});
        // A real 200 ms wait so the requests reach the player before the play state and the Vest
        // status are read.
        Thread.sleep(200);
        System.out.println("play shoot -> request " + shot + ", playing: " + sdk.isPlayingByRequestId("com.demo.game", shot));
        System.out.println("playMotors -> request " + motors + ", Vest status: " + Arrays.toString(sdk.getPositionStatus("Vest")));
        sdk.stopAll("com.demo.game");
        // Waits again so the stop has taken effect before isAnythingPlaying is asked.
        Thread.sleep(200);
        System.out.println("after stopAll, anything playing: " + sdk.isAnythingPlaying());
        System.out.println("events: " + sdk.getEventList("com.demo.game"));
        for (SimpleEvribexDevice device : sdk.getDeviceList()) {
            System.out.println("device " + device.getDeviceName() + " " + device.getAddress() + " position "
                    + SimpleEvribexDevice.positionToString(device.getPosition()) + " connected " + device.isConnected());
        }
        sdk.connectStreamHost("10.77.0.20");
        for (StreamHost host : sdk.getStreamingHosts()) {
            System.out.println("streaming host " + host.getIp() + " connected " + host.isConnected());
        }
        System.out.println("the player stand-in received:");
        for (String call : player.received) {
            System.out.println("  " + call);
        }
        // Releases the handler once all output is printed.
        sdk.quit();
    }
}
