/*
 * Turns a version held in two bytes into a "major.minor" string whose minor part has two digits.
 */
package com.evribex.bhapticsmanger.utils;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

public class EvribexUtils {
    private static final String TAG = LogUtils.makeLogTag(EvribexUtils.class);

    /**
     * versionData[1] becomes the major part and versionData[0] the minor part: {5, 1} gives "1.05"
     * and {12, 2} gives "2.12". A null or shorter array is caught and yields "".
     */
    public static String getVersionString(byte[] versionData) {
        try {
            String version = versionData[1] + "";
            if (versionData[0] > 9) {
                version = version + "." + versionData[0] + "";
            } else {
                version = version + ".0" + versionData[0];
            }
            Log.e(TAG, "getVersionString version: " + version);

            return version;
        } catch (Exception e) {
            Log.e(TAG, "getVersionString: " + e.getMessage(), e);
        }
        return "";
    }


}
