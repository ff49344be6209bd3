/*
 * Runtime permission helpers. requestBluetoothPermission asks the user for BLUETOOTH_CONNECT only
 * when checkPermission reports that it is not already granted.
 */
package com.evribex.commons;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

public class PermissionUtils {
    public static final String TAG = LogUtils.makeLogTag(PermissionUtils.class);

    public static boolean checkPermission(Activity activity, String permission) {
        int res = activity.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestBluetoothPermission(Activity activity) {
        int version = Build.VERSION.SDK_INT;

        if (!checkPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)) {
            Log.e(TAG, "requestBluetoothPermission: " + version);
            // The request is asynchronous and this method returns before the user answers. The
            // result reaches the activity's onRequestPermissionsResult with request code 1.
            activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
        }

    }
}
