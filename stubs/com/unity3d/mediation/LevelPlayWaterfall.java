// Stand-in for the LevelPlay SDK: its waterfall. It tries the custom network instances set for an ad unit by the
// system property levelplay.custom.<adUnitId> = "<network>:<instance name = CPM>,...", creating each network's
// adapter classes by name (com.ironsource.adapters.custom.<net>.<NET>Custom*) as the host does, then a house ad
// at HOUSE_CPM. An empty ad unit id fails with 1020; a floor above every price fails with 509 (no fill).
package com.unity3d.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class LevelPlayWaterfall {
    public static final double HOUSE_CPM = 1.0;

    /** What an ad object of the host hears from its waterfall. */
    public interface Host {
        void onFilled(Fill fill);
        void onFailed(LevelPlayAdError error);
        void onOpened(Fill fill);
        void onClicked(Fill fill);
        void onClosed(Fill fill);
        void onRewarded(Fill fill);
        void onShowFailed(Fill fill, LevelPlayAdError error);
    }

    private static final Map<String, BaseAdapter> networks = new HashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private LevelPlayWaterfall() {}

    public static void load(Context context, LevelPlay.AdFormat format, String adUnitId, double bidFloor,
                            ISBannerSize size, Host host) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            main.post(() -> host.onFailed(new LevelPlayAdError(1020, "Invalid ad unit id")));
            return;
        }
        String setting = System.getProperty("levelplay.custom." + adUnitId, "");
        String[] instances = setting.isEmpty() ? new String[0] : setting.split(",");
        next(context, format, adUnitId, bidFloor, size, host, instances, 0);
    }

    static void next(Context context, LevelPlay.AdFormat format, String adUnitId, double bidFloor,
                     ISBannerSize size, Host host, String[] instances, int index) {
        if (index >= instances.length) {
            main.post(() -> {
                if (bidFloor > HOUSE_CPM) {
                    host.onFailed(new LevelPlayAdError(509, "No ads to show"));
                } else {
                    Fill fill = new Fill(host, format, null, null, new LevelPlayAdInfo("ironSource", "0", "house",
                            null, HOUSE_CPM / 1000.0, "RATE", UUID.randomUUID().toString()));
                    host.onFilled(fill);
                }
            });
            return;
        }
        Runnable skip = () -> next(context, format, adUnitId, bidFloor, size, host, instances, index + 1);
        String[] parts = instances[index].trim().split(":", 2);
        String network = parts[0];
        String instanceName = parts.length > 1 ? parts[1] : "";
        double cpm;
        try {
            cpm = Double.parseDouble(instanceName);
        } catch (NumberFormatException e) {
            cpm = 0.0;
        }
        if (cpm < bidFloor) {
            skip.run();
            return;
        }
        String prefix = network.split("\\.")[0];
        String pkg = "com.ironsource.adapters.custom." + prefix.toLowerCase() + "." + prefix.toUpperCase() + "Custom";
        Map<String, Object> config = new HashMap<>();
        config.put("instanceName", instanceName);
        Map<String, Object> unitData = new HashMap<>();
        unitData.put("adUnitId", adUnitId);
        unitData.put("adUnit", format.name());
        AdData data = new AdData(null, config, unitData);
        Object adapter;
        try {
            BaseAdapter entry = networks.get(pkg);
            if (entry == null) {
                entry = (BaseAdapter) Class.forName(pkg + "Adapter").getDeclaredConstructor().newInstance();
                boolean[] ok = {false};
                entry.init(data, context, new NetworkInitializationListener() {
                    @Override public void onInitSuccess() { ok[0] = true; }
                    @Override public void onInitFailed(int code, String message) {}
                });
                if (!ok[0]) {
                    skip.run();
                    return;
                }
                networks.put(pkg, entry);
            }
            String kind = format == LevelPlay.AdFormat.BANNER ? "Banner"
                    : format == LevelPlay.AdFormat.REWARDED ? "RewardedVideo" : "Interstitial";
            adapter = Class.forName(pkg + kind).getConstructor(NetworkSettings.class)
                    .newInstance(new NetworkSettings(network));
        } catch (ReflectiveOperationException | ClassCastException e) {
            skip.run();
            return;
        }
        LevelPlayAdInfo info = new LevelPlayAdInfo(network, network + ":" + instanceName, instanceName, null,
                cpm / 1000.0, "RATE", UUID.randomUUID().toString());
        Fill fill = new Fill(host, format, adapter, data, info);
        fill.onLoadFailed = skip;
        if (adapter instanceof BaseInterstitial) {
            ((BaseInterstitial<?>) adapter).loadAd(data, context, fill);
        } else if (adapter instanceof BaseRewardedVideo) {
            ((BaseRewardedVideo<?>) adapter).loadAd(data, context, fill);
        } else {
            ((BaseBanner<?>) adapter).loadAd(data, context instanceof Activity ? (Activity) context : null,
                    size, fill);
        }
    }

    /** One filled (or filling) instance; relays the network adapter's callbacks to the host on the main thread. */
    public static final class Fill implements InterstitialAdListener, RewardedVideoAdListener, BannerAdListener {
        private final Host host;
        private final LevelPlay.AdFormat format;
        private final Object adapter;
        private final AdData data;
        public final LevelPlayAdInfo info;
        public View view;
        public FrameLayout.LayoutParams layoutParams;
        private Runnable onLoadFailed;
        private boolean answered;

        Fill(Host host, LevelPlay.AdFormat format, Object adapter, AdData data, LevelPlayAdInfo info) {
            this.host = host;
            this.format = format;
            this.adapter = adapter;
            this.data = data;
            this.info = info;
        }

        public boolean isReady() {
            if (adapter instanceof BaseInterstitial) return ((BaseInterstitial<?>) adapter).isAdAvailable(data);
            if (adapter instanceof BaseRewardedVideo) return ((BaseRewardedVideo<?>) adapter).isAdAvailable(data);
            return true;
        }

        public void show(Activity activity) {
            if (adapter instanceof BaseInterstitial) {
                ((BaseInterstitial<?>) adapter).showAd(data, activity, this);
            } else if (adapter instanceof BaseRewardedVideo) {
                ((BaseRewardedVideo<?>) adapter).showAd(data, activity, this);
            } else {
                // The house ad: a plain full-screen view; a tap on it clicks and closes it.
                ViewGroup content = activity.findViewById(android.R.id.content);
                TextView ad = new TextView(activity);
                ad.setText("Ad");
                ad.setOnClickListener(v -> {
                    content.removeView(ad);
                    host.onClicked(this);
                    if (format == LevelPlay.AdFormat.REWARDED) host.onRewarded(this);
                    host.onClosed(this);
                });
                content.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                host.onOpened(this);
            }
        }

        /** The view of a filled banner; the house banner is a plain text view. */
        public View bannerView(Context context) {
            if (view == null) {
                TextView ad = new TextView(context);
                ad.setText("Ad");
                ad.setOnClickListener(v -> host.onClicked(this));
                view = ad;
            }
            return view;
        }

        public void destroy() {
            if (adapter instanceof BaseInterstitial) ((BaseInterstitial<?>) adapter).destroyAd(data);
            else if (adapter instanceof BaseRewardedVideo) ((BaseRewardedVideo<?>) adapter).destroyAd(data);
            else if (adapter instanceof BaseBanner) ((BaseBanner<?>) adapter).destroyAd(data);
        }

        private void loaded() {
            main.post(() -> {
                if (answered) return;
                answered = true;
                host.onFilled(this);
            });
        }

        @Override public void onAdLoadSuccess() { loaded(); }

        @Override public void onAdLoadSuccess(Map<String, Object> extraData) { loaded(); }

        @Override public void onAdLoadSuccess(View view, FrameLayout.LayoutParams layoutParams) {
            this.view = view;
            this.layoutParams = layoutParams;
            loaded();
        }

        @Override public void onAdLoadFailed(AdapterErrorType type, int code, String message) {
            main.post(() -> {
                if (answered) return;
                answered = true;
                onLoadFailed.run();
            });
        }

        @Override public void onAdOpened() { main.post(() -> host.onOpened(this)); }

        @Override public void onAdShowSuccess() {}

        @Override public void onAdShowFailed(int code, String message) {
            main.post(() -> host.onShowFailed(this, new LevelPlayAdError(code, message)));
        }

        @Override public void onAdClicked() { main.post(() -> host.onClicked(this)); }

        @Override public void onAdClosed() { main.post(() -> host.onClosed(this)); }

        @Override public void onAdRewarded() { main.post(() -> host.onRewarded(this)); }
    }
}
