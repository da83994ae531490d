// Stand-in for Google Mobile Ads: what its full-screen ads share (callbacks, paid events, show of the filled ad).
package com.google.android.gms.ads;

import android.app.Activity;
import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAdBase implements GmaWaterfall.Events {
    private final GmaWaterfall.Fill fill;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private OnUserEarnedRewardListener rewardListener;

    protected FullScreenAdBase(GmaWaterfall.Fill fill) {
        this.fill = fill;
        fill.setEvents(this);
    }

    public ResponseInfo getResponseInfo() { return fill.responseInfo; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    protected void showFill(Activity activity, OnUserEarnedRewardListener rewardListener) {
        this.rewardListener = rewardListener;
        fill.show(activity);
    }

    @Override public void opened() {
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
    }

    @Override public void impression(AdValue value) {
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(value);
    }

    @Override public void clicked() {
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdClicked();
    }

    @Override public void closed() {
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
    }

    @Override public void showFailed(AdError error) {
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdFailedToShowFullScreenContent(error);
    }

    @Override public void rewarded() {
        // Every reward here is the fixed item "reward" with amount 1, unlike Google Mobile Ads,
        // where the item carries the reward set up for the ad unit.
        if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem("reward", 1));
    }
}
