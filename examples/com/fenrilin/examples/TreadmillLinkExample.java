/*
 * Checks how the treadmill link hands shared memory to its native side. It installs the
 * treadmill's service, fills the basic block and marks it ready, then starts the link. It advances
 * the main looper's clock in steps and prints the app name, package, file descriptors and block
 * texts the native shadow holds. It then asks for the advanced block, reports a lost service
 * connection, waits two virtual seconds and prints the service's request counts.
 */
package com.fenrilin.examples;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.fenrilin.nativeshared.ShadowOmniConnectSharedAndroidJni;
import com.fenrilin.omniconnect.SharedMemoryService;
import com.fenrilin.omniconnectshared.OmniConnectSharedAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part for the treadmill link: mvn -B test -Dtest=TreadmillLinkExample
 */
@RunWith(RobolectricTestRunner.class)
public class TreadmillLinkExample {

    @Test
    public void run() throws Exception {
        // The treadmill's app is installed and has its shared memory ready.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedMemoryService treadmill = SharedMemoryService.install(activity.getApplication());
        treadmill.write(treadmill.basicFile, "speed=1.4 yaw=90".getBytes(StandardCharsets.US_ASCII));
        // ready is set only after the basic block holds its text.
        treadmill.ready = true;

        OmniConnectSharedAndroid.start(activity);
        // idle(0) runs the tasks due now without moving the clock.
        idle(0);
        print("after start");

        // The flag is raised before the advanced block is written and the clock is moved 500 ms.
        ShadowOmniConnectSharedAndroidJni.wantsAdvanced = true;
        treadmill.write(treadmill.advancedFile, "steps=12".getBytes(StandardCharsets.US_ASCII));
        idle(500);
        print("native library asked for the advanced block");

        // The treadmill's app dies: the system reports the lost service.
        shadowOf(activity.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(SharedMemoryService.PACKAGE, "SharedMemoryService"));
        print("service lost");
        // Moves the clock 2000 ms so that any task delayed up to that point runs.
        idle(2000);
        print("2 s later, rebound");
        System.out.println("the treadmill service was asked " + treadmill.basicRequests + " times for the basic block, "
                + treadmill.advancedRequests + " for the advanced one");
    }

    private static void idle(long millis) {
        // Robolectric's clock moves by millis and due tasks run at once; nothing really waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void print(String when) throws Exception {
        byte[] basic = ShadowOmniConnectSharedAndroidJni.readBasic();
        byte[] advanced = ShadowOmniConnectSharedAndroidJni.readAdvanced();
        System.out.println(when + ": native holds app '" + ShadowOmniConnectSharedAndroidJni.appName + "' ("
                + ShadowOmniConnectSharedAndroidJni.packageName + ")"
                + ", basic fd " + ShadowOmniConnectSharedAndroidJni.basicFd + " reads '" + text(basic) + "'"
                + ", advanced fd " + ShadowOmniConnectSharedAndroidJni.advancedFd + " reads '" + text(advanced) + "'");
    }

    private static String text(byte[] bytes) {
        // Null reads as "-", and trim drops leading and trailing characters up to a space, so NUL
        // padding after the text disappears too.
        return bytes == null ? "-" : new String(bytes, StandardCharsets.US_ASCII).trim();
    }
}
