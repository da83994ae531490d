/*
 * Runnable that, when run, asks the captured ExternalAdTracker to recheck the ad's visibility.
 */
package com.talmevex.adsdk.ad;

final class B2A2Closure2 implements Runnable {
    final BaseAd2.ExternalAdTracker tracker;

    B2A2Closure2(BaseAd2.ExternalAdTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        tracker.checkVisibility();
    }
}
