/*
 * Runnable that makes the tracker's event sender submit an empty-state task.
 */
package com.ads.viewability.sdk.library.walker;

public final class FlushTask implements Runnable {

    final ViewabilityTracker tracker;

    public FlushTask(ViewabilityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        tracker.eventSender.dispatchEvents();
    }

}
