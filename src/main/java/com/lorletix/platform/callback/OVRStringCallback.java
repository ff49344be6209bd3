package com.lorletix.platform.callback;

/**
 * A task result that is text, such as the store's purchase response.
 */
public interface OVRStringCallback extends OVRCallback<String> {
}
