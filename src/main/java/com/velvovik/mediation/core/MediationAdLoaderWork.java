package com.velvovik.mediation.core;

/** A loader the SDK starts on its own thread. */
public interface MediationAdLoaderWork extends MediationAdLoader {
    /**
     * Called off the main thread, so views must not be touched here.
     */
    void loadAd(MediationAdUnitRequest request);
}
