package com.cleversolutions.ads;

/** An AdCallback that also hears the revenue of each impression. */
public interface AdPaidCallback extends AdCallback {
    /**
     * Receives the same handler type as onShown, carrying the revenue figures.
     */
    void onAdRevenuePaid(AdStatusHandler ad);
}
