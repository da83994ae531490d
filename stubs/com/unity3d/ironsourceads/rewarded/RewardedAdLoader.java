// Stand-in for the ironSource ads SDK: loads a bidding rewarded ad; an empty instance id or bid payload fails
// with 509 (no fill).
package com.unity3d.ironsourceads.rewarded;

import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.logger.IronSourceError;

public final class RewardedAdLoader {
    private RewardedAdLoader() {}

    public static void loadAd(RewardedAdRequest request, RewardedAdLoaderListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.instanceId == null || request.instanceId.isEmpty() || request.adm == null || request.adm.isEmpty()) {
                listener.onRewardedAdLoadFailed(new IronSourceError(509, "No ads to show"));
            } else {
                listener.onRewardedAdLoaded(new RewardedAd(request.instanceId + ":" + request.adm.hashCode()));
            }
        });
    }
}
