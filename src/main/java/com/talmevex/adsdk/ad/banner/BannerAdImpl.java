/*
 * Wraps one campaign's banner creative as a BannerAd. The constructor builds a BannerAdView
 * presenter whose close and click callbacks feed the base class's notifyClosed and onAdClick. load
 * hops to the main thread, checks for markup and asks the presenter to load it, reporting 718, 733
 * or success. adView binds the presenter's view and counts the show on its first attachment to a
 * window; release also destroys the presenter.
 */
package com.talmevex.adsdk.ad.banner;

import android.view.View;
import android.text.TextUtils;

import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.api.banner.BannerAd;
import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.engine.load.AdLoadListener2;
import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.landing.LandingPage;
import com.talmevex.adsdk.inner.monitor.AdFormat2;

/**
 * A banner: its web creative in a BannerAdView; shown once its view is on screen.
 */
public final class BannerAdImpl extends BaseAd2<BannerAd, Campaign2> implements BannerAd {
    private final BannerAdView<BannerAdImpl> presenter;
    private long renderDuration;

    public BannerAdImpl(LoadParams params) {
        super(params);
        // getCampaign throws IllegalStateException when the load parameters carry no campaign, so
        // a banner cannot be built without one.
        presenter = new BannerAdView<>(params.context, this, getCampaign(), AdFormat2.BANNER, new BannerAdListener() {
            @Override
            public void onClose() {
                notifyClosed();
            }

            @Override
            public void onClick(PointPair point, LandingPage landingPage) {
                onAdClick(point, 0, 1, landingPage);
            }
        });
    }

    /** Loads the web creative; fails with 718 when the campaign carries none. */
    @Override
    public void load(final AdLoadListener2.LoadCallback<BannerAd> callback) {
        // loadOnMain calls the callback synchronously, so the load's outcome is also delivered on
        // the main thread.
        TaskExecutor.runOnMain(new Runnable() {
            @Override
            public void run() {
                loadOnMain(callback);
            }
        });
    }

    private void loadOnMain(AdLoadListener2.LoadCallback<BannerAd> callback) {
        Campaign2.Banner banner = getCampaign().getBanner();
        // A missing banner and empty markup both give 718; 733 is reached only when markup exists
        // and the presenter's load returns false.
        if (banner == null || TextUtils.isEmpty(banner.adm)) {
            callback.onAdFailed(this, 718, "Empty content.");
        } else if (!presenter.load(null)) {
            callback.onAdFailed(this, 733, "Adx media loading error");
        } else {
            callback.onAdLoaded(this);
        }
    }

    public void setRenderDuration(long duration) {
        this.renderDuration = duration;
    }

    @Override
    public int getWidth() {
        Campaign2.Banner banner = getCampaign().getBanner();
        // The campaign's declared size wins when positive; a width of 0 falls back to the
        // presenter's own width, and likewise for height.
        return banner != null && banner.width > 0 ? banner.width : presenter.getAdWidth();
    }

    @Override
    public int getHeight() {
        Campaign2.Banner banner = getCampaign().getBanner();
        return banner != null && banner.height > 0 ? banner.height : presenter.getAdHeight();
    }

    /** The banner's view; it counts as shown when it is first attached to a window. */
    @Override
    public View adView() {
        final View view = presenter.getView();
        attachAdView(view, true);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // notifyClosed returns early while showing is false, so this must come first for a
                // later close to reach the listener; notifyShow itself ignores repeats via shown.
                markShowing();
                notifyShow();
                presenter.onVisible();
                // Removed after the first attach, so re-attaching the same view does not notify
                // again; each adView call, though, adds a fresh listener.
                v.removeOnAttachStateChangeListener(this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return view;
    }

    @Override
    public void release() {
        super.release();
        // Runs after the base has cleared the ad listener, so callbacks fired while the presenter
        // shuts down reach no listener.
        presenter.destroy();
    }
}
