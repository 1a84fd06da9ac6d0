/*
 * Repeats a task on the main thread. run() posts itself again through a Handler bound to the main
 * looper, so the task never runs on the caller's thread. start() begins the chain and stop()
 * removes the pending post, which ends it.
 */
package co.velledex.sinhalamp3songs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens use
 * it to blink the current time while playback is paused.
 */
public class BlinkRunnable implements Runnable {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public BlinkRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL_MS);
    }

    /** Starts blinking; a second start does not double the rate. */
    public void start() {
        // Dropping any queued run before posting leaves only one self-posting chain alive.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }
}
