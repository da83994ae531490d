/*
 * Runnable that calls startFlushing on the given scheduler, cancelling any queued flush and
 * reposting it 20 seconds later.
 */
package com.talmevex.adsdk.inner.track;

public final class StartFlushTask implements Runnable {
    final TrackScheduler scheduler;

    public StartFlushTask(TrackScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public final void run() {
        scheduler.startFlushing();
    }
}
