package com.evribex.core;

public final class R_2 {
    private R_2() {
    }

    public static final class string {
        private string() {
        }

        /**
         * Not final; it is copied from R.string.app_name when R_2 is first used.
         */
        public static int app_name = R.string.app_name;
    }
}
