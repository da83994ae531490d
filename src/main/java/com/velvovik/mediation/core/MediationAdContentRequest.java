package com.velvovik.mediation.core;

/** Asks for the content of a won bid. */
public interface MediationAdContentRequest extends MediationAdUnitRequest {
    /**
     * Starts loading the content of the bid that won.
     */
    void loadAdContent();
}
