package com.velvovik.mediation.core;

import com.velvovik.sdk.AdFormat;

/** A request for an ad from one unit of a network. */
public interface MediationAdUnitRequest extends MediationAdRequest {
    AdFormat getFormat();

    String getUnitId();

    String getUnitId(String key, boolean requiredValue, boolean hiddenOptimizationEnable);

    String getBidResponse();

    /**
     * The least price the network's ad has to beat.
     */
    double getFloor();

    String getPlacement();

    int getSourceId();

    /**
     * The same request, typed for its format.
     */
    MediationBannerAdRequest forBannerAd();

    MediationScreenAdRequest forScreenAd();

    MediationNativeAdRequest forNativeAd();
}
