/*
 * Each method names the unit request it answers, so one callback can follow several requests.
 */
package com.velvovik.mediation.api;

import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.DebugUnit;
import com.velvovik.mediation.core.MediationAd;
import com.velvovik.mediation.core.MediationAdLoader;
import com.velvovik.mediation.core.MediationAdUnitRequest;

/** Hears the load of an ad from a unit request. */
public interface MediationAdLoadCallback extends DebugUnit {
    void onAdLoadBegin(MediationAdUnitRequest request, MediationAdLoader loader);

    /**
     * BiddingUnit.requestBid passes its bid here as a MediationAdBid.
     */
    void onAdLoadSuccess(MediationAdUnitRequest request, MediationAd ad);

    void onAdLoadFailure(MediationAdUnitRequest request, AdError error);
}
