package com.evribex;

import static org.junit.Assert.fail;

/** Waits for work done on other threads (the SDK's timer, the BLE timers, sockets). */
public final class Await {
    /** A condition that may read what another thread is still writing. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void until(String what, Condition condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!holds(condition)) {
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

    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            return false;
        }
    }

    private Await() {
    }
}
