// Stand-in for the Moloco SDK: an interstitial ad.
package com.moloco.sdk.publisher;

public interface InterstitialAd extends FullscreenAd {
}
