package com.velvovik.mediation.core;

/** An init request an adapter can fill in and start. */
public interface MediationMutableInitAdRequest extends MediationInitAdRequest {
    /**
     * Set this before initialize so the network starts with the app id.
     */
    void setAppID(String value);

    void initialize();

    void migrate(int status);
}
