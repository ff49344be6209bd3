/*
 * Turns a bind state code from EvribexServiceClient into a short lowercase text for logs or
 * display.
 */
package com.evribex.service;

/**
 * Text for the bind states that EvribexServiceClient reports.
 */
public class StateConstants {

    /**
     * Any code other than the four known states reads as "unknown" instead of failing.
     */
    public static String stateToDesc(int state) {
        switch (state) {
            case EvribexServiceClient.STATE_READY:
                return "ready";
            case EvribexServiceClient.STATE_CONNECTING:
                return "connecting";
            case EvribexServiceClient.STATE_NOT_CONNECTED:
                return "not connected";
            case EvribexServiceClient.STATE_NOT_INSTALLED:
                return "not installed";
            default:
                return "unknown";
        }
    }
}
