/*
 * Runs metric work on background threads. submit queues actions on a one-thread pool, so they run
 * one at a time in submission order, each wrapped in SafeRunnable. schedule posts a task on a
 * dedicated HandlerThread, and when the delay ends it submits the action to that same pool instead
 * of running it on the handler thread. Both threads are created in the static initializer on first
 * use of the class.
 */
package com.talmevex.adsdk.inner.metric;

import android.os.Handler;
import android.os.HandlerThread;

import com.talmevex.adsdk.base.common.h.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MetricScheduler {
    private static ExecutorService workerPool;
    public static Handler handler;

    static {
        workerPool = Executors.newFixedThreadPool(1, new NamedThreadFactory("Metric-Worker"));

        HandlerThread thread = new HandlerThread("AdSdk-Stat-Handler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static Future submit(Runnable action) {
        return workerPool.submit(new SafeRunnable(action));
    }

    // Hands the action to the worker pool after one minute
    public static CancellableTask schedule(Runnable action) {
        MetricScheduler.DelayedRunnable task = new MetricScheduler.DelayedRunnable(action);
        handler.postDelayed(task, 60000L);
        return task;
    }

    static final class DelayedRunnable extends MetricScheduler.CancellableTask {
        private Future future;

        DelayedRunnable(Runnable action) {
            super(action);
        }

        @Override
        protected final void execute() {
            // A null action is skipped, so the delayed task then does nothing when it fires.
            if (runnable != null) {
                future = MetricScheduler.submit(runnable);
            }

        }
    }

    public abstract static class CancellableTask implements Runnable {
        final Runnable runnable;
        final AtomicBoolean cancelled;

        CancellableTask(Runnable runnable) {
            this.runnable = runnable;
            this.cancelled = new AtomicBoolean(false);
        }

        protected abstract void execute();

        @Override
        public final void run() {
            // The flag is checked only when the post fires; once execute has submitted the action,
            // the flag no longer affects it.
            if (cancelled.get()) {
                return;
            }
            execute();
        }
    }
}
