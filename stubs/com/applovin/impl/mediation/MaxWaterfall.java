// Stand-in for the AppLovin SDK: its mediation waterfall. The system property applovin.waterfall.<adUnitId> lists the
// unit's lines, "adapterClass|placement|cpm[|key=value,...]" joined by ';' ("AppLovin" as class: the network's own ad;
// the key=values are the line's server parameters); without it the
// network fills the unit itself at OWN_CPM. Lines under the floor the load asks for (extra jC7Fp) are skipped; a line's
// adapter, found at SDK start (a4), is made by class name with the SDK, as the host does, and loaded with the line's
// placement. A load before initialize fails with -1, an ad unit id not given to initialize (MAX mode) with -5603, and a
// load no line fills with 204 (No Fill). Own ads show as a plain view over the Activity: a tap clicks and closes.
package com.applovin.impl.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.applovin.impl.a4;
import com.applovin.impl.c3;
import com.applovin.impl.h3;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxAppOpenAdapter;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MaxWaterfall {
    public static final double OWN_CPM = 1.0;
    public static final String OWN = "AppLovin";
    private static final Handler main = new Handler(Looper.getMainLooper());

    public interface Result {
        void onLoaded(c3 ad);
        void onFailed(MaxError error);
    }

    private MaxWaterfall() {}

    public static void load(AppLovinSdk sdk, String adUnitId, MaxAdFormat format, Map<String, String> extras,
                            Map<String, Object> localExtras, Activity activity, Result result) {
        Map<String, Object> local = new HashMap<>(localExtras);
        double floor;
        try {
            floor = Double.parseDouble(extras.get("jC7Fp"));
        } catch (RuntimeException e) {
            floor = 0.0;
        }
        double minCpm = floor;
        main.post(() -> {
            if (sdk == null || !sdk.isInitialized()) {
                result.onFailed(new MaxError(-1, "AppLovin SDK is not initialized", null, null));
                return;
            }
            AppLovinSdkInitializationConfiguration config = sdk.getConfiguration();
            if (adUnitId == null || adUnitId.isEmpty() || ("max".equals(config.getMediationProvider())
                    && !config.getAdUnitIds().contains(adUnitId))) {
                result.onFailed(new MaxError(-5603, "Ad unit " + adUnitId + " is not set up", null, null));
                return;
            }
            List<Line> lines = new ArrayList<>();
            String setting = System.getProperty("applovin.waterfall." + adUnitId);
            for (String entry : setting == null ? new String[]{OWN + "||" + OWN_CPM} : setting.split(";")) {
                String[] parts = entry.split("\\|");
                Line line = new Line(sdk, adUnitId, format, parts[0], parts[1], Double.parseDouble(parts[2]), local);
                if (parts.length > 3) for (String pair : parts[3].split(",")) {
                    String[] kv = pair.split("=", 2);
                    line.server.putString(kv[0], kv.length > 1 ? kv[1] : "");
                }
                int at = 0;
                while (at < lines.size() && lines.get(at).cpm >= line.cpm) at++;
                lines.add(at, line);
            }
            new Load(lines, minCpm, activity, result).next(null);
        });
    }

    /** One load going down the lines. */
    private static final class Load {
        final List<Line> lines;
        final double floor;
        final Activity activity;
        final Result result;
        final List<MaxNetworkResponseInfo> responses = new ArrayList<>();
        int index;

        Load(List<Line> lines, double floor, Activity activity, Result result) {
            this.lines = lines;
            this.floor = floor;
            this.activity = activity;
            this.result = result;
        }

        void next(String lastError) {
            while (index < lines.size()) {
                Line line = lines.get(index++);
                if (line.cpm < floor || !(line.isOwn() || a4.contains(line.className))) {
                    responses.add(line.response(MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED));
                    continue;
                }
                line.load = this;
                if (line.isOwn()) line.ownFill(activity);
                else if (!line.start(activity)) continue;
                return;
            }
            result.onFailed(new MaxError(204, "No Fill", lastError, new MaxAdWaterfallInfo(new ArrayList<>(responses))));
        }

        void filled(Line line, c3 ad) {
            line.sdk.a().c0().track(ad);
            result.onLoaded(ad);
        }

        List<MaxNetworkResponseInfo> loadedAt(Line line) {
            List<MaxNetworkResponseInfo> all = new ArrayList<>(responses);
            all.add(line.response(MaxNetworkResponseInfo.AdLoadState.AD_LOADED));
            return all;
        }

        void failed(Line line, MaxAdapterError error) {
            responses.add(line.response(MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD));
            next(error.getMessage());
        }
    }

    /** Shows the network's own full-screen ad: a plain view over the Activity; a tap clicks and closes it. */
    public static void showOwn(c3 ad, Activity activity) {
        // The AppLovin SDK opens its own full-screen ads in AppLovinFullscreenActivity. Unlike it,
        // this stub starts no Activity and instead adds a full-size TextView to the given
        // Activity's content, so that Activity stays in front the whole time.
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView view = new TextView(activity);
        view.setText("AppLovin ad");
        view.setOnClickListener(v -> {
            content.removeView(view);
            ad.clicked();
            if (ad.getFormat() == MaxAdFormat.REWARDED) ad.rewarded(MaxRewardImpl.createDefault());
            ad.hidden();
        });
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ad.displayed();
    }

    /** A line of the waterfall; for a mediated network, also what its adapter is given and reports to. */
    public static final class Line implements MaxAdapterResponseParameters, MaxAdapterInitializationParameters,
            MaxAdapterSignalCollectionParameters, MaxInterstitialAdapterListener, MaxAppOpenAdapterListener,
            MaxRewardedAdapterListener, MaxAdViewAdapterListener, MaxNativeAdAdapterListener {
        final AppLovinSdk sdk;
        final String adUnitId;
        final MaxAdFormat format;
        public final String className;
        public final String placement;
        public final double cpm;
        final Map<String, Object> localExtras;
        final Bundle server = new Bundle();
        Load load;
        MaxAdapter adapter;
        c3 ad;

        Line(AppLovinSdk sdk, String adUnitId, MaxAdFormat format, String className, String placement, double cpm,
             Map<String, Object> localExtras) {
            this.sdk = sdk;
            this.adUnitId = adUnitId;
            this.format = format;
            this.className = className;
            this.placement = placement;
            this.cpm = cpm;
            this.localExtras = localExtras;
        }

        public boolean isOwn() { return OWN.equals(className); }

        public String networkName() { return isOwn() ? OWN : new MaxMediatedNetworkInfo(className, true).getName(); }

        MaxNetworkResponseInfo response(MaxNetworkResponseInfo.AdLoadState state) {
            String name = isOwn() ? "com.applovin.mediation.adapters.AppLovinMediationAdapter" : className;
            return new MaxNetworkResponseInfo(state, new MaxMediatedNetworkInfo(name, adapter != null));
        }

        void ownFill(Activity activity) {
            List<MaxNetworkResponseInfo> responses = load.loadedAt(this);
            MaxAdWaterfallInfo waterfall = new MaxAdWaterfallInfo(responses);
            if (format == MaxAdFormat.NATIVE) {
                fill(new h3(adUnitId, this, waterfall, "al-" + adUnitId, new MaxNativeAd("AppLovin ad",
                        "An ad of the network", OWN, "Open", null, null, null, null, null, 0f)));
            } else {
                View view = null;
                if (format.isAdViewAd()) {
                    TextView banner = new TextView(sdk.getContext());
                    banner.setText("AppLovin ad");
                    view = banner;
                }
                fill(new c3(format, adUnitId, this, waterfall, "al-" + adUnitId, view));
                if (view != null) view.setOnClickListener(v -> ad.clicked());
            }
        }

        private void fill(c3 ad) {
            this.ad = ad;
            load.filled(this, ad);
        }

        /** Makes the adapter by class name and starts its load; false when it can't. */
        boolean start(Activity activity) {
            try {
                adapter = (MaxAdapter) Class.forName(className).getConstructor(AppLovinSdk.class).newInstance(sdk);
            } catch (ReflectiveOperationException | ClassCastException e) {
                load.responses.add(response(MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD));
                return false;
            }
            a4.markCreated(className);
            adapter.initialize(this, activity, (status, message) -> {});
            if (format == MaxAdFormat.INTERSTITIAL && adapter instanceof MaxInterstitialAdapter) {
                ((MaxInterstitialAdapter) adapter).loadInterstitialAd(this, activity, this);
            } else if (format == MaxAdFormat.REWARDED && adapter instanceof MaxRewardedAdapter) {
                ((MaxRewardedAdapter) adapter).loadRewardedAd(this, activity, this);
            } else if (format == MaxAdFormat.APP_OPEN && adapter instanceof MaxAppOpenAdapter) {
                ((MaxAppOpenAdapter) adapter).loadAppOpenAd(this, activity, this);
            } else if (format.isAdViewAd() && adapter instanceof MaxAdViewAdapter) {
                ((MaxAdViewAdapter) adapter).loadAdViewAd(this, format, activity, this);
            } else if (format == MaxAdFormat.NATIVE && adapter instanceof MaxNativeAdAdapter) {
                ((MaxNativeAdAdapter) adapter).loadNativeAd(this, activity, this);
            } else {
                load.responses.add(response(MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD));
                return false;
            }
            return true;
        }

        public void show(Activity activity) {
            if (adapter instanceof MaxInterstitialAdapter && format == MaxAdFormat.INTERSTITIAL) {
                ((MaxInterstitialAdapter) adapter).showInterstitialAd(this, activity, this);
            } else if (adapter instanceof MaxRewardedAdapter && format == MaxAdFormat.REWARDED) {
                ((MaxRewardedAdapter) adapter).showRewardedAd(this, activity, this);
            } else if (adapter instanceof MaxAppOpenAdapter && format == MaxAdFormat.APP_OPEN) {
                ((MaxAppOpenAdapter) adapter).showAppOpenAd(this, activity, this);
            } else {
                ad.displayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
            }
        }

        public void destroy() {
            if (adapter != null) adapter.onDestroy();
        }

        private void loaded(Bundle extras, View view, MaxNativeAd nativeAd) {
            if (load == null || ad != null) return;
            MaxAdWaterfallInfo waterfall = new MaxAdWaterfallInfo(load.loadedAt(this));
            String creativeId = extras == null ? null : extras.getString("creative_id");
            fill(nativeAd != null ? new h3(adUnitId, this, waterfall, creativeId, nativeAd)
                    : new c3(format, adUnitId, this, waterfall, creativeId, view));
        }

        private void loadFailed(MaxAdapterError error) {
            if (load != null && ad == null) load.failed(this, error);
        }

        private void displayFailed(MaxAdapterError error) { if (ad != null) ad.displayFailed(error); }
        private void displayed() { if (ad != null) ad.displayed(); }
        private void clicked() { if (ad != null) ad.clicked(); }
        private void hidden() { if (ad != null) ad.hidden(); }

        // What the adapter is given
        @Override public String getAdUnitId() { return adUnitId; }
        @Override public Bundle getServerParameters() { return server; }
        @Override public Bundle getCustomParameters() { return new Bundle(); }
        @Override public Map<String, Object> getLocalExtraParameters() { return localExtras; }
        @Override public String getThirdPartyAdPlacementId() { return placement; }
        @Override public String getBidResponse() { return null; }
        @Override public MaxAdFormat getAdFormat() { return format; }

        // What the adapter reports
        @Override public void onInterstitialAdLoaded(Bundle extras) { loaded(extras, null, null); }
        @Override public void onInterstitialAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        @Override public void onInterstitialAdDisplayed(Bundle extras) { displayed(); }
        @Override public void onInterstitialAdDisplayFailed(MaxAdapterError error, Bundle extras) { displayFailed(error); }
        @Override public void onInterstitialAdClicked() { clicked(); }
        @Override public void onInterstitialAdHidden() { hidden(); }
        @Override public void onAppOpenAdLoaded(Bundle extras) { loaded(extras, null, null); }
        @Override public void onAppOpenAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        @Override public void onAppOpenAdDisplayed(Bundle extras) { displayed(); }
        @Override public void onAppOpenAdDisplayFailed(MaxAdapterError error, Bundle extras) { displayFailed(error); }
        @Override public void onAppOpenAdClicked() { clicked(); }
        @Override public void onAppOpenAdHidden() { hidden(); }
        @Override public void onRewardedAdLoaded(Bundle extras) { loaded(extras, null, null); }
        @Override public void onRewardedAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        @Override public void onRewardedAdDisplayed(Bundle extras) { displayed(); }
        @Override public void onRewardedAdDisplayFailed(MaxAdapterError error, Bundle extras) { displayFailed(error); }
        @Override public void onRewardedAdClicked() { clicked(); }
        @Override public void onRewardedAdHidden() { hidden(); }
        @Override public void onUserRewarded(MaxReward reward) { if (ad != null) ad.rewarded(reward); }
        @Override public void onAdViewAdLoaded(View view, Bundle extras) { loaded(extras, view, null); }
        @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        @Override public void onAdViewAdDisplayed() { displayed(); }
        @Override public void onAdViewAdDisplayFailed(MaxAdapterError error, Bundle extras) { displayFailed(error); }
        @Override public void onAdViewAdClicked() { clicked(); }
        @Override public void onNativeAdLoaded(MaxNativeAd nativeAd, Bundle extras) { loaded(extras, null, nativeAd); }
        @Override public void onNativeAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        @Override public void onNativeAdDisplayed(Bundle extras) { displayed(); }
        @Override public void onNativeAdClicked() { clicked(); }
    }
}
