// Stand-in for the Audience Network SDK (com.facebook.ads): interstitial ad.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullScreenAd {
    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    void onShown(AdListener listener) {
        if (listener instanceof InterstitialAdListener) ((InterstitialAdListener) listener).onInterstitialDisplayed(this);
    }

    void onClosed(AdListener listener) {
        if (listener instanceof InterstitialAdListener) ((InterstitialAdListener) listener).onInterstitialDismissed(this);
    }
}
