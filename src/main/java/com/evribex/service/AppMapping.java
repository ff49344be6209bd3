/*
 * Holds one app's name, API key and haptic mapping string, set in the constructor and only read
 * afterwards through getters.
 */
package com.evribex.service;

public class AppMapping {
    private String apiKey;

    private String hapticMapping;
    private String app;

    /**
     * The argument order is app, key, mapping, which differs from the field order above.
     */
    public AppMapping(String app, String key, String mapping) {
        this.app = app;
        this.apiKey = key;
        this.hapticMapping = mapping;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApp() {
        return app;
    }

    public String getHapticMapping() {
        return hapticMapping;
    }
}
