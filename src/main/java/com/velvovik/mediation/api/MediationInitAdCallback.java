/*
 * Hears whether a network adapter's init succeeded or failed with an AdError.
 */
package com.velvovik.mediation.api;

import com.cleversolutions.ads.AdError;

public interface MediationInitAdCallback {
    void onInitAdSuccess();

    void onInitAdFailure(AdError error);
}
