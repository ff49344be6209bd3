/*
 * Drives OmniConnectSharedAndroid.start under Robolectric against an installed
 * SharedMemoryService, while ShadowOmniConnectSharedAndroidJni records in static fields what
 * reaches the native side. setUp clears the plug-in's static volatile state and the shadow, then
 * installs the service with ready set. Each test calls start and then moves the paused main looper
 * with advance, so the first poll, the later polls and the two-second rebind run only when the
 * clock moves. Assertions read the shadow's descriptors (-1 for none), the service's request
 * counters and the number of bound connections.
 */
package com.fenrilin.omniconnectshared;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.fenrilin.nativeshared.ShadowOmniConnectSharedAndroidJni;
import com.fenrilin.omniconnect.SharedMemoryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import static com.fenrilin.nativeshared.ShadowOmniConnectSharedAndroidJni.advancedFd;
import static com.fenrilin.nativeshared.ShadowOmniConnectSharedAndroidJni.basicFd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The treadmill link, from OmniConnectSharedAndroid.start. */
@RunWith(RobolectricTestRunner.class)
public class OmniConnectSharedAndroidTest {
    private Activity activity;
    private SharedMemoryService treadmill;

    /** Each test is a new process for the plug-in: its static state starts over. */
    @Before
    public void setUp() throws Exception {
        for (Class<?> type : new Class<?>[]{OmniConnectSharedAndroid.class, OmniConnectServiceClient.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only fields that are both static and volatile are cleared; a static field
                // without volatile keeps the value left by the test before.
                if (Modifier.isStatic(field.getModifiers()) && Modifier.isVolatile(field.getModifiers())) {
                    field.setAccessible(true);
                    // Booleans become false, longs 0 and everything else null, so a static
                    // volatile field of any other primitive type would make set throw
                    // IllegalArgumentException.
                    field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == long.class ? (Object) 0L : null);
                }
            }
        }
        ShadowOmniConnectSharedAndroidJni.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        treadmill = SharedMemoryService.install(activity.getApplication());
        // With ready set, the service hands out a descriptor on the first request; the
        // null-descriptor test turns it off.
        treadmill.ready = true;
    }

    /**
     * idleFor moves the main looper's clock by millis and runs every task due by then, so
     * advance(0) runs only what is already due.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int binds() {
        return shadowOf(activity.getApplication()).getBoundServiceConnections().size();
    }

    /**
     * Calls onServiceDisconnected directly, as if the service process died; nothing is unbound, so
     * binds() still counts this connection.
     */
    private void loseService() {
        shadowOf(activity.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(SharedMemoryService.PACKAGE, "SharedMemoryService"));
    }

    @Test
    public void startReportsTheAppAndHandsTheSharedMemoryToTheNativeLibrary() throws Exception {
        treadmill.write(treadmill.basicFile, new byte[]{7, 1, 2, 3});

        OmniConnectSharedAndroid.start(activity);
        advance(0);

        assertEquals(activity.getPackageName(), ShadowOmniConnectSharedAndroidJni.packageName);
        assertEquals(activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString(), ShadowOmniConnectSharedAndroidJni.appName);
        assertEquals(SharedMemoryService.BASIC_BYTES, ShadowOmniConnectSharedAndroidJni.basicSize);
        byte[] basic = ShadowOmniConnectSharedAndroidJni.readBasic();
        assertArrayEquals(new byte[]{7, 1, 2, 3}, java.util.Arrays.copyOf(basic, 4));
        // A write made after start shows through the descriptor, so the native side maps the
        // service's memory and not a copy taken at start.
        treadmill.write(treadmill.basicFile, new byte[]{9});
        assertEquals(9, ShadowOmniConnectSharedAndroidJni.readBasic()[0]);
        assertEquals(-1, advancedFd);
    }

    @Test
    public void aNullDescriptorIsAskedForAgainOnTheNextPoll() {
        treadmill.ready = false;
        OmniConnectSharedAndroid.start(activity);
        advance(0);
        assertEquals(1, treadmill.basicRequests);
        assertEquals(-1, basicFd);

        treadmill.ready = true;
        // The next poll, within 500 ms, asks again and this time gets a descriptor.
        advance(500);

        assertEquals(2, treadmill.basicRequests);
        assertTrue(basicFd >= 0);
        advance(500);
        assertEquals("pushed once per connection", 2, treadmill.basicRequests);
    }

    @Test
    public void theAdvancedDescriptorFollowsTheNativeLibrarysWish() throws Exception {
        OmniConnectSharedAndroid.start(activity);
        advance(0);
        assertEquals(0, treadmill.advancedRequests);

        ShadowOmniConnectSharedAndroidJni.wantsAdvanced = true;
        advance(500);
        assertEquals(SharedMemoryService.ADVANCED_BYTES, ShadowOmniConnectSharedAndroidJni.advancedSize);
        assertEquals(SharedMemoryService.ADVANCED_BYTES, ShadowOmniConnectSharedAndroidJni.readAdvanced().length);

        // When the wish ends, the descriptor drops to -1 without another request, and the basic
        // one stays.
        ShadowOmniConnectSharedAndroidJni.wantsAdvanced = false;
        advance(500);
        assertEquals(-1, advancedFd);
        assertEquals(1, treadmill.advancedRequests);
        assertTrue(basicFd >= 0);
    }

    @Test
    public void aLostServiceClearsTheDescriptorsAndRebindsOnceAfterTwoSeconds() {
        OmniConnectSharedAndroid.start(activity);
        advance(0);
        assertEquals(1, binds());

        loseService();
        // A second disconnect must not schedule a second rebind.
        loseService();
        assertEquals(-1, basicFd);
        advance(1999);
        assertEquals(1, binds());
        advance(1);

        assertEquals("the lost binding is released before the new one", 1, binds());
        assertTrue(basicFd >= 0);
        // The new connection asks for the basic descriptor once more, making two requests in all.
        assertEquals(2, treadmill.basicRequests);
    }

    @Test
    public void aSecondStartDoesNothing() {
        OmniConnectSharedAndroid.start(activity);
        OmniConnectSharedAndroid.start(activity);
        advance(0);

        // The second start returns before it reports the app or binds again.
        assertEquals(1, ShadowOmniConnectSharedAndroidJni.platformInfoCalls);
        assertEquals(1, binds());
    }
}
