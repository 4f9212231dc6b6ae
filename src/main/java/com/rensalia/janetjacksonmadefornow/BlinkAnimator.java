/*
 * Repeats a caller's Runnable on the main looper. start posts loop, loop runs the tick and reposts
 * itself 500 ms later, and stop clears the flag and removes the pending post.
 */
package com.rensalia.janetjacksonmadefornow;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
public class BlinkAnimator {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500);
        }
    };

    BlinkAnimator(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes 500 ms after start, not at once. The running flag keeps a
            // second start from posting a second loop.
            handler.postDelayed(loop, 500);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
