/*
 * Exercises the Bluetooth LE module against a simulated bonded suit. Every test starts connected,
 * with services discovered, through connect(), which waits for the connect callback and then for
 * the discovery callback. The tests check that an operation refused for lack of the
 * BLUETOOTH_CONNECT permission leaves the device free, and that an operation's callback may start
 * another operation on the same characteristic. They also check that a lost link refuses writes
 * but leaves the device usable after reconnecting, and that dispose closes it. Results are read
 * from the suit's recorded motor frames.
 */
package com.evribex.ble;

import android.Manifest;
import android.app.Application;

import com.evribex.Await;
import com.evribex.ble.internal.BLEException;
import com.evribex.suit.Suit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static com.evribex.ble.BluetoothLeConstants.CHAR_MOTOR_UUID;
import static com.evribex.ble.BluetoothLeConstants.CHAR_VERSION_UUID;
import static com.evribex.ble.BluetoothLeConstants.SERIVCE_MOTOR_UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The suit's Bluetooth LE module: the device lock and the one-shot callbacks of each operation. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeModuleTest {
    static final String ADDRESS = "AA:00:00:00:00:01";
    static final byte[] FRAME = {1, 2, 3};

    private Application application;
    private Suit suit;
    private BluetoothLeModule module;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Suit.grantBluetooth(application);
        suit = Suit.bond(ADDRESS, "TactSuitX40", new byte[]{70, 0}, 90);
        module = new BluetoothLeModule(application, "Tact");
        connect();
    }

    private void connect() {
        // Discovery is requested only after the connect callback has fired.
        AtomicBoolean connected = new AtomicBoolean();
        assertTrue(module.connect(ADDRESS, address -> connected.set(true)));
        Await.until("connected", connected::get);
        AtomicBoolean discovered = new AtomicBoolean();
        module.discoverAllServices(ADDRESS, () -> discovered.set(true));
        Await.until("services", discovered::get);
    }

    @Test
    public void anOperationRefusedForWantOfPermissionLeavesTheDeviceFree() {
        AtomicBoolean staleAck = new AtomicBoolean();
        List<Runnable> refused = Arrays.asList(
                () -> module.read(ADDRESS, SERIVCE_MOTOR_UUID, CHAR_VERSION_UUID, (a, u, v, s) -> { }),
                () -> module.writeWithoutResponse(ADDRESS, SERIVCE_MOTOR_UUID, CHAR_MOTOR_UUID, FRAME),
                () -> module.writeWithResponse(ADDRESS, SERIVCE_MOTOR_UUID, CHAR_MOTOR_UUID, FRAME, (a, u, s) -> staleAck.set(true)));
        // Each pass runs one operation with the permission denied, restores it, then sends a plain
        // write; the three frames counted below arrive only if every refused operation released
        // the device.
        for (Runnable operation : refused) {
            shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            operation.run();
            Suit.grantBluetooth(application);
            module.writeWithResponse(ADDRESS, SERIVCE_MOTOR_UUID, CHAR_MOTOR_UUID, FRAME);
        }

        assertEquals(3, suit.motorFrames().size());
        assertFalse("a write never sent is never acknowledged", staleAck.get());
    }

    @Test
    public void aCallbackMayStartTheNextOperationOnTheSameCharacteristic() {
        AtomicInteger secondReads = new AtomicInteger();
        // The second read is started from inside the first read's callback, on the same
        // characteristic.
        module.read(ADDRESS, SERIVCE_MOTOR_UUID, CHAR_VERSION_UUID, (a, u, v, s) ->
                module.read(ADDRESS, SERIVCE_MOTOR_UUID, CHAR_VERSION_UUID, (a2, u2, v2, s2) -> secondReads.incrementAndGet()));
        Await.until("second read", () -> secondReads.get() == 1);

        AtomicInteger secondWrites = new AtomicInteger();
        // Inside the first write's callback the suit holds writes and a second write on the same
        // characteristic is issued; after releaseWrites its callback must have run exactly once,
        // checked without waiting.
        module.writeWithResponse(ADDRESS, SERIVCE_MOTOR_UUID, CHAR_MOTOR_UUID, FRAME, (a, u, s) -> {
            suit.holdWrites();
            module.writeWithResponse(ADDRESS, SERIVCE_MOTOR_UUID, CHAR_MOTOR_UUID, FRAME, (a2, u2, s2) -> secondWrites.incrementAndGet());
        });
        suit.releaseWrites();
        assertEquals(1, secondWrites.get());
    }

    @Test
    public void aWriteTheLostLinkRefusesFreesTheDeviceForTheNextLinkAndDisposeClosesIt() {
        AtomicBoolean disconnected = new AtomicBoolean();
        module.addConnectCallback(new ConnectCallback() {
            public void onConnectionError(String address) { }
            public void onConnect(String address) { }
            public void onDisconnect(String address) { disconnected.set(true); }
        });
        suit.dropConnection();
        Await.until("disconnected", disconnected::get);

        // With the link gone, a write with response throws BLEException instead of queuing.
        assertThrows(BLEException.class, () -> module.writeWithResponse(ADDRESS, SERIVCE_MOTOR_UUID, CHAR_MOTOR_UUID, FRAME, (a, u, s) -> { }));
        // Reconnecting must be able to take the device again, which the next write reaching the
        // suit shows.
        connect();
        module.writeWithResponse(ADDRESS, SERIVCE_MOTOR_UUID, CHAR_MOTOR_UUID, FRAME);
        assertEquals(1, suit.motorFrames().size());

        module.dispose();
        assertTrue(suit.closed());
    }
}
