package com.fenrilin.omniconnect;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import aidl.SharedMemoryInterface;

/**
 * Stand-in for the treadmill app's shared-memory service. It owns two small files, the basic and
 * the advanced block, writes the treadmill's data into them when told, and hands out descriptors
 * of them once ready (null before). It counts what it is asked.
 */
public class SharedMemoryService extends Service {
    public static final String PACKAGE = "com.fenrilin.omniconnect";
    public static final int BASIC_BYTES = 64;
    public static final int ADVANCED_BYTES = 256;

    public File basicFile;
    public File advancedFile;
    public volatile boolean ready;
    public volatile int basicRequests;
    public volatile int advancedRequests;

    /**
     * Installs the treadmill app on the Robolectric device: binding its service now reaches a
     * new instance of this service. As on a device, unbinding does not report a disconnect.
     */
    public static SharedMemoryService install(Application application) {
        SharedMemoryService service = Robolectric.setupService(SharedMemoryService.class);
        Intent intent = new Intent().setClassName(PACKAGE, PACKAGE + ".SharedMemoryService");
        ShadowApplication shadow = Shadows.shadowOf(application);
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    @Override
    public void onCreate() {
        basicFile = new File(getFilesDir(), "omni-basic.shm");
        advancedFile = new File(getFilesDir(), "omni-advanced.shm");
        write(basicFile, new byte[BASIC_BYTES]);
        write(advancedFile, new byte[ADVANCED_BYTES]);
    }

    /** The treadmill writes its data at the start of the block. */
    public void write(File block, byte[] data) {
        try (RandomAccessFile file = new RandomAccessFile(block, "rw")) {
            file.seek(0);
            file.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private ParcelFileDescriptor open(File block) {
        try {
            return ready ? ParcelFileDescriptor.open(block, ParcelFileDescriptor.MODE_READ_WRITE) : null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SharedMemoryInterface.Stub() {
            @Override
            public ParcelFileDescriptor getSharedFd() {
                basicRequests++;
                return open(basicFile);
            }

            @Override
            public ParcelFileDescriptor getAdvancedSharedFd() {
                advancedRequests++;
                return open(advancedFile);
            }
        };
    }
}
