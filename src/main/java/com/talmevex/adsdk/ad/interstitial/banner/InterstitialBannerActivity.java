/*
 * Shows a banner-style interstitial full screen. After the base activity inflates its shared root,
 * bindContent places the banner view from the ad's presenter into the holder, fills the sponsor
 * and ad-tag labels and the option bar, and starts the close-button countdown. The listener it
 * sets on the shared VideoInstlAd routes banner close events back to this activity's close. The
 * pause and resume overrides only forward to the base. onDestroy2 lets the base cancel the timer
 * and destroy the ad, then empties the holder.
 */
package com.talmevex.adsdk.ad.interstitial.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.ad.banner.BannerAdListener;
import com.talmevex.adsdk.ad.interstitial.base.InterstitialActivity;
import com.talmevex.adsdk.api.adview.AdChoiceView;
import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.AdViewUtils;
import com.talmevex.adsdk.base.common.utils.DensityUtils;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.element.AdElementTags;
import com.talmevex.adsdk.inner.landing.LandingPage;

public class InterstitialBannerActivity extends InterstitialActivity<VideoInstlAd> {

    /**
     * Container for the banner view, kept in a field so onDestroy2 can remove its children.
     */
    private RelativeLayout bannerHolder;

    protected InterstitialBannerActivity(Activity activity) {
        super(activity);
    }

    /**
     * Left empty because this screen needs no work between the shared layout being set and its own
     * layout being inflated.
     */
    @Override
    public final void prepareLayout() {
    }

    @Override
    public void bindContent(int layoutResId) {
        // Runs from the base onStart; failWith marks the activity failed, so onStart returns
        // before it reports the show.
        if (ad2 == null) {
            failWith("Illegal InterstitialAd.");
            return;
        }
        // The presenter's close reaches VideoInstlAd's own listener, which forwards it to this
        // field, so a banner close finishes this activity; clicks are already classified and
        // reported in VideoInstlAd, so nothing is done here.
        ad2.activityListener = new BannerAdListener() {
            @Override
            public final void onClose() {
                InterstitialBannerActivity.this.close();
            }

            @Override
            public final void onClick(PointPair p, LandingPage landingPage) {
            }
        };
        ad2.getCampaign().posIndex = 1;
        bannerHolder = (RelativeLayout) rootView.findViewById(R.id.inter_banner_holder);
        VideoInstlAd bannerAd = ad2;
        // Views are touched below, so this must run on the main thread.
        TaskExecutor.ensureMainThread();
        View adView = bannerAd.presenter.getView();
        bannerAd.attachAdView(adView, false);
        if (adView != null) {
            // The banner fills the holder and is centred in it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            AdViewUtils.addView(adView, bannerHolder, params, 0);
        }
        if (rootView != null) {
            TextView tvName = rootView.findViewById(R.id.inter_sponsor_name);
            TextView tvAdTag = rootView.findViewById(R.id.inter_ad_tag);
            View vBorder = rootView.findViewById(R.id.inter_view_border);
            if (tvName != null && tvAdTag != null) {
                tvAdTag.setText(ad2.a(tvAdTag.getContext()));
                String domainText = ad2.getCampaign().advertiserDomain;
                // The sponsor name and its border are shown only when the campaign has a non-empty
                // advertiser domain and ad2.p() returns true; otherwise both are hidden.
                if (TextUtils.isEmpty(domainText) || !ad2.p()) {
                    tvName.setVisibility(View.GONE);
                    vBorder.setVisibility(View.GONE);
                } else {
                    tvName.setText(domainText);
                    // Pads the domain text by 4dp on the left and right and 1dp on the top and
                    // bottom.
                    tvName.setPadding(DensityUtils.dpToPx(rootView.getContext(), 4),
                            DensityUtils.dpToPx(tvName.getContext(), 1),
                            DensityUtils.dpToPx(tvName.getContext(), 4),
                            DensityUtils.dpToPx(tvName.getContext(), 1));
                    vBorder.setVisibility(View.VISIBLE);
                }
            }
        }
        AdChoiceView optionView = rootView.findViewById(R.id.inter_option_bar);
        if (optionView != null) {
            // Tags the option bar with element tag 145 before the campaign is bound to it.
            AdElementTags.setElementTag(optionView, 145);
            Campaign2 campaign = ad2.getCampaign();
            ad2.p();
            optionView.bindAdData(campaign);
        }
        setupCountdown();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.talmevex_activity_interstitial_banner;
    }

    protected void setupCountdown() {
        if (ad2 == null) {
            return;
        }
        // Defaults to 5 seconds. A configured skip time replaces the default unless it is -1, and
        // any exception while reading the style keeps 5. The result is clamped at 0, so a
        // configured -3 becomes 0.
        int time = 5;
        try {
            // -1 means no countdown configured; keep the default then
            int configured = ad2.getCampaign().adStyle.getVideoSkipTime();
            if (configured != -1) {
                time = configured;
            }
        } catch (Exception ignored) {
        }
        time = Math.max(time, 0);

        // The close button stays hidden while counting down, and this screen does not take over
        // tick events.
        closeButton.setShowCloseButtonInCountdown(false);
        closeButton.setTakeoverTickEvent(false);
        closeButton.start(time, null);
    }

    // 转发包装
    @Override
    public final void pauseCountdown() {
        super.pauseCountdown();
    }

    // 转发包装
    @Override
    public final void resumeCountdown() {
        super.resumeCountdown();
    }

    @Override
    public final void onDestroy2() {
        super.onDestroy2();
        // Reads the field once into a local before the null check.
        RelativeLayout bannerHolder = this.bannerHolder;
        if (bannerHolder != null) {
            bannerHolder.removeAllViews();
        }
    }

}
