package com.fenrilin.nativeshared;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stand-in for the treadmill's native library OmniConnectShared, as a Robolectric shadow of
 * OmniConnectSharedAndroidJni (named in robolectric.properties). It keeps the platform info and
 * the descriptors and sizes it is given, reads the shared memory through those descriptors, and
 * says whether it wants the advanced descriptor (as a test or example sets it).
 */
@Implements(className = "com.fenrilin.omniconnectshared.OmniConnectSharedAndroidJni")
public class ShadowOmniConnectSharedAndroidJni {
    public static final int REQUIRED_BASIC_BYTES = 64;
    public static final int REQUIRED_ADVANCED_BYTES = 256;

    public static volatile String appName;
    public static volatile String packageName;
    public static volatile int platformInfoCalls;
    public static volatile int basicFd = -1;
    public static volatile int basicSize;
    public static volatile int advancedFd = -1;
    public static volatile int advancedSize;
    public static volatile boolean wantsAdvanced;

    /** A new process: nothing loaded yet. */
    public static void reset() {
        appName = null;
        packageName = null;
        platformInfoCalls = 0;
        basicFd = -1;
        basicSize = 0;
        advancedFd = -1;
        advancedSize = 0;
        wantsAdvanced = false;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeSetPlatformInfo(String name, String pkg) {
        appName = name;
        packageName = pkg;
        platformInfoCalls++;
    }

    @Implementation
    protected static void nativeSetBasicSharedMemoryFd(int fd, int sizeBytes) {
        basicFd = fd;
        basicSize = sizeBytes;
    }

    @Implementation
    protected static void nativeSetAdvancedSharedMemoryFd(int fd, int sizeBytes) {
        advancedFd = fd;
        advancedSize = sizeBytes;
    }

    @Implementation
    protected static void nativeClearSharedMemoryFds() {
        basicFd = -1;
        basicSize = 0;
        nativeClearAdvancedSharedMemoryFd();
    }

    @Implementation
    protected static void nativeClearAdvancedSharedMemoryFd() {
        advancedFd = -1;
        advancedSize = 0;
    }

    @Implementation
    protected static int nativeGetRequiredBasicSizeBytes() {
        return REQUIRED_BASIC_BYTES;
    }

    @Implementation
    protected static int nativeGetRequiredAdvancedSizeBytes() {
        return REQUIRED_ADVANCED_BYTES;
    }

    @Implementation
    protected static boolean nativeGetIsAdvancedFdRequired() {
        return wantsAdvanced;
    }

    /** What the shared memory behind the basic descriptor holds now; null without one. */
    public static byte[] readBasic() throws IOException {
        return read(basicFd, basicSize);
    }

    public static byte[] readAdvanced() throws IOException {
        return read(advancedFd, advancedSize);
    }

    private static byte[] read(int fd, int size) throws IOException {
        if (fd < 0) {
            return null;
        }
        return Arrays.copyOf(Files.readAllBytes(Paths.get("/proc/self/fd/" + fd)), size);
    }
}
