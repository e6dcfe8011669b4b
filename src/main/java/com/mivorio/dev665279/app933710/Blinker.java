/*
 * Repeats a Runnable on the main looper: start() runs it at once and then every 500 ms until
 * stop(), and tick reposts itself after each run, so the handler queue holds at most one pending
 * tick.
 */
package com.mivorio.dev665279.app933710;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second while started. */
class Blinker {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
