package com.fenrilin.nativeshared;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the part of the device's ParcelFileDescriptor that Robolectric lacks: detachFd,
 * which hands the raw descriptor number to native code (Robolectric's own fails on a desktop
 * JVM). The descriptor stays open for its new owner. Named in robolectric.properties.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor real;

    /** The Java object gives up the descriptor, so it no longer owes a close. */
    @Implementation
    protected int detachFd() {
        int fd = getFd();
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mGuard"), "close");
        return fd;
    }
}
