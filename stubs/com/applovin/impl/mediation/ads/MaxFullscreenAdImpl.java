// Stand-in for the AppLovin SDK: a full-screen ad of an ad unit, loaded through the stand-in waterfall.
package com.applovin.impl.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.applovin.impl.c3;
import com.applovin.impl.mediation.MaxWaterfall;
import com.applovin.impl.sdk.l;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;

public class MaxFullscreenAdImpl implements c3.Events {
    /** Gives the Activity to show in when showAd is given none. */
    public interface a {
        Activity getActivity();
    }

    private final String adUnitId;
    private final MaxAdFormat format;
    private final a activityProvider;
    private final l core;
    private final Map<String, String> extras = new HashMap<>();
    private final Map<String, Object> localExtras = new HashMap<>();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private c3 ad;
    private boolean destroyed;

    public MaxFullscreenAdImpl(String adUnitId, MaxAdFormat format, a activityProvider, String label, l core, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.activityProvider = activityProvider;
        this.core = core;
    }

    public void setListener(MaxAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setExtraParameter(String key, String value) { extras.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { localExtras.put(key, value); }

    public void loadAd() {
        MaxWaterfall.load(core.getSdk(), adUnitId, format, extras, localExtras, null, new MaxWaterfall.Result() {
            @Override public void onLoaded(c3 loaded) {
                if (destroyed) {
                    loaded.destroy();
                    return;
                }
                ad = loaded;
                loaded.setEvents(MaxFullscreenAdImpl.this);
                if (listener != null) listener.onAdLoaded(loaded);
            }

            @Override public void onFailed(MaxError error) {
                if (!destroyed && listener != null) listener.onAdLoadFailed(adUnitId, error);
            }
        });
    }

    /**
     * The placement and customData arguments are ignored in this stub, whereas the SDK attaches
     * them to the shown ad for reporting and callbacks.
     */
    public void showAd(String placement, String customData, Activity activity) {
        Runnable show = () -> {
            Activity target = activity != null ? activity : activityProvider.getActivity();
            c3 shown = ad;
            if (shown == null || shown.isDestroyed() || target == null) {
                c3 failed = shown != null ? shown : new c3(format, adUnitId, null, null, null, null);
                if (listener != null) listener.onAdDisplayFailed(failed, new MaxError(-24,
                        shown == null ? "Ad is not ready" : "No Activity to show in", null, null));
                return;
            }
            ad = null;
            core.c0().a(shown);
            shown.show(target);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }

    public void destroy() {
        destroyed = true;
        if (ad != null) ad.destroy();
        ad = null;
    }

    @Override public void displayed(c3 ad) {
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }

    @Override public void clicked(c3 ad) { if (listener != null) listener.onAdClicked(ad); }

    @Override public void hidden(c3 ad) { if (listener != null) listener.onAdHidden(ad); }

    @Override public void rewarded(c3 ad, MaxReward reward) {
        if (listener instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) listener).onUserRewarded(ad, reward);
    }

    @Override public void displayFailed(c3 ad, MaxError error) { if (listener != null) listener.onAdDisplayFailed(ad, error); }
}
