// Stand-in for the ironSource ads SDK: rewarded ad load callbacks.
package com.unity3d.ironsourceads.rewarded;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface RewardedAdLoaderListener {
    void onRewardedAdLoaded(RewardedAd ad);
    void onRewardedAdLoadFailed(IronSourceError error);
}
