// Stand-in for the Audience Network SDK (com.facebook.ads): rewarded video; closing the Dialog completes the video.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd {
    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    void onShown(AdListener listener) {
    }

    void onClosed(AdListener listener) {
        if (listener instanceof RewardedVideoAdListener) {
            ((RewardedVideoAdListener) listener).onRewardedVideoCompleted();
            ((RewardedVideoAdListener) listener).onRewardedVideoClosed();
        }
    }
}
