package com.mivorio.dev676590.app682354;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() to stop(); the player screens
 * blink the elapsed time with it while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a timer already running goes on as it was. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
