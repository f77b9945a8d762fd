/*
 * Repeats a blink action on the main thread every 500 ms through one runnable that posts itself
 * again; the running flag, read before each run, and the handler's queue together decide whether
 * the chain goes on.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every intervalMillis on the main thread once started, until stop(). The owner
 * starts it by posting blinkRunnable to handler and setting running.
 */
final class BlinkController {

    boolean running;
    final long intervalMillis = 500L;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable blinkRunnable;

    BlinkController(final Runnable blink) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                // If running is false when a posted run fires, it neither blinks nor posts again,
                // so the chain ends there; running must already be true when the first post fires.
                if (running) {
                    blink.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(blinkRunnable);
    }
}
