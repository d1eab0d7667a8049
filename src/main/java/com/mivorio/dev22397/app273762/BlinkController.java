/*
 * Repeats a task on the main thread: start posts tick once, and each tick runs the task and then
 * posts itself again, until stop removes the pending post.
 */
package com.mivorio.dev22397.app273762;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the podcast
 * screens use it to blink a time display.
 */
public class BlinkController {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // The flag keeps a second start from adding a second chain of posts, which would run the
        // task twice each period.
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
