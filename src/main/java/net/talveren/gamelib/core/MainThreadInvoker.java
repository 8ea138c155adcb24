/*
 * Posts Runnables to the main looper's queue, either at once or after a delay, so they run on the
 * UI thread.
 */
package net.talveren.gamelib.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main looper.
 */
public class MainThreadInvoker {
    public static void runAsync(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runDelayedAsync(Runnable runnable, int delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
