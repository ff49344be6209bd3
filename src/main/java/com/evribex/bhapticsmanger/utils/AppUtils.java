/*
 * Static helpers for comparing dotted version strings and reading the application's package id.
 * The two methods are independent and keep no state.
 */
package com.evribex.bhapticsmanger.utils;

import android.content.Context;
import android.util.Log;

public class AppUtils {
    public static final String TAG = "AppUtils";


    public AppUtils() {

    }


    /**
     * @param version1 1.2.3처럼 들어옴.
     * @param version2 1.2.3처럼 들어옴.
     * @return version1 < version2 이면 -1 리턴
     * version1 == version2 이면 0 리턴
     * version1 > version2 이면 1 리턴
     */
    public static int compareVersions(String version1, String version2) {
        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");

        // Missing trailing parts count as 0, so "1.2" and "1.2.0" compare equal. Parts compare as
        // integers, so "1.10" is greater than "1.9".
        int n = Math.max(v1Parts.length, v2Parts.length);

        for (int i = 0; i < n; i++) {
            // A part that is not a plain integer, such as the empty part in "1..2", throws
            // NumberFormatException to the caller.
            int v1 = i < v1Parts.length ? Integer.parseInt(v1Parts[i]) : 0;
            int v2 = i < v2Parts.length ? Integer.parseInt(v2Parts[i]) : 0;

            if (v1 < v2) {
                return -1;
            } else if (v1 > v2) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Any exception from the context, including a null context, is logged and answered with the
     * fixed id "unknown-android".
     */
    public static String getAppId(Context context) {
        try {
            return context.getApplicationInfo().packageName;
        } catch (Exception e) {
            Log.d(TAG, "getAppId: " + e.getMessage());
            return "unknown-android";
        }
    }


}
