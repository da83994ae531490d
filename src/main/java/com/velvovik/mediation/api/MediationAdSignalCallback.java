/*
 * Answers a signal collection with the signals text or an AdError.
 */
package com.velvovik.mediation.api;

import com.cleversolutions.ads.AdError;

public interface MediationAdSignalCallback {
    void onSignalAdSuccess(String signals);

    void onSignalAdFailure(AdError error);
}
