// Stand-in for the AppLovin SDK: a loaded ad as the listeners get it.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    MaxAdFormat getFormat();
    String getAdUnitId();
    String getNetworkName();
    String getNetworkPlacement();
    String getCreativeId();
    double getRevenue();
    String getRevenuePrecision();
    AppLovinSdkUtils.Size getSize();
    MaxAdWaterfallInfo getWaterfall();
    MaxNativeAd getNativeAd();
}
