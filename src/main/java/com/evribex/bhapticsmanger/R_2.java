package com.evribex.bhapticsmanger;

/**
 * `R` class for resources.
 */
public final class R_2 {
    private R_2() {}

    public static final class string {
        private string() {}

        /**
         * Android resource identifier for the app name string.
         */
        public static int app_name = 0x7f0c0028;
    }
}
