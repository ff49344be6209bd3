/*
 * Keeps a binding to a remote shared-memory service alive and hands the file descriptors it
 * exposes to native code. start stores the application context and binds; once connected, a
 * main-thread poll every 500 ms asks the service for the basic descriptor once per connection, and
 * for the advanced one while native code says it is required, detaching each and passing it with a
 * size to native setters. Binder death, service disconnection or a failing basic fetch all go
 * through handleDisconnect, which stops polling, clears cached state and native descriptors, and
 * schedules a rebind two seconds later. All state is static and shared by the runnables, the
 * connection callbacks and the death recipient.
 */
package com.fenrilin.omniconnectshared;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import aidl.SharedMemoryInterface;

final class OmniConnectServiceClient {

    private static final String TAG = "OmniConnectShared";
    private static final String SERVICE_PACKAGE = "com.fenrilin.omniconnect";
    private static final String SERVICE_CLASS = "com.fenrilin.omniconnect.SharedMemoryService";

    private static final long REBIND_DELAY_MS = 2000L;
    private static final long FD_POLL_MS = 500L;

    /**
     * The poll and rebind runnables are posted here, so they run on the main thread.
     */
    private static final android.os.Handler HANDLER =
            new android.os.Handler(Looper.getMainLooper());

    private static volatile Context appContext;

    private static volatile SharedMemoryInterface service;
    private static volatile IBinder boundBinder;

    private static volatile boolean isBound = false;
    /**
     * True while a REBIND_RUNNABLE is pending, so repeated failures queue at most one rebind.
     */
    private static volatile boolean rebindScheduled = false;

    /**
     * Per-connection flags, set once that descriptor has been handed to native code;
     * handleDisconnect resets both so a new connection pushes again.
     */
    private static volatile boolean basicPushed = false;
    private static volatile boolean advancedPushed = false;

    private static volatile boolean fdPollRunning = false;

    // throttle "not ready" log messages
    private static volatile long lastBasicNotReadyLogMs = 0L;
    private static volatile long lastAdvNotReadyLogMs = 0L;

