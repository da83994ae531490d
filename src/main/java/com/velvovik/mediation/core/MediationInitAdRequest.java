package com.velvovik.mediation.core;

/** Asks an adapter to initialise its network. */
public interface MediationInitAdRequest extends MediationAdRequest {
    String getAppID();

    String requireAppID();

    boolean isDebugLogsEnabled();

    Iterable<? extends MediationParameters> getConfigurations();

    /**
     * Reports the network ready; the base initAds calls this at once.
     */
    void onSuccess();
}
