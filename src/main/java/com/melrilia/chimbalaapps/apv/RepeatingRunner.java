/*
 * Each run calls the task on the main looper and then reposts itself 500 ms later, until stop
 * removes the pending post.
 */
package com.melrilia.chimbalaapps.apv;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start() until stop(). */
public class RepeatingRunner {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Keeps a second start from posting a second chain, which would run the task twice per
     * interval.
     */
    private boolean running;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public RepeatingRunner(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(repeat);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
