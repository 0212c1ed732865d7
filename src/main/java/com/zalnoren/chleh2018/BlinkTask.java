package com.zalnoren.chleh2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Its runnable runs the given task and posts itself again every interval ms while running is set.
 * The caller posts it first and sets running; removing it from handler stops it.
 */
public class BlinkTask {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable runnable;

    public BlinkTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
