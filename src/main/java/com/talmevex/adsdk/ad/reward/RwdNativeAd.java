package com.talmevex.adsdk.ad.reward;

import com.talmevex.adsdk.ad.interstitial.nativead.InterstitialAdWrapper;
import com.talmevex.adsdk.api.base.AdListener;
import com.talmevex.adsdk.api.reward.RwdAd;
import com.talmevex.adsdk.api.reward.RwdAdListener;
import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.inner.metric.AdEventLogger;

/**
 * A rewarded ad with a native (image or video) creative: shown like the native interstitial; the
 * reward is earned when the user closes it after it was shown.
 */
public final class RwdNativeAd extends InterstitialAdWrapper implements RwdAd {
    private RwdAdListener rewardListener;
    private boolean rewarded;

    public RwdNativeAd(LoadParams params) {
        super(params);
    }

    @Override
    @Deprecated
    public void setAdListener(AdListener adListener) {
        super.setAdListener(adListener);
    }

    @Override
    public void setAdListener(RwdAdListener adListener) {
        // Only this overload sets rewardListener, so an ad given its listener through the
        // deprecated overload never calls onAdRewarded.
        this.rewardListener = adListener;
        super.setAdListener(adListener);
    }

    @Override
    public void onShowResult(int type) {
        // shown keeps a close before display from earning the reward, and rewarded makes the
        // reward fire at most once even if onShowResult runs again.
        if (shown && !rewarded) {
            rewarded = true;
            // The reward is logged before the app's listener hears of it.
            AdEventLogger.reportRewardCallback(getCampaign(), this);
            if (rewardListener != null) {
                rewardListener.onAdRewarded();
            }
        }
        // super runs last, so the reward is handled before the base class handles the result.
        super.onShowResult(type);
    }
}
