package com.velvovik.mediation.core;

/** A loader the SDK starts on the main thread. */
public interface MediationAdLoaderUI extends MediationAdLoader {
    /**
     * Called on the main thread, so the loader may touch views here.
     */
    void loadAdUI(MediationAdUnitRequest request);
}
