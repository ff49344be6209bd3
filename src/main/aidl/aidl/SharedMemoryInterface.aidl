package aidl;

import android.os.ParcelFileDescriptor;

/** The treadmill app's shared-memory service: descriptors of its basic and advanced blocks, or null until ready. */
interface SharedMemoryInterface {
    ParcelFileDescriptor getSharedFd();
    ParcelFileDescriptor getAdvancedSharedFd();
}
