package com.lorletix.platform.callback;

/**
 * The result of a platform task: its value, or an error code with a message.
 */
public interface OVRCallback<T> {
    void onSuccess(T result);

    void onClientError(int code, String message);
}
