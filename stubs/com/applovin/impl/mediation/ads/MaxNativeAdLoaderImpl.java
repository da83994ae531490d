// Stand-in for the AppLovin SDK: loads native ads of an ad unit through the stand-in waterfall and renders them.
package com.applovin.impl.mediation.ads;

import android.view.View;
import android.widget.TextView;
import com.applovin.impl.c3;
import com.applovin.impl.h3;
import com.applovin.impl.mediation.MaxWaterfall;
import com.applovin.impl.sdk.l;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import java.util.HashMap;
import java.util.Map;

public class MaxNativeAdLoaderImpl implements a_2.a_3, c3.Events {
    private final String adUnitId;
    private final l core;
    private final Map<String, String> extras = new HashMap<>();
    private final Map<String, Object> localExtras = new HashMap<>();
    private MaxAdRevenueListener revenueListener;
    private MaxNativeAdListener listener;
    private String placement;

    public MaxNativeAdLoaderImpl(String adUnitId, l core) {
        this.adUnitId = adUnitId;
        this.core = core;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setNativeAdListener(MaxNativeAdListener listener) { this.listener = listener; }
    public void setExtraParameter(String key, String value) { extras.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { localExtras.put(key, value); }
    public void setPlacement(String placement) { this.placement = placement; }

    /** Loads one native ad (the placement given here, else the one set). */
    public void loadAd(String placement) {
        // Neither the placement argument nor the one from setPlacement reaches the load in this
        // stub, whereas the SDK records the placement on the loaded ad.
        MaxWaterfall.load(core.getSdk(), adUnitId, MaxAdFormat.NATIVE, extras, localExtras, null, new MaxWaterfall.Result() {
            @Override public void onLoaded(c3 ad) {
                ad.setEvents(MaxNativeAdLoaderImpl.this);
                if (listener != null) listener.onNativeAdLoaded(null, ad);
            }

            @Override public void onFailed(MaxError error) {
                if (listener != null) listener.onNativeAdLoadFailed(adUnitId, error);
            }
        });
    }

    /** Puts the ad's assets in the binder's views and starts tracking it; false for an ad this can't render. */
    public boolean render(MaxNativeAdView view, MaxAd ad) {
        if (!(ad instanceof h3) || ((h3) ad).isDestroyed()) return false;
        MaxNativeAd assets = ad.getNativeAd();
        MaxNativeAdViewBinder binder = view.getBinder();
        // Only these four text assets are filled here; the SDK's loader also puts the icon, media
        // and options content into the binder's views, which this stub leaves as they are.
        setText(view, binder.titleTextViewId, assets.getTitle());
        setText(view, binder.bodyTextViewId, assets.getBody());
        setText(view, binder.advertiserTextViewId, assets.getAdvertiser());
        setText(view, binder.callToActionButtonId, assets.getCallToAction());
        view.render((h3) ad, this, core);
        return true;
    }

    private static void setText(View root, int id, String text) {
        View view = id == View.NO_ID ? null : root.findViewById(id);
        if (view instanceof TextView && text != null) ((TextView) view).setText(text);
    }

    public void destroy(MaxAd ad) {
        if (ad instanceof c3) {
            core.c0().a((c3) ad);
            ((c3) ad).destroy();
        }
    }

    @Override public void onNativeAdImpression(h3 ad) { ad.displayed(); }

    @Override public void onNativeAdClick(h3 ad) { ad.clicked(); }

    @Override public void displayed(c3 ad) { if (revenueListener != null) revenueListener.onAdRevenuePaid(ad); }

    @Override public void clicked(c3 ad) { if (listener != null) listener.onNativeAdClicked(ad); }

    @Override public void hidden(c3 ad) {}

    @Override public void rewarded(c3 ad, MaxReward reward) {}

    @Override public void displayFailed(c3 ad, MaxError error) {}
}
