// Stand-in for the LevelPlay SDK: a interstitial ad unit; loads through the stand-in waterfall and shows the filled ad.
package com.unity3d.mediation.interstitial;

import android.app.Activity;
import com.ironsource.environment.ContextProvider;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayImpressions;
import com.unity3d.mediation.LevelPlayWaterfall;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

public class LevelPlayInterstitialAd implements LevelPlayWaterfall.Host {
    private final String adUnitId;
    private final Config config;
    private LevelPlayInterstitialAdListener listener;
    private LevelPlayImpressionDataListener impressionListener;
    private LevelPlayWaterfall.Fill fill;

    public LevelPlayInterstitialAd(String adUnitId) { this(adUnitId, new Config.Builder().build()); }

    public LevelPlayInterstitialAd(String adUnitId, Config config) {
        this.adUnitId = adUnitId;
        this.config = config;
    }

    public String getAdUnitId() { return adUnitId; }

    public void setListener(LevelPlayInterstitialAdListener listener) { this.listener = listener; }

    public void setImpressionDataListener(LevelPlayImpressionDataListener listener) { impressionListener = listener; }

    public void loadAd() {
        LevelPlayWaterfall.load(ContextProvider.getInstance().getApplicationContext(), LevelPlay.AdFormat.INTERSTITIAL,
                adUnitId, config.bidFloor, null, this);
    }

    public boolean isAdReady() { return fill != null && fill.isReady(); }

    /**
     * placementName is ignored in this stub, unlike the LevelPlay SDK, where the placement name
     * passed to showAd applies that placement's capping and shows up in its reporting.
     */
    public void showAd(Activity activity, String placementName) {
        LevelPlayWaterfall.Fill current = fill;
        if (current == null || !current.isReady()) {
            if (listener != null) listener.onAdDisplayFailed(new LevelPlayAdError(509, "No ads to show"), null);
            return;
        }
        fill = null;
        current.show(activity);
    }

    @Override public void onFilled(LevelPlayWaterfall.Fill fill) {
        this.fill = fill;
        if (listener != null) listener.onAdLoaded(fill.info);
    }

    @Override public void onFailed(LevelPlayAdError error) {
        if (listener != null) listener.onAdLoadFailed(error);
    }

    @Override public void onOpened(LevelPlayWaterfall.Fill fill) {
        if (listener != null) listener.onAdDisplayed(fill.info);
        LevelPlayImpressions.report(fill.info, impressionListener);
    }

    @Override public void onClicked(LevelPlayWaterfall.Fill fill) {
        if (listener != null) listener.onAdClicked(fill.info);
    }

    @Override public void onClosed(LevelPlayWaterfall.Fill fill) {
        if (listener != null) listener.onAdClosed(fill.info);
        fill.destroy();
    }

    @Override public void onRewarded(LevelPlayWaterfall.Fill fill) {
        
    }

    @Override public void onShowFailed(LevelPlayWaterfall.Fill fill, LevelPlayAdError error) {
        if (listener != null) listener.onAdDisplayFailed(error, fill.info);
    }

    public static class Config {
        final double bidFloor;

        Config(double bidFloor) { this.bidFloor = bidFloor; }

        public static class Builder {
            private double bidFloor;

            public Builder setBidFloor(double bidFloor) {
                this.bidFloor = bidFloor;
                return this;
            }

            public Config build() { return new Config(bidFloor); }
        }
    }
}
