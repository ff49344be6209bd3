package com.evribex.bhapticsmanger.haptictimer;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ticks on one executor thread from construction until release. start and stop only decide
 * whether the callback fires; the schedule itself keeps running.
 */
public class HapticTimerAtFixedRate implements Runnable, HapticTimer {

  private static final String TAG = LogUtils.makeLogTag(HapticTimerAtFixedRate.class);

  private int interval = 40;
  private final AtomicBoolean isRunning = new AtomicBoolean(false);
  private Callback callback = null;
  private final ScheduledThreadPoolExecutor exec;

  public HapticTimerAtFixedRate() {
    exec = new ScheduledThreadPoolExecutor(1);
    // Each tick schedules the next one after its callback returns, so the real period is interval
    // plus callback time.
    exec.schedule(this, interval, TimeUnit.MILLISECONDS);
  }

  public HapticTimerAtFixedRate(int interval) {
    this.interval = interval;
    exec = new ScheduledThreadPoolExecutor(1);
    exec.schedule(this, interval, TimeUnit.MILLISECONDS);
  }

  @Override
  public void release() {
    exec.shutdownNow();
  }

  @Override
  public void run() {
    try {
      if (isRunning.get()) {
        // Copied to a local so the null check and the call use the same reference even if
        // setCallback runs in between.
        Callback callback = this.callback;
        if (callback != null) {
          callback.onCheck();
        }
      }
    } finally {
      // Reschedules itself on every tick, also while stopped or after the callback threw.
      exec.schedule(this, interval, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void setCallback(Callback c) {
    callback = c;
  }

  @Override
  public void start() {
    if (isRunning.get()) {
      return;
    }
    isRunning.set(true);
    Log.d(TAG, "HapticTimerWithFixedDelay start: interval is: " + interval);
  }

  @Override
  public void stop() {
    Log.d(TAG, "HapticTimerWithFixedDelay stop: ");
    isRunning.set(false);
  }

}
