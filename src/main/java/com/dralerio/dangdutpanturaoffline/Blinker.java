package com.dralerio.dangdutpanturaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 */
final class Blinker {

    private static final long BEAT_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, BEAT_MILLIS);
        }
    };

    Blinker(Runnable action) {
        this.action = action;
    }

    /** Starts the beat; a second start while running changes nothing. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, BEAT_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
