/*
 * Runs submitted Runnables in batches on one background looper thread. enqueue appends to a shared
 * list under lock and posts message 1, either at once or 100 ms later. When that message is
 * handled, flushPending takes a copy of the list, clears it and runs each task in submission
 * order. Because a flush also removes other queued messages of that kind, many enqueues can share
 * one flush.
 */
package com.bytedance.sdk.component;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.bytedance.sdk.openadsdk.report.ExceptionReporter;

import java.util.LinkedList;

public class QueuedWorkRunner {
    /**
     * Guards pendingTasks and the one-time creation of the handler.
     */
    private static final Object lock = new Object();
    private static volatile Handler handler;
    private static final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    /**
     * Held for the whole flush, so one batch finishes before another is taken.
     */
    private static Object flushLock = new Object();

    private static void flushPending() {
        LinkedList<Runnable> tmpTasks;
        synchronized (flushLock) {
            synchronized (lock) {
                // Copying and clearing under lock lets the tasks run outside it. Tasks enqueued
                // meanwhile go to the next batch.
                tmpTasks = (LinkedList<Runnable>) pendingTasks.clone();
                pendingTasks.clear();
                // These triggers are dropped because their tasks are already in this batch.
                getHandler().removeMessages(1);
            }
            // reduce lock time
            if (tmpTasks.size() > 0) {
                for (Runnable task : tmpTasks) {
                    // If a task throws, the remaining tasks in this copy are skipped, since the
                    // list was already cleared.
                    task.run();
                }
            }
        }
    }

    public static void enqueue(Runnable runnable, boolean isDelay) {
        try {
            Handler x = getHandler();
            synchronized (lock) {
                pendingTasks.add(runnable);
                // A delayed send lets tasks enqueued within 100 ms join the same flush.
                if (isDelay) {
                    x.sendEmptyMessageDelayed(1, 100);
                } else {
                    x.sendEmptyMessage(1);
                }

            }
        } catch (OutOfMemoryError e) {
            ExceptionReporter.report(e, "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTD", "b9ocgAapbMO3RcVW", "SvsogAY=", 74);
        }
    }

    private static Handler getHandler() {
        if (handler == null) {
            synchronized (lock) {
                if (handler == null) {
                    HandlerThread thread = null;
                    // A hook-supplied thread is used as returned; start() is called only on the
                    // fallback thread.
                    if (ThreadHooks.threadFactory != null) {
                        thread = ThreadHooks.threadFactory.newHandlerThread("queued-work-looper", Process.THREAD_PRIORITY_FOREGROUND);
                    }
                    if (thread == null) {
                        thread = new HandlerThread("queued-work-looper", Process.THREAD_PRIORITY_FOREGROUND);
                        thread.start();
                    }
                    // getLooper blocks until the thread's looper is ready.
                    handler = new WorkHandler(thread.getLooper());
                }
            }
        }
        return handler;
    }

    private static class WorkHandler extends Handler {
        WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    flushPending();
                } catch (OutOfMemoryError e) {
                    ExceptionReporter.report(e, "WOEg2wGlfcKES9leiV+zLFCgLpoOrGbJhUTD", "b9ocgAapbMO3RcVWyCC1LU7rKaIMrmLvgUTTUYkD", "U+8jkQ+5RMKTWdZaiQ==", 150);
                }
            }
        }
    }
}
