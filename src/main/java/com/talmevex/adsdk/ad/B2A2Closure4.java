/*
 * Runnable that, when run, passes 1 to the captured tracker's visibilityTracker.track method.
 */
package com.talmevex.adsdk.ad;

final class B2A2Closure4 implements Runnable {
    final BaseAd2.ExternalAdTracker tracker;

    B2A2Closure4(BaseAd2.ExternalAdTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        tracker.visibilityTracker.track(1);
    }
}
