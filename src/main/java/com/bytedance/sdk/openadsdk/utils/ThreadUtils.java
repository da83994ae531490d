/*
 * Runs small jobs on one shared cached thread pool and ignores null runnables.
 */
package com.bytedance.sdk.openadsdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's background executor for small jobs. */
public class ThreadUtils {
    /**
     * The cached pool reuses idle threads and adds one when all are busy; these daemon threads do
     * not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "tt_background");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable runnable) {
        if (runnable != null) {
            executor.execute(runnable);
        }
    }
}
