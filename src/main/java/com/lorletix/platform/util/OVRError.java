package com.lorletix.platform.util;

/**
 * An error code with its message, as handed to OVRCallback.onClientError.
 */
public class OVRError {
    public static final OVRError UNKNOWN_ERROR = new OVRError(1, "Unknown error");
    public static final OVRError STORE_INSTALLATION_ERROR = new OVRError(2, "The store is not installed");

    public final int mCode;
    public final String mErrorMessage;

    public OVRError(int code, String errorMessage) {
        this.mCode = code;
        this.mErrorMessage = errorMessage;
    }
}
