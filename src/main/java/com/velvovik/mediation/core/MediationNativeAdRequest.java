package com.velvovik.mediation.core;

import com.velvovik.mediation.MediationNativeAdContent;

/** A request for a native ad. */
public interface MediationNativeAdRequest extends MediationAdUnitRequest {
    int getAdChoicesPlacement();

    /**
     * Whether the video content should start without sound.
     */
    boolean isStartVideoMuted();

    void onSuccess(MediationNativeAdContent ad);
}
