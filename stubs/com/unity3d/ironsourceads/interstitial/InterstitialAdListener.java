// Stand-in for the ironSource ads SDK: interstitial ad show callbacks.
package com.unity3d.ironsourceads.interstitial;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface InterstitialAdListener {
    void onInterstitialAdShown(InterstitialAd ad);
    void onInterstitialAdFailedToShow(InterstitialAd ad, IronSourceError error);
    void onInterstitialAdClicked(InterstitialAd ad);
    void onInterstitialAdDismissed(InterstitialAd ad);

}
