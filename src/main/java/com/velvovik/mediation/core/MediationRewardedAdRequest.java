package com.velvovik.mediation.core;

/** A request for rewarded ad. */
public interface MediationRewardedAdRequest extends MediationScreenAdRequest {
}
