/*
 * Runs each Runnable on one shared cached thread pool, which reuses idle threads and adds threads
 * when none is free.
 */
package net.talveren.gamelib.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread.
 */
public class BackgroundThreadInvoker {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void runAsync(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
