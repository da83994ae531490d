package com.velvovik.mediation.core;

/** A request for interstitial ad. */
public interface MediationInterstitialAdRequest extends MediationScreenAdRequest {
}
