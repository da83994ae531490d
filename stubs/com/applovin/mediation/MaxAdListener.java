// Stand-in for the AppLovin SDK: the callbacks of an ad.
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);
    void onAdLoadFailed(String adUnitId, MaxError error);
    void onAdDisplayed(MaxAd ad);
    void onAdDisplayFailed(MaxAd ad, MaxError error);
    void onAdClicked(MaxAd ad);
    void onAdHidden(MaxAd ad);
}
