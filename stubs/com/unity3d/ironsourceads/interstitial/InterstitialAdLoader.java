// Stand-in for the ironSource ads SDK: loads a bidding interstitial ad; an empty instance id or bid payload fails
// with 509 (no fill).
package com.unity3d.ironsourceads.interstitial;

import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.logger.IronSourceError;

public final class InterstitialAdLoader {
    private InterstitialAdLoader() {}

    public static void loadAd(InterstitialAdRequest request, InterstitialAdLoaderListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.instanceId == null || request.instanceId.isEmpty() || request.adm == null || request.adm.isEmpty()) {
                listener.onInterstitialAdLoadFailed(new IronSourceError(509, "No ads to show"));
            } else {
                listener.onInterstitialAdLoaded(new InterstitialAd(request.instanceId + ":" + request.adm.hashCode()));
            }
        });
    }
}
