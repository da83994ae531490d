package com.talmevex.adsdk.inner.ad.model;

/**
 * Readiness of a campaign's media.
 */
public final class AdState {
    private AdState() {
    }

    public interface AdStateFlag {
        boolean isReady();

        boolean isValid();
    }
}
