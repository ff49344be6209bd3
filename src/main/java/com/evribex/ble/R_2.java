package com.evribex.ble;

/**
 * Non-instantiable holder; app_name is a mutable static int, not a constant.
 */
public final class R_2 {
    private R_2() {
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131492904;
    }
}
