/*
 * Loads the native library when the class is first used and declares the native methods that the
 * service client and the starter call for descriptor hand-off, required sizes and platform info.
 */
package com.fenrilin.omniconnectshared;

import android.util.Log;

final class OmniConnectSharedAndroidJni {

    static {
        try {
            // A load failure is only logged; later native calls then throw UnsatisfiedLinkError,
            // which several callers catch as Throwable.
            System.loadLibrary("OmniConnectShared");
            Log.e("OmniConnectShared", "System.loadLibrary(OmniConnectShared) OK");
        } catch (Throwable t) {
            Log.e("OmniConnectShared", "System.loadLibrary(OmniConnectShared) FAILED", t);
        }
    }

    // BASIC and common
    static native void nativeSetBasicSharedMemoryFd(int fd, int sizeBytes);
    static native void nativeClearSharedMemoryFds();
    static native int nativeGetRequiredBasicSizeBytes();
    static native boolean nativeGetIsAdvancedFdRequired();

    // ADVANCED (match .so export names exactly)
    static native void nativeSetAdvancedSharedMemoryFd(int fd, int sizeBytes);
    static native void nativeClearAdvancedSharedMemoryFd();
    static native int nativeGetRequiredAdvancedSizeBytes();

    // Platform info
    static native void nativeSetPlatformInfo(String appName, String packageName);

    private OmniConnectSharedAndroidJni() {}
}
