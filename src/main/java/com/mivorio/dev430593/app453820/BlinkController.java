/*
 * Calls the given task on the main thread every 500 ms while started. start() posts the tick, each
 * tick runs the task and posts itself again, and stop() clears the flag and removes the pending
 * tick, which ends the chain.
 */
package com.mivorio.dev430593.app453820;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval (the blinking of the current-time text)
 * between start() and stop().
 */
public class BlinkController
{
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            // Checking the flag here ends the chain even for a tick that was already taken off the
            // queue when stop() ran.
            if (running)
            {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable task)
    {
        this.task = task;
    }

    /**
     * Starts the ticks; a second start while running changes nothing.
     */
    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
