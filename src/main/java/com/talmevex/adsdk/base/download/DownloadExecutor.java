/*
 * Provides one process-wide thread pool that runs download workers, built on the first getInstance
 * call and reused after that. Its threads come from a NamedThreadFactory labelled Download.
 */
package com.talmevex.adsdk.base.download;

import com.talmevex.adsdk.base.common.h.NamedThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class DownloadExecutor extends ThreadPoolExecutor {
  private static DownloadExecutor instance = null;

  private DownloadExecutor(TimeUnit unit, BlockingQueue<Runnable> workQueue,
                           ThreadFactory threadFactory, RejectedExecutionHandler handler) {
    // Five core threads, at most eight, and a 3000 ms keep-alive. With the unbounded queue below,
    // work beyond five running downloads waits in the queue instead of adding threads.
    super(5, 8, 3000, unit, workQueue, threadFactory, handler);
  }

  protected static synchronized DownloadExecutor getInstance(boolean allowTimeOutCore) {
    if (instance == null) {
      synchronized (DownloadExecutor.class) {
        if (instance == null) {
          create(false);
        }
      }
    }
    return instance;
  }

  private static synchronized void create(boolean allowTimeOutCore) {
    BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    // AbortPolicy throws RejectedExecutionException on rejection, which with an unbounded queue
    // happens only after shutdown.
    RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();


    instance = new DownloadExecutor(TimeUnit.MILLISECONDS,
        workQueue,
        new NamedThreadFactory("Download", allowTimeOutCore),
        rejectedExecutionHandler);
  }
}
