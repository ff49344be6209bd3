/*
 * Contract for a repeating timer that calls back on each tick.
 */
package com.evribex.bhapticsmanger.haptictimer;

public interface HapticTimer {
  void release();
  void setCallback(Callback callback);
  void start();
  void stop();

  interface Callback {
    void onCheck();
  }
}
