package com.evribex.service;

/**
 * Text for the bind states that EvribexServiceClient reports.
 */
public class StateConstants {

    public static String stateToDesc(int state) {
        switch (state) {
            case 0:
                return "ready";
            case 1:
                return "connecting";
            case 2:
                return "not connected";
            case 3:
                return "not installed";
            default:
                return "unknown";
        }
    }
}
