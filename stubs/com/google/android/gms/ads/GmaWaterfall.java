// Stand-in for Google Mobile Ads: its mediation waterfall. When the system property gma.mediation.<adUnitId> holds a
// line's label (its eCPM), the unit is served by that mediation line: each mediation adapter class the request
// carries extras for is created by name, as the host does, and loaded with server parameter "label"; if none fills
// the load fails with code 3 (no fill). Otherwise the network fills the unit itself at OWN_CPM. An empty ad unit id
// fails with code 1 (invalid request). Shows are plain views: a tap clicks and closes a full-screen ad.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAd;
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.NativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class GmaWaterfall {
    public static final double OWN_CPM = 1.0;
    private static final String DOMAIN = "com.google.android.gms.ads";
    private static final Handler main = new Handler(Looper.getMainLooper());

    public enum Format { BANNER, INTERSTITIAL, REWARDED, APP_OPEN, NATIVE }

    /** What a filled ad reports to the ad object that shows it. */
    public interface Events {
        void opened();
        void impression(AdValue value);
        void clicked();
        void closed();
        void showFailed(AdError error);
        void rewarded();
    }

    public interface Result {
        void onLoaded(Fill fill);
        void onFailed(LoadAdError error);
    }

    private GmaWaterfall() {}

    public static void load(Context context, String adUnitId, AdRequest request, Format format, AdSize size, Result result) {
        load(context, adUnitId, request, format, size, null, result);
    }

    /** A native load: a mediation line gets the request's native options. */
    public static void load(Context context, String adUnitId, AdRequest request, Format format, AdSize size,
                            NativeAdOptions options, Result result) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            main.post(() -> result.onFailed(new LoadAdError(1, "Invalid request: empty ad unit id", DOMAIN, null)));
            return;
        }
        String label = System.getProperty("gma.mediation." + adUnitId);
        if (label == null) {
            Fill fill = new Fill(format, null, new ResponseInfo(UUID.randomUUID().toString(),
                    new AdapterResponseInfo("com.google.ads.mediation.admob.AdMobAdapter", new Bundle())),
                    new AdValue(3, "USD", (long) (OWN_CPM * 1000)));
            main.post(() -> result.onLoaded(fill));
            return;
        }
        List<Class<?>> adapters = new ArrayList<>();
        for (Class<?> type : request.networkExtras.keySet()) {
            if (Adapter.class.isAssignableFrom(type)) adapters.add(type);
        }
        Bundle server = new Bundle();
        server.putString("label", label);
        main.post(() -> next(context, request, format, size, options, server, adapters, 0, null, result));
    }

    private static void next(Context context, AdRequest request, Format format, AdSize size, NativeAdOptions options, Bundle server,
                             List<Class<?>> adapters, int index, AdError lastError, Result result) {
        if (index >= adapters.size()) {
            result.onFailed(new LoadAdError(3, "No fill", DOMAIN, lastError));
            return;
        }
        Class<?> type = adapters.get(index);
        Adapter adapter;
        try {
            adapter = (Adapter) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            next(context, request, format, size, options, server, adapters, index + 1, lastError, result);
            return;
        }
        adapter.initialize(context, new InitializationCompleteCallback() {
            @Override public void onInitializationSucceeded() {}
            @Override public void onInitializationFailed(String error) {}
        }, Collections.singletonList(new MediationConfiguration(server)));
        Bundle extras = request.networkExtras.get(type);
        double ecpm;
        try {
            ecpm = Double.parseDouble(server.getString("label"));
        } catch (NumberFormatException e) {
            ecpm = 0.0;
        }
        ResponseInfo info = new ResponseInfo(UUID.randomUUID().toString(), new AdapterResponseInfo(type.getName(), server));
        AdValue value = new AdValue(2, "USD", (long) (ecpm * 1000));
        @SuppressWarnings({"rawtypes", "unchecked"})
        MediationAdLoadCallback callback = new MediationAdLoadCallback<Object, Object>() {
            @Override public Object onSuccess(Object ad) {
                Fill fill = new Fill(format, ad, info, value);
                main.post(() -> result.onLoaded(fill));
                return fill;
            }

            @Override public void onFailure(AdError error) {
                main.post(() -> next(context, request, format, size, options, server, adapters, index + 1, error, result));
            }
        };
        switch (format) {
            case BANNER:
                adapter.loadBannerAd(new MediationBannerAdConfiguration(context, server, extras, size), callback);
                break;
            case INTERSTITIAL:
                adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(context, server, extras), callback);
                break;
            case REWARDED:
                adapter.loadRewardedAd(new MediationRewardedAdConfiguration(context, server, extras), callback);
                break;
            case NATIVE:
                adapter.loadNativeAdMapper(new MediationNativeAdConfiguration(context, server, extras, options), callback);
                break;
            default:
                adapter.loadAppOpenAd(new MediationAppOpenAdConfiguration(context, server, extras), callback);
        }
    }

    /** A filled ad: the mediated ad (or null for the network's own) and the callbacks a mediated ad reports to. */
    public static final class Fill implements MediationBannerAdCallback, MediationInterstitialAdCallback,
            MediationRewardedAdCallback, MediationAppOpenAdCallback, MediationNativeAdCallback {
        private final Format format;
        private final Object mediationAd;
        public final ResponseInfo responseInfo;
        private final AdValue value;
        private Events events;
        private boolean shown;

        Fill(Format format, Object mediationAd, ResponseInfo responseInfo, AdValue value) {
            this.format = format;
            this.mediationAd = mediationAd;
            this.responseInfo = responseInfo;
            this.value = value;
        }

        public void setEvents(Events events) { this.events = events; }

        public boolean isOwn() { return mediationAd == null; }

        public void show(Activity activity) {
            if (shown) {
                events.showFailed(new AdError(1, "The ad has already been shown", DOMAIN));
                return;
            }
            shown = true;
            if (mediationAd instanceof MediationInterstitialAd) ((MediationInterstitialAd) mediationAd).showAd(activity);
            else if (mediationAd instanceof MediationRewardedAd) ((MediationRewardedAd) mediationAd).showAd(activity);
            else if (mediationAd instanceof MediationAppOpenAd) ((MediationAppOpenAd) mediationAd).showAd(activity);
            else {
                ViewGroup content = activity.findViewById(android.R.id.content);
                TextView ad = new TextView(activity);
                ad.setText("Ad");
                ad.setOnClickListener(v -> {
                    content.removeView(ad);
                    reportAdClicked();
                    // The network's own rewarded fill grants its reward on the same tap that
                    // clicks and closes it, unlike Google Mobile Ads, where the reward is earned
                    // by watching the ad through.
                    if (format == Format.REWARDED) onUserEarnedReward();
                    onAdClosed();
                });
                content.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                onAdOpened();
                reportAdImpression();
            }
        }

        /** The mediated native ad's assets, or null for the network's own native ad. */
        public NativeAdMapper nativeAdMapper() {
            return mediationAd instanceof NativeAdMapper ? (NativeAdMapper) mediationAd : null;
        }

        /** The banner's view: the mediated banner's own, or a plain text view for the network's own banner. */
        public View bannerView(Context context) {
            if (mediationAd instanceof MediationBannerAd) return ((MediationBannerAd) mediationAd).getView();
            TextView ad = new TextView(context);
            ad.setText("Ad");
            ad.setOnClickListener(v -> reportAdClicked());
            return ad;
        }

        @Override public void reportAdImpression() { if (events != null) events.impression(value); }

        @Override public void reportAdClicked() { if (events != null) events.clicked(); }

        @Override public void onAdOpened() { if (events != null) events.opened(); }

        @Override public void onAdClosed() { if (events != null) events.closed(); }

        @Override public void onAdFailedToShow(AdError error) { if (events != null) events.showFailed(error); }

        @Override public void onVideoStart() {}

        @Override public void onVideoComplete() {}

        @Override public void onUserEarnedReward() { if (events != null) events.rewarded(); }
    }
}
