// Stand-in for the LevelPlay SDK: a banner view; loads through the stand-in waterfall and holds the filled view.
package com.unity3d.mediation.banner;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import com.ironsource.mediationsdk.ISBannerSize;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayImpressions;
import com.unity3d.mediation.LevelPlayWaterfall;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

public class LevelPlayBannerAdView extends FrameLayout implements LevelPlayWaterfall.Host {
    private final String adUnitId;
    private final Config config;
    private LevelPlayBannerAdViewListener listener;
    private LevelPlayImpressionDataListener impressionListener;
    private LevelPlayWaterfall.Fill fill;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
        this.adUnitId = adUnitId;
        this.config = config;
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) { this.listener = listener; }

    public void setImpressionDataListener(LevelPlayImpressionDataListener listener) { impressionListener = listener; }

    public void loadAd() {
        LevelPlayAdSize size = config.adSize;
        LevelPlayWaterfall.load(getContext(), LevelPlay.AdFormat.BANNER, adUnitId, config.bidFloor,
                new ISBannerSize(size.getWidth(), size.getHeight()), this);
    }

    /** The stand-in never refreshes a banner on its own. */
    public void pauseAutoRefresh() {}

    public void destroy() {
        removeAllViews();
        if (fill != null) fill.destroy();
        fill = null;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (fill != null) onOpened(fill);
    }

    @Override public void onFilled(LevelPlayWaterfall.Fill fill) {
        this.fill = fill;
        removeAllViews();
        View view = fill.bannerView(getContext());
        if (fill.layoutParams != null) addView(view, fill.layoutParams);
        else addView(view);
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

    @Override public void onClosed(LevelPlayWaterfall.Fill fill) {}

    @Override public void onRewarded(LevelPlayWaterfall.Fill fill) {}

    @Override public void onShowFailed(LevelPlayWaterfall.Fill fill, LevelPlayAdError error) {
        if (listener != null) listener.onAdDisplayFailed(fill.info, error);
    }

    public static class Config {
        final LevelPlayAdSize adSize;
        final double bidFloor;
        final String placementName;

        Config(LevelPlayAdSize adSize, double bidFloor, String placementName) {
            this.adSize = adSize;
            this.bidFloor = bidFloor;
            this.placementName = placementName;
        }

        public static class Builder {
            private LevelPlayAdSize adSize = LevelPlayAdSize.BANNER;
            private double bidFloor;
            private String placementName;

            public Builder setAdSize(LevelPlayAdSize adSize) {
                this.adSize = adSize;
                return this;
            }

            public Builder setBidFloor(double bidFloor) {
                this.bidFloor = bidFloor;
                return this;
            }

            /**
             * The name is kept but never used here, while the SDK applies that placement's
             * settings to the banner.
             */
            public Builder setPlacementName(String placementName) {
                this.placementName = placementName;
                return this;
            }

            public Config build() { return new Config(adSize, bidFloor, placementName); }
        }
    }
}
