/*
 * Wraps a main-looper Handler around a tick that posts itself again: start drops any pending tick
 * and posts the first one one interval later, and stop removes the pending tick.
 */
package com.elvezo.inc.psm;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            // The tick posts itself again only after the runnable returns, so each 500 ms gap is
            // measured from the end of the previous run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }


    /**
     * Starts the ticks; a timer already running starts over, so ticks are never doubled.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }


    public void stop() {
        handler.removeCallbacks(tick);
    }
}
