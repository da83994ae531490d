/*
 * Interstitial ad whose content is a banner creative. The constructor builds a BannerAdView
 * presenter for the campaign, and loadContent checks the campaign and starts the presenter's
 * preload. InterstitialBannerActivity later takes the presenter's view. Close events from the
 * presenter go to activityListener, which the activity sets, and clicks go to onAdClick with a
 * type code. The finished flag makes the base dismissal run once, whichever of onDismissed or
 * onClose comes first.
 */
package com.talmevex.adsdk.ad.interstitial.banner;

import android.graphics.Rect;
import android.text.TextUtils;

import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.ad.banner.BannerAdListener;
import com.talmevex.adsdk.ad.banner.BannerAdView;
import com.talmevex.adsdk.ad.interstitial.base.InterstitialAdBase;
import com.talmevex.adsdk.api.base.AdStatusChecks;
import com.talmevex.adsdk.api.interstitial.InstlAd;
import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.engine.activityimpl.AdActivityImpl;
import com.talmevex.adsdk.engine.load.AdLoadListener2;
import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.landing.LandingPage;
import com.talmevex.adsdk.inner.monitor.AdFormat2;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoInstlAd extends InterstitialAdBase<Campaign2> {

    /**
     * Set by InterstitialBannerActivity.bindContent and cleared in release.
     */
    BannerAdListener activityListener;
    private final AtomicBoolean finished;
    public final BannerAdView<VideoInstlAd> presenter;

    public VideoInstlAd(LoadParams loadParam) {
        super(loadParam);
        Campaign2 campaign2;
        // If the campaign cannot be read, construction fails with an IllegalArgumentException
        // instead of building an ad without data.
        try {
            campaign2 = getCampaign();
        } catch (Exception e) {
            throw new IllegalArgumentException("No CampaignAdData!");
        }
        this.finished = new AtomicBoolean(false);
        BannerAdListener listener = new BannerAdListener() {
            @Override
            public final void onClose() {
                if (VideoInstlAd.this.activityListener != null) {
                    VideoInstlAd.this.activityListener.onClose();
                }
            }

            @Override
            public final void onClick(PointPair p, LandingPage landingPage) {
                // 370: the touch started and ended inside the close button region
                int type = 0;
                // Type 370 is used only when both the start and end points lie inside closeRegion,
                // which the activity records after a missed close tap. With a region of
                // (0,0)-(100,100), a start of (10,10) and an end of (90,20) give 370; an end of
                // (120,20) gives 0.
                if (p != null) {
                    Rect closeRegion = VideoInstlAd.this.closeRegion;
                    if (p.start != null && p.end != null && closeRegion != null &&
                            closeRegion.contains(p.start.x, p.start.y) &&
                            closeRegion.contains(p.end.x, p.end.y)) {
                        type = 370;
                    }
                }

                VideoInstlAd.this.onAdClick(
                        p, type, 1, landingPage);
            }
        };
        this.presenter = new BannerAdView<>(this.loadState.context, this, campaign2,
                AdFormat2.INTERSTITIAL, listener);
    }

    @Override
    public void loadContent(AdLoadListener2.LoadCallback<InstlAd> loadCallback) {
        Campaign2 ad = loadState.campaign;
        // Fails with code 709 unless AdStatusChecks.isBidFailed returns true for the campaign.
        if (!AdStatusChecks.isBidFailed(ad)) {
            loadCallback.onAdFailed(this, 709,
                    "CampaignAdData class type is invalid for InterstitialBannerAd.");
            return;
        }
        // Requires non-empty banner markup, otherwise fails with code 718. Loaded is reported
        // right after preload starts, without waiting for it to finish.
        if (ad.getBanner() == null || TextUtils.isEmpty(ad.getBanner().adm)) {
            loadCallback.onAdFailed(this, 718, "Empty content.");
        } else {
            presenter.preload(new BaseAd2.ExternalAdListener() {
            });
            loadCallback.onAdLoaded(this);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        BannerAdView<VideoInstlAd> bannerAdView = this.presenter;
        if (bannerAdView != null) {
            bannerAdView.onVisible();
        }
    }

    @Override
    public String getCreativeId() {
        // Returns an empty string when there is no presenter.
        return null != presenter ? presenter.getSlotKey() : "";
    }

    private void finishOnce() {
        // Only the first caller flips the flag and reaches super.onDismissed; any later
        // onDismissed or onClose does nothing more.
        if (finished.compareAndSet(false, true)) {
            super.onDismissed();
        }
    }

    @Override
    public final void onDismissed() {
        finishOnce();
    }

    @Override
    public final void onClose() {
        super.onClose();
        finishOnce();
    }

    @Override
    public void release() {
        // The activity listener is dropped before the base release and the presenter destroy, so
        // later presenter close events reach no activity.
        activityListener = null;
        super.release();
        presenter.destroy();
    }

    @Override
    public final boolean isReady() {
        BannerAdView<VideoInstlAd> bannerAdView = this.presenter;
        // Ready only when the presenter reports that its landing is ready.
        return bannerAdView != null && bannerAdView.isLandingReady();
    }

    @Override
    public Class<? extends AdActivityImpl<?>> getActivityClass() {
        return InterstitialBannerActivity.class;
    }

}
