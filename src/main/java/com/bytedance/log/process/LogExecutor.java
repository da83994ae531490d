/*
 * Lazily creates one shared thread pool for log work and returns that same instance to every later
 * caller. Its queue orders waiting tasks by their natural ordering, so queued tasks must be
 * Comparable.
 */
package com.bytedance.log.process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LogExecutor {
    private static ExecutorService executor;

    public static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (LogExecutor.class) {
                if (executor == null) {
                    // Core size 1, maximum 2, 60-second idle timeout. Extra threads start only
                    // when the queue refuses a task, and an unbounded PriorityBlockingQueue never
                    // refuses, so in practice one worker runs.
                    executor = new ThreadPoolExecutor(1, 2, 60L, TimeUnit.SECONDS,
                            new PriorityBlockingQueue<Runnable>(),
                            new ThreadFactory() {
                                final AtomicInteger threadCount = new AtomicInteger(0);

                                @Override
                                public Thread newThread(Runnable r) {
                                    // Threads are numbered from 0 in creation order, for example
                                    // ALOG_SA_0.
                                    return new Thread(null, r, "ALOG_SA_" + threadCount.getAndIncrement());
                                }
                            });
                }
            }
        }
        return executor;
    }

}