    /**
     * Linked to the binder in onServiceConnected and unlinked before that binder is replaced or
     * dropped, so only the current binder reports death here.
     */
    private static final IBinder.DeathRecipient BINDER_DEATH_RECIPIENT =
            new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    Log.w(TAG, "Binder died");
                    handleDisconnect();
                }
            };

    private static final Runnable FD_POLL_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            // stopFdPolling clears this flag, so a run that was already dequeued exits without
            // reposting.
            if (!fdPollRunning) return;

            SharedMemoryInterface svc = service;
            // With no service yet, the poll just reposts and tries again 500 ms later.
            if (svc != null) {
                try {
                    fetchAndPushFds(svc);
                } catch (Throwable t) {
                    // Only exceptions that escape fetchAndPushFds land here; returning without
                    // reposting leaves handleDisconnect to restart things through a rebind.
                    Log.w(TAG, "FD poll failed, disconnecting", t);
                    handleDisconnect();
                    return;
                }
            }
            HANDLER.postDelayed(this, FD_POLL_MS);
        }
    };

    private static final Runnable REBIND_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that a failing bind() below can schedule another attempt.
            rebindScheduled = false;

            Context ctx = appContext;
            if (ctx == null) return;

            try {
                // An existing binding is released before binding again; errors from unbinding are
                // ignored because the state is reset either way.
                if (isBound) {
                    ctx.unbindService(CONNECTION);
                }
            } catch (Throwable ignored) {
            }

            unlinkDeathRecipient();
            service = null;
            boundBinder = null;
            isBound = false;

            bind();
        }
    };

    private static final ServiceConnection CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            Log.i(TAG, "onServiceConnected: " + componentName);

            // Drops the death link on any earlier binder before the new one replaces it.
            unlinkDeathRecipient();

            boundBinder = binder;
            service = SharedMemoryInterface.Stub.asInterface(binder);

            isBound = true;
            rebindScheduled = false;

            // A connection arriving while a rebind is pending cancels it, so the fresh binding is
            // not torn down two seconds later.
            HANDLER.removeCallbacks(REBIND_RUNNABLE);

            try {
                // If linking fails, death is still noticed once a service call in the poll throws.
                binder.linkToDeath(BINDER_DEATH_RECIPIENT, 0);
            } catch (Throwable t) {
                Log.w(TAG, "linkToDeath failed", t);
            }

            // No-op when polling is already running.
            startFdPolling();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.w(TAG, "onServiceDisconnected: " + componentName);
            handleDisconnect();
        }
    };

    /* ===================== Public entry (internal) ===================== */

    static void start(Context context) {
        Log.e(TAG, "ServiceClient.start() CALLED");
        // Only the application context is kept, so the static field does not hold on to an
        // activity.
        appContext = context.getApplicationContext();
        bind();
    }

    /* ===================== Internals ===================== */

    private static void bind() {
        Context ctx = appContext;
        if (ctx == null) return;

        Intent intent = new Intent();
        intent.setClassName(SERVICE_PACKAGE, SERVICE_CLASS);

        Log.i(TAG, "bind() -> " + SERVICE_PACKAGE + "/" + SERVICE_CLASS);

        try {
            boolean ok = ctx.bindService(intent, CONNECTION, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindService returned " + ok);
            // isBound mirrors whether bindService accepted the request; false or an exception
            // leads to a retry after REBIND_DELAY_MS.
            isBound = ok;
            if (!ok) {
                Log.w(TAG, "bindService returned false");
                scheduleRebind();
            }
        } catch (Throwable t) {
            Log.e(TAG, "bindService exception", t);
            isBound = false;
            scheduleRebind();
        }
    }

    private static void fetchAndPushFds(SharedMemoryInterface svc) throws RemoteException {
        // BASIC: push once per connection
        if (!basicPushed)
        {
            try {
                ParcelFileDescriptor pfd = svc.getSharedFd();
                if (pfd != null) {
                    Log.i(TAG, "getSharedFd() -> PFD (about to push)");
                    pushBasic(pfd);
                    // Set only after pushBasic returns, so if the native call throws, the error
                    // reaches the catch below and the poll disconnects.
                    basicPushed = true;

                } else {
                    long now = SystemClock.uptimeMillis();
                    // Logs at most once per more than 2000 ms: with nulls at 10000, 10500 … 12000
                    // ms only the first logs (12000 − 10000 is not above 2000), the next at 12500;
                    // handleDisconnect resets the stamp to 0 so the first null after reconnecting
                    // logs.
                    if (now - lastBasicNotReadyLogMs > 2000L) {
                        lastBasicNotReadyLogMs = now;
                        Log.i(TAG, "getSharedFd() -> null (not ready yet)");
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "getSharedFd failed", t);
                // Rethrown so FD_POLL_RUNNABLE treats a failed basic fetch as a lost connection.
                throw t; // let caller decide
            }
        }

        // If the native query throws, required stays false and any pushed advanced descriptor is
        // cleared below.
        boolean required = false;
        try {
            required = OmniConnectSharedAndroidJni.nativeGetIsAdvancedFdRequired();
        } catch (Throwable t) {
            Log.w(TAG, "nativeGetIsAdvancedFdRequired failed", t);
        }

        // This step runs on every poll, even before the basic descriptor has been pushed.
        if (!required) {
            if (advancedPushed) {
                Log.i(TAG, "Advanced no longer requested; clearing advanced fd");
                advancedPushed = false;
                try {
                    OmniConnectSharedAndroidJni.nativeClearAdvancedSharedMemoryFd();
                } catch (Throwable t) {
                    Log.w(TAG, "nativeClearAdvancedSharedMemoryFd failed", t);
                }
            }
            return;
        }

        if (!advancedPushed)
        {
            try {
                ParcelFileDescriptor pfd = svc.getAdvancedSharedFd();
                if (pfd != null) {
                    Log.i(TAG, "getAdvancedSharedFd() -> PFD (about to push)");
                    pushAdvanced(pfd);
                    advancedPushed = true;
                } else {
                    long now = SystemClock.uptimeMillis();
                    if (now - lastAdvNotReadyLogMs > 2000L) {
                        lastAdvNotReadyLogMs = now;
                        Log.i(TAG, "getAdvancedSharedFd() -> null (not ready yet, requested)");
                    }
                }
            } catch (Throwable t) {
                // Unlike the basic fetch, an advanced failure is only logged and the next poll
                // tries again without disconnecting.
                Log.v(TAG,"getAdvancedSharedFd failed", t);
            }
        }
    }

    private static void startFdPolling() {
        // Keeps repeated connections from starting a second poll loop.
        if (fdPollRunning) return;
        Log.i(TAG, "startFdPolling()");
        fdPollRunning = true;
        // Removing first ensures only one FD_POLL_RUNNABLE is ever queued.
        HANDLER.removeCallbacks(FD_POLL_RUNNABLE);
        HANDLER.post(FD_POLL_RUNNABLE);
    }

    private static void stopFdPolling() {
        fdPollRunning = false;
        HANDLER.removeCallbacks(FD_POLL_RUNNABLE);
    }

    private static void handleDisconnect() {
        Log.w(TAG, "handleDisconnect()");
        stopFdPolling();
        unlinkDeathRecipient();

        // isBound stays as it is: the binding outlives the lost connection, and the rebind
        // releases it before binding again.
        boundBinder = null;
        service = null;

        // Both go back to false because the native descriptors are cleared below and the next
        // connection must push fresh ones.
        basicPushed = false;
        advancedPushed = false;

        lastBasicNotReadyLogMs = 0L;
        lastAdvNotReadyLogMs = 0L;

        try {
            OmniConnectSharedAndroidJni.nativeClearSharedMemoryFds();
        } catch (Throwable t) {
            Log.w(TAG, "nativeClearSharedMemoryFds failed", t);
        }

        scheduleRebind();
    }

    private static void unlinkDeathRecipient() {
        IBinder b = boundBinder;
        if (b == null) return;
        try {
            b.unlinkToDeath(BINDER_DEATH_RECIPIENT, 0);
        } catch (Throwable ignored) {
        }
    }

    private static void scheduleRebind() {
        if (appContext == null) return;
        // Extra calls made before the pending rebind runs are ignored.
        if (rebindScheduled) return;
        rebindScheduled = true;
        Log.i(TAG, "scheduleRebind() in " + REBIND_DELAY_MS + "ms");

        HANDLER.removeCallbacks(REBIND_RUNNABLE);
        HANDLER.postDelayed(REBIND_RUNNABLE, REBIND_DELAY_MS);
    }

    private static void pushBasic(ParcelFileDescriptor pfd) {
        int required = OmniConnectSharedAndroidJni.nativeGetRequiredBasicSizeBytes();

        long stat = pfd.getStatSize();
        // A positive stat size wins; getStatSize returns -1 when it cannot tell the size, and then
        // the native required size is used, e.g. stat 4096 gives 4096, stat -1 with required 8192
        // gives 8192.
        int size = (stat > 0) ? (int) stat : required;

        int fd = pfd.detachFd(); // ownership of the fd passes to the native side

        Log.i(TAG, "Calling nativeSetBasicSharedMemoryFd(fd=" + fd
                + " sizeBytes=" + size
                + " statSize=" + stat
                + " required=" + required + ")");

        OmniConnectSharedAndroidJni.nativeSetBasicSharedMemoryFd(fd, size);
        Log.i(TAG, "Pushed BASIC fd=" + fd + " sizeBytes=" + size);
    }

    private static void pushAdvanced(ParcelFileDescriptor pfd) {
        // Same steps as pushBasic, using the advanced required size and setter.
        int required = OmniConnectSharedAndroidJni.nativeGetRequiredAdvancedSizeBytes();

        long stat = pfd.getStatSize();
        int size = (stat > 0) ? (int) stat : required;

        int fd = pfd.detachFd();

        Log.i(TAG, "Calling nativeSetAdvancedSharedMemoryFd(fd=" + fd
                + " sizeBytes=" + size
                + " statSize=" + stat
                + " required=" + required + ")");

        OmniConnectSharedAndroidJni.nativeSetAdvancedSharedMemoryFd(fd, size);
        Log.i(TAG, "Pushed ADVANCED fd=" + fd + " sizeBytes=" + size);
    }

    private OmniConnectServiceClient() {}
}
