/*
 * Robolectric tests of SdkRequestHandler when the player service cannot be bound, so it drives
 * suits directly over Bluetooth LE. Suit is a fake bonded peripheral that records each write per
 * characteristic. Tests check the bytes each device gets: the config write, the connection ping
 * and clearing frame, converted motor frames and the zero frame after playback. start builds the
 * SDK and waits for each suit to connect and finish its ping, so later motorFrames indexes begin
 * at 2. Other tests drive HapticPlayerImpl, HapticTimerAtFixedRate and EvribexManagerImpl
 * directly, including with a core whose construction throws.
 */
package com.evribex.bhapticsmanger;

import android.app.Activity;

import com.evribex.Await;
import com.evribex.bhapticsmanger.haptictimer.HapticTimerAtFixedRate;
import com.evribex.ble.BluetoothLeConstants;
import com.evribex.ble.PairedDeviceManager;
import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.StringUtils;
import com.evribex.core.CoreWrapper;
import com.evribex.player.EvribexPlayerService;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.suit.Suit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The haptics SDK without the player app, on the suit over Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class StandAloneTest {
    static final String APP = "com.game";
    static final String MAPPING = "{\"workspaceId\":\"w\",\"version\":1,\"hapticMappings\":[{\"key\":\"shoot\"}]}";
    static final String VEST = "AA:00:00:00:00:01";
    static final String SLEEVE = "AA:00:00:00:00:02";

    private Activity activity;
    private SdkRequestHandler sdk;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the player service unbindable, the SDK takes its stand-alone path.
        shadowOf(activity.getApplication()).declareActionUnbindable(EvribexPlayerService.ACTION);
        // Grants Bluetooth to the app so the LE path can start.
        Suit.grantBluetooth(activity.getApplication());
    }

    @After
    public void tearDown() {
        // Ends the SDK's timers and connections between tests; tests that quit on their own set
        // sdk to null.
        if (sdk != null) {
            sdk.quit();
        }
    }

    /**
     * Looks a device up by address in the SDK's current list; returns null when no listed device
     * has that address.
     */
    private SimpleEvribexDevice device(String address) {
        for (SimpleEvribexDevice device : sdk.getDeviceList()) {
            if (device.getAddress().equals(address)) return device;
        }
        return null;
    }

    /** Starts the SDK and waits until every suit is connected and its connection ping is over. */
    private void start(Suit... suits) {
        sdk = new SdkRequestHandler(activity);
        for (Suit suit : suits) {
            Await.until(suit.name + " connected", () -> device(suit.address) != null && device(suit.address).isConnected());
            // Each connection writes two motor frames, the ping and a clearing frame, so a second
            // frame marks the ping as over.
            Await.until(suit.name + " ping over", () -> suit.motorFrames().size() >= 2);
        }
    }

    private static String hex(byte[] bytes) {
        return StringUtils.bytesToHexString(bytes);
    }

    private static String last(List<byte[]> frames) {
        return hex(frames.get(frames.size() - 1));
    }

    @Test
    public void withoutThePlayerAppTheModuleServesEveryCall() {
        Suit vest = Suit.bond(VEST, "TactSuitX40", new byte[]{70, 0}, 90);
        start(vest);
        sdk.initialize(APP, "key", MAPPING);

        // With no player service, the handler reports legacy mode and the module builds its own
        // player and streamer.
        assertTrue(sdk.isLegacyMode());
        assertNotNull(EvribexModule.getHapticPlayer());
        assertNotNull(EvribexModule.getHapticStreamer());
        assertTrue(sdk.isEvribexUser());
        // The mapping reaches the core asynchronously, so the event list is polled.
        Await.until("mapping in the core", () -> sdk.getEventList(APP).equals(Collections.singletonList("shoot")));
        int id = sdk.playWithRequestId(APP, "shoot", 5, 1f, 1f, 0f, 0f);
        assertEquals(5, id);
        Await.until("playing", () -> sdk.isPlayingByRequestId(APP, 5));
        sdk.stop(APP, 5);
        Await.until("stopped", () -> !sdk.isAnythingPlaying());
    }

    @Test
    public void suitConnectsWithConfigPingAndNotifications() {
        Suit vest = Suit.bond(VEST, "TactSuitX40", new byte[]{70, 0}, 90);
        start(vest);

        // The first config write is the one byte from SettingUtils.getConfig, the Vest ordinal for
        // a TactSuitX40.
        assertArrayEquals(new byte[]{(byte) PositionType.Vest.ordinal()}, vest.written(BluetoothLeConstants.CHAR_CONF_UUID).get(0));
        assertArrayEquals(EvribexManagerImpl.PING_BYTES, vest.motorFrames().get(0));
        // After the ping comes an all-zero 20-byte frame.
        assertArrayEquals(new byte[20], vest.motorFrames().get(1));
        assertTrue(device(VEST).isPaired());

        // Battery and audio jack notifications update the device list on another thread, so both
        // are polled.
        vest.sendBattery(42);
        vest.sendAudioJack(true);
        Await.until("battery", () -> device(VEST).getBattery() == 42);
        Await.until("audio jack", () -> device(VEST).isAudioJackIn());

        vest.dropConnection();
        Await.until("disconnected", () -> !device(VEST).isConnected());
        // With the only device disconnected, playMotors refuses with -1.
        assertEquals(-1, sdk.playMotors(APP, 0, 100, new int[]{1}));
    }

    @Test
    public void playbackGoesFromTheCoreToEachConnectedDevice() {
        Suit vest = Suit.bond(VEST, "TactSuitX40", new byte[]{70, 0}, 90);
        Suit sleeve = Suit.bond(SLEEVE, "TactSleeve (L)", new byte[]{70, 0}, 90);
        start(vest, sleeve);
        // Index 20 is the first back motor, so this sets one front and one back vest motor.
        int[] motors = new int[40];
        motors[0] = 100;
        motors[20] = 50;

        sdk.playMotors(APP, 0, 300, motors);
        sdk.playMotors(APP, 1, 300, new int[]{10, 20, 30, 40, 50, 60});
        sdk.playPath(APP, 1, 300, new float[]{1f}, new float[]{1f}, new int[]{70});

        // Vest: front motor 0 level 15 in nibble 0, back motor 0 level 8 in nibble 10.
        Await.until("vest frame", () -> vest.motorFrames().size() >= 3);
        assertEquals("F000000000800000000000000000000000000000", hex(vest.motorFrames().get(2)));
        // Sleeve: the last motor gets the path point, then 3..5 merge into 0..2.
        Await.until("sleeve frame", () -> sleeve.motorFrames().stream().anyMatch(f -> hex(f).equals("283246" + "0000000000000000000000000000000000")));
        // When the 300 ms plays end, each device gets a zero frame.
        Await.until("frames end", () -> last(vest.motorFrames()).equals(hex(new byte[20])) && last(sleeve.motorFrames()).equals(hex(new byte[20])));
        // Four vest frames mean ping, clear, the play frame and the final zero frame; the position
        // 1 calls touch only the sleeve.
        assertEquals(4, vest.motorFrames().size());
    }

    @Test
    public void suitManagement() throws Exception {
        Suit vest = Suit.bond(VEST, "TactSuitX40", new byte[]{70, 0}, 90);
        Suit sleeve = Suit.bond(SLEEVE, "Tactosy2_V3", new byte[]{70, 0}, 90);
        start(vest, sleeve);
        EvribexManager manager = EvribexModule.getEvribexManager();

        // With both connected, the list has the vest first.
        assertEquals(VEST, sdk.getDeviceList().get(0).getAddress());
        assertEquals(SLEEVE, sdk.getDeviceList().get(1).getAddress());
        // Before any toggle, the Tactosy2_V3 sleeve counts as ForearmL, and nothing counts as
        // Head.
        assertTrue(manager.isDeviceConnected(EvribexManager.DeviceType.ForearmL));
        assertFalse(manager.isDeviceConnected(EvribexManager.DeviceType.Head));

        sdk.ping(SLEEVE);
        // A ping writes the ping bytes and then a clearing frame, giving four frames after start's
        // two.
        Await.until("ping and clear", () -> sleeve.motorFrames().size() == 4);
        assertArrayEquals(EvribexManagerImpl.PING_BYTES, sleeve.motorFrames().get(2));
        assertArrayEquals(new byte[20], sleeve.motorFrames().get(3));

        sdk.togglePosition(SLEEVE);
        // togglePosition moves the sleeve to ForearmR, writes the new config byte and saves the
        // position to paired.json in the files dir.
        assertEquals(SimpleEvribexDevice.stringToPosition("ForearmR"), device(SLEEVE).getPosition());
        assertEquals(hex(new byte[]{(byte) PositionType.ForearmR.ordinal()}), last(sleeve.written(BluetoothLeConstants.CHAR_CONF_UUID)));
        assertTrue(FileUtils.readFile(new File(activity.getFilesDir(), "paired.json")).contains("ForearmR"));

        vest.dropConnection();
        Await.until("vest down", () -> !device(VEST).isConnected());
        // Once the vest drops, the sleeve heads the list.
        assertEquals(SLEEVE, sdk.getDeviceList().get(0).getAddress());

        Suit third = Suit.bond("AA:00:00:00:00:03", "TactosyH", new byte[]{70, 0}, 90);
        // refreshPairing picks up a suit bonded after start and connects it.
        sdk.refreshPairing();
        Await.until("new device connects", () -> device(third.address) != null && device(third.address).isConnected());

        sdk.quit();
        // After quit, the device list is empty.
        assertTrue(sdk.getDeviceList().isEmpty());
        sdk = null;
    }

    @Test
    public void framesAreConvertedForEachDevice() {
        Suit pro = Suit.bond(VEST, "TactSuitPro", new byte[]{70, 0}, 90);
        Suit sleeve = Suit.bond(SLEEVE, "TactSleeve (R)", new byte[]{70, 0}, 90);
        Suit oldGlove = Suit.bond("AA:00:00:00:00:03", "TactGlove (L)", new byte[]{63, 0}, 90);
        Suit newGlove = Suit.bond("AA:00:00:00:00:04", "TactGlove (R)", new byte[]{64, 0}, 90);
        start(pro, sleeve, oldGlove, newGlove);
        EvribexManager manager = EvribexModule.getEvribexManager();
        // Checked after the pings, so a conversion that changed the shared array in place would
        // show here.
        assertArrayEquals("the sleeve's ping leaves the pattern as it was",
                new byte[]{100, 0, 0, 0, 0, 100, 0, 0, 0, 0, 100, 0, 0, 0, 0, 100, 0, 0, 0, 0}, EvribexManagerImpl.PING_BYTES);

        // Pro: front nibble 2 (front motor 4) level 15, back nibble 20 (back motor 2) level 1.
        byte[] x40 = new byte[20];
        x40[1] = (byte) 0xF0;
        x40[10] = 0x10;
        // setMotor writes at once, so the last frame is read without waiting.
        manager.setMotor(VEST, x40);
        // Pro layout: front motor 4 in nibble 2, back motor 2 in nibble 16.
        assertEquals("00F0000000000000" + "10" + "0000000000000000000000", last(pro.motorFrames()));
        // Back motors 16 and 19 (nibbles 18 and 29) are merged into back motors 12 and 15, which
        // the Pro keeps in nibbles 14 and 23.
        byte[] backBottomRow = new byte[20];
        backBottomRow[9] = (byte) 0xF0;
        backBottomRow[14] = 0x08;
        manager.setMotor(VEST, backBottomRow);
        assertEquals("00000000000000F0" + "00000008" + "0000000000000000", last(pro.motorFrames()));

        manager.setMotor(SLEEVE, new byte[]{1, 9, 3, 7, 2, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5});
        assertEquals("070908000000000000000000000000000000" + "0005", last(sleeve.motorFrames()));
        int sleeveFrames = sleeve.motorFrames().size();
        manager.setMotor(SLEEVE, new byte[]{1, 9, 3, 7, 2, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5});
        // The same bytes sent again produce no write, because an unchanged frame is skipped.
        assertEquals("unchanged frame not resent", sleeveFrames, sleeve.motorFrames().size());

        byte[] glove = {50, 60, 70, 0, 0, 0, 0, 0, 0x21, 0x43, (byte) 0x95, 0, 0, 0, 0, 0, 0, 0, 0, 0x17};
        manager.setMotor(oldGlove.address, glove);
        // The gloves differ only in the second bond argument, 63 against 64. Only the 63 one gets
        // a converted frame; the other gets the bytes as given.
        manager.setMotor(newGlove.address, glove);
        assertEquals("320201" + "3C0403" + "460905" + "000000000000000000" + "0000", hex(oldGlove.written(BluetoothLeConstants.CHAR_MOTOR_GLOVE_UUID).get(0)));
        assertArrayEquals(glove, newGlove.written(BluetoothLeConstants.CHAR_MOTOR_GLOVE_UUID).get(0));
    }

    @Test
    public void pingDropsOtherFramesForOneSecondAndBusyWritesAreRefused() {
        Suit sleeve = Suit.bond(SLEEVE, "Tactosy2_V3", new byte[]{70, 0}, 90);
        start(sleeve);
        EvribexManager manager = EvribexModule.getEvribexManager();

        sdk.ping(SLEEVE);
        // For a second after a ping, other frames are dropped, so the count stays at three.
        manager.setMotor(SLEEVE, new byte[]{9, 0, 0});
        assertEquals(3, sleeve.motorFrames().size());
        // Then the clearing frame that ends the ping arrives as the fourth.
        Await.until("ping over", () -> sleeve.motorFrames().size() == 4);

        // While writes are held, the first frame goes out but is not acknowledged, so the second
        // is refused. After release, the third goes through, giving frames 4 and 5 as 01 and 03.
        sleeve.holdWrites();
        manager.setMotor(SLEEVE, new byte[]{1, 0, 0});
        manager.setMotor(SLEEVE, new byte[]{2, 0, 0});
        sleeve.releaseWrites();
        manager.setMotor(SLEEVE, new byte[]{3, 0, 0});
        assertEquals(Arrays.asList("010000", "030000"), Arrays.asList(hex(sleeve.motorFrames().get(4)), hex(sleeve.motorFrames().get(5))));
    }

    @Test
    public void pairedJsonKeepsPositionsAndDropsUnbondedDevices() {
        Suit vest = Suit.bond(VEST, "TactSuitX40", new byte[]{70, 0}, 90);
        Suit sleeve = Suit.bond(SLEEVE, "Tactosy2_V3", new byte[]{70, 0}, 90);
        start(vest, sleeve);
        sdk.togglePosition(SLEEVE);
        // Quit before unbonding, so the next handler reads paired.json afresh.
        sdk.quit();

        // The unbonded vest is dropped from the saved list on the next start, while the sleeve
        // keeps ForearmR.
        vest.unbond();
        sdk = new SdkRequestHandler(activity);

        assertEquals(1, sdk.getDeviceList().size());
        assertEquals(SimpleEvribexDevice.stringToPosition("ForearmR"), device(SLEEVE).getPosition());
    }

    @Test
    public void unpairedDevicesAreForgottenOnDisconnect() {
        Suit sleeve = Suit.bond(SLEEVE, "Tactosy2_V3", new byte[]{70, 0}, 90);
        EvribexDevice unpaired = new EvribexDevice(SLEEVE, "Tactosy2_V3", -1, true);
        // This list always returns the one device and ignores each change, so only the manager's
        // own list can forget it.
        PairedDeviceManager pairedDevices = new PairedDeviceManager() {
            public void add(EvribexDevice device) { }
            public List<EvribexDevice> getPairedDevices() { return Collections.singletonList(unpaired); }
            public void refresh() { }
            public void remove(String address) { }
            public void update(String address, EvribexDevice device) { }
        };
        EvribexManagerImpl manager = new EvribexManagerImpl(activity, new HapticPlayerImpl(activity, new HapticTimerAtFixedRate()), pairedDevices);
        Await.until("connected", manager::isAnyDeviceConnected);

        sleeve.dropConnection();

        // After the drop, the manager removes the device from its list.
        Await.until("forgotten", () -> manager.getDeviceList().isEmpty());
    }

    @Test
    public void aCheckThatThrowsStopsNeitherTheTimerNorThePlayersChecksAndReleaseEndsTheTimer() throws Exception {
        HapticPlayerImpl player = new HapticPlayerImpl(activity, new HapticTimerAtFixedRate());
        AtomicInteger checks = new AtomicInteger();
        // The first status check throws; a second call shows the player kept checking.
        player.setStatusChangeCallback(() -> {
            if (checks.incrementAndGet() == 1) throw new IllegalStateException("listener");
        });
        player.playMotors(APP, 1, 300, new int[]{10});
        Await.until("the player checks again", () -> checks.get() > 1);

        // A separate timer built with 5, whose first tick throws.
        HapticTimerAtFixedRate timer = new HapticTimerAtFixedRate(5);
        AtomicInteger ticks = new AtomicInteger();
        timer.setCallback(() -> {
            if (ticks.incrementAndGet() == 1) throw new IllegalStateException("tick");
        });
        timer.start();
        Await.until("the timer ticks again", () -> ticks.get() > 1);
        timer.release();
        int released = ticks.get();
        Thread.sleep(100);
        // After release, at most one tick that was already under way may still land.
        assertTrue(ticks.get() <= released + 1);
    }

    /** A core that cannot be created, as when the native library fails. */
    @Implements(CoreWrapper.class)
    public static class ShadowMissingCore {
        /**
         * Replaces CoreWrapper's static initializer with nothing, so loading the class runs none
         * of its static setup.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void __constructor__() {
            // Each attempt to build a core throws.
            throw new IllegalStateException("no core");
        }
    }

    @Test
    @Config(shadows = ShadowMissingCore.class)
    public void withoutACoreThePlayerAnswersWithDefaults() throws Exception {
        HapticPlayerImpl player = new HapticPlayerImpl(activity, new HapticTimerAtFixedRate());
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on other threads, so a background crash fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            player.initialize(APP, "key", MAPPING);
            assertEquals(-1, player.playWithRequestId(APP, "shoot", 5, 1f, 1f, 0f, 0f));
            assertEquals(-1, player.playWithStartTime(APP, "shoot", 6, 100, 1f, 1f, 0f, 0f));
            assertTrue(player.getEventList(APP).isEmpty());
            // Gives background work time to fail before the check.
            Thread.sleep(200);
            assertNull(crash.get());
        } finally {
            // Puts the previous handler back, so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void lateInitializeIsFinishedByRefreshPairing() {
        sdk = new SdkRequestHandler(activity);
        sdk.initialize(APP, "key", MAPPING);
        // No suit is bonded yet, so the handler cannot take the user path, and plays refuse.
        assertFalse(sdk.isEvribexUser());
        assertEquals(-1, sdk.playMotors(APP, 0, 100, new int[]{1}));

        Suit.bond(VEST, "TactSuitX40", new byte[]{70, 0}, 90);
        // refreshPairing finds the new suit and finishes the held initialize.
        sdk.refreshPairing();

        assertTrue(sdk.isEvribexUser());
        Await.until("mapping in the core", () -> sdk.getEventList(APP).contains("shoot"));
    }
}
