package com.evribex.bhapticsmanger;

/**
 * Called on each check of the haptic core while something may be playing.
 */
public interface HapticPlayerCallback {
    void onChange();
}
