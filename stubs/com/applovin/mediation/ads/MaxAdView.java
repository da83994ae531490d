// Stand-in for the AppLovin SDK: a banner view; it loads through the stand-in waterfall and shows the filled view.
package com.applovin.mediation.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.applovin.impl.c3;
import com.applovin.impl.mediation.MaxWaterfall;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout implements c3.Events {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final MaxAdViewConfiguration configuration;
    private final Map<String, String> extras = new HashMap<>();
    private final Map<String, Object> localExtras = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    private boolean autoRefresh = true;
    private c3 ad;

    public MaxAdView(String adUnitId, MaxAdFormat format, MaxAdViewConfiguration configuration) {
        super(AppLovinSdk.current().getContext());
        this.adUnitId = adUnitId;
        this.format = format;
        this.configuration = configuration;
    }

    public void setPlacement(String placement) { this.placement = placement; }
    public String getPlacement() { return placement; }
    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setExtraParameter(String key, String value) { extras.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { localExtras.put(key, value); }
    /**
     * Only the flag is kept: this stub never reloads by itself, while the SDK's banner refreshes
     * on a timer until auto-refresh is stopped.
     */
    public void stopAutoRefresh() { autoRefresh = false; }
    public boolean isAutoRefreshEnabled() { return autoRefresh; }

    public void loadAd() {
        MaxWaterfall.load(AppLovinSdk.current(), adUnitId, format, extras, localExtras, null, new MaxWaterfall.Result() {
            @Override public void onLoaded(c3 loaded) {
                ad = loaded;
                loaded.setEvents(MaxAdView.this);
                removeAllViews();
                View inner = loaded.z();
                int width = loaded.internalValue("ad_view_width", loaded.getSize().getWidth());
                int height = loaded.internalValue("ad_view_height", loaded.getSize().getHeight());
                if (inner.getParent() instanceof ViewGroup) ((ViewGroup) inner.getParent()).removeView(inner);
                addView(inner, new LayoutParams(AppLovinSdkUtils.dpToPx(getContext(), width),
                        AppLovinSdkUtils.dpToPx(getContext(), height)));
                if (listener != null) listener.onAdLoaded(loaded);
                if (isAttachedToWindow()) loaded.displayed();
            }

            @Override public void onFailed(MaxError error) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            }
        });
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ad != null) ad.displayed();
    }

    public void destroy() {
        if (ad != null) ad.destroy();
        ad = null;
        removeAllViews();
        listener = null;
        revenueListener = null;
    }

    @Override public void displayed(c3 ad) {
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }

    @Override public void clicked(c3 ad) { if (listener != null) listener.onAdClicked(ad); }

    @Override public void hidden(c3 ad) { if (listener != null) listener.onAdCollapsed(ad); }

    @Override public void rewarded(c3 ad, MaxReward reward) {}

    @Override public void displayFailed(c3 ad, MaxError error) { if (listener != null) listener.onAdDisplayFailed(ad, error); }
}
