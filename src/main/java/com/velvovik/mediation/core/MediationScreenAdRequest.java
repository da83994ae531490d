package com.velvovik.mediation.core;

/** A request for a full screen ad. */
public interface MediationScreenAdRequest extends MediationAdUnitRequest {
    /**
     * Whether the video should start with its sound off.
     */
    boolean isStartVideoMuted();

    void onSuccess(MediationScreenAd ad);
}
