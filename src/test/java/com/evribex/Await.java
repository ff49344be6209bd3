package com.evribex;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/** Waits for work done on other threads (the SDK's timer, the BLE timers, sockets). */
public final class Await {
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Await() {
    }
}
