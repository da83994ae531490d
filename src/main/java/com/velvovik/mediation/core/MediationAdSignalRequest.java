package com.velvovik.mediation.core;

/** Asks an adapter for its bidding signals. */
public interface MediationAdSignalRequest extends MediationAdUnitRequest {
    /**
     * Answers with the network's bidding signals packed into one string.
     */
    void onSuccess(String signalsData);
}
