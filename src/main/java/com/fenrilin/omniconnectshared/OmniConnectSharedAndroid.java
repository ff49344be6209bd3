/*
 * Starts the shared-memory client once per process: it reports the app's label and package name to
 * native code, then hands the application context to the service client.
 */
package com.fenrilin.omniconnectshared;

import android.content.Context;
import android.util.Log;

public final class OmniConnectSharedAndroid {

    private static volatile boolean started = false;

    public static void start(Context context) {

        Log.e("OmniConnectShared", "OmniConnectSharedAndroid.start() CALLED");

        if (started) return;
        started = true;

        Context app = context.getApplicationContext();

        // Lookups that throw leave an empty string, and a failed native call is only logged, so
        // the service client still starts.
        String pkg = "";
        try {
            pkg = app.getPackageName();
        } catch (Throwable ignored) {
        }

        String appName = "";
        try {
            appName = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        } catch (Throwable ignored) {
        }

        try {
            OmniConnectSharedAndroidJni.nativeSetPlatformInfo(appName, pkg);
        } catch (Throwable t) {
            Log.e("OmniConnectShared", "nativeSetPlatformInfo failed (did lib load?)", t);
        }

        OmniConnectServiceClient.start(app);
    }

    private OmniConnectSharedAndroid() {}
}
