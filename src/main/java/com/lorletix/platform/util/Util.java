package com.lorletix.platform.util;

import android.os.Bundle;

/**
 * The argument and answer bundles of the store service.
 */
public class Util {
    public static final String APP_ID_KEY = "app_id";
    public static final String ERROR_CODE_KEY = "error_code";
    public static final String ERROR_MESSAGE_KEY = "error_message";

    public static Bundle generateArgsBundle(String appId) {
        Bundle args = new Bundle();
        args.putString(APP_ID_KEY, appId);
        return args;
    }

    /**
     * An answer is an error when it carries an error code.
     */
    public static boolean isServiceError(Bundle answer) {
        return answer.containsKey(ERROR_CODE_KEY);
    }

    public static OVRError getServiceError(Bundle answer) {
        return new OVRError(answer.getInt(ERROR_CODE_KEY), answer.getString(ERROR_MESSAGE_KEY));
    }

    private Util() {
    }
}
