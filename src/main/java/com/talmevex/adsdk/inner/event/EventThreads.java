/*
 * Provides the two threads the event code runs on: a single-worker executor that runs submitted
 * tasks one at a time, and a handler thread used only to delay work by a minute before moving it
 * back onto that executor. Both are created once, in the static initializer.
 */
package com.talmevex.adsdk.inner.event;

import android.os.Handler;
import android.os.HandlerThread;

import com.talmevex.adsdk.base.common.h.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EventThreads {

    public static Handler handler;
    private static final ExecutorService executor;

    static {
        executor = Executors.newFixedThreadPool(
                1,
                new NamedThreadFactory("Callback-Worker")
        );
        HandlerThread thread = new HandlerThread("AdSdk-Event-Handler");

        thread.start();

        handler = new Handler(thread.getLooper());
    }

    public static Future<?> execute(Runnable runnable) {

        // Throwables from the task are caught and discarded here, so one failing task does not
        // stop later queued tasks from running on the worker.
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    e.getLocalizedMessage();
                } catch (Throwable throwable) {
                    throwable.getLocalizedMessage();
                }
            }
        });
    }

    public static CancelableTask postWithTimeout(Runnable runnable) {
        DelayedTask delayedTask = new DelayedTask(runnable);
        // The handler thread only waits 60 000 ms; the task itself then runs on the executor
        // through DelayedTask.
        handler.postDelayed(delayedTask, 60_000);
        return delayedTask;
    }

    static final class DelayedTask extends CancelableTask {

        private Future future;

        DelayedTask(Runnable task) {
            super(task);
        }

        @Override
        protected final void runTask() {
            if (task != null) future = execute(task);
        }
    }

    public abstract static class CancelableTask implements Runnable {
        final Runnable task;
        final AtomicBoolean cancelled;

        CancelableTask(Runnable task) {
            this.task = task;
            this.cancelled = new AtomicBoolean(false);
        }

        protected abstract void runTask();

        @Override
        public final void run() {
            // A task whose cancelled flag is set before the delay ends does nothing when it fires.
            if (cancelled.get()) {
                return;
            }
            runTask();
        }
    }
}
