// Stand-in for the Moloco SDK: a rewarded ad; a show listener that is a RewardedInterstitialAdShowListener hears the reward.
package com.moloco.sdk.publisher;

public interface RewardedInterstitialAd extends FullscreenAd {
}
