package com.velvovik.mediation;

import static com.velvovik.mediation.MediationInitTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdLoadCallback;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.InitialConfiguration;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;
import com.velvovik.api.MediationServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 5: interstitial and rewarded ads from the manager's calls, through the waterfall to a network and back. */
@RunWith(RobolectricTestRunner.class)
public class ScreenAdsTest {
    private MediationServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        server = MediationServer.start();
        System.setProperty("velvovik.mediation.url", server.getBaseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("velvovik.mediation.url");
    }

    private MediationManager manager(String casId, String unitKey, String unitId, int format) throws Exception {
        Map<String, Object> settings = Map.of(unitKey, unitId, "app_id", "Custom-app");
        server.addApp(casId, List.of(new MediationServer.Unit(32, "Custom", settings,
                Collections.singletonMap(format, 2.5), "")), Collections.emptyMap(), "US");
        AtomicReference<InitialConfiguration> init = new AtomicReference<>();
        MediationManager manager = CAS.buildManager().withCasId(casId)
                .withCompletionListener(init::set).build(activity);
        await(() -> init.get() != null);
        manager.getOnAdLoadEvent().add(new AdLoadCallback() {
            @Override
            public void onAdLoaded(AdType type) {
                events.add("loaded " + type);
            }

            @Override
            public void onAdFailedToLoad(AdType type, String error) {
                events.add("failed " + type + " " + error);
            }
        });
        return manager;
    }

    private final AdCallback callback = new AdCallback() {
        @Override
        public void onShown(AdStatusHandler ad) {
            events.add("shown " + ad.getNetwork() + " " + ad.getCpm());
        }

        @Override
        public void onShowFailed(String message) {
            events.add("show failed " + message);
        }

        @Override
        public void onClicked() {
            events.add("clicked");
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        @Override
        public void onClosed() {
            events.add("closed");
        }
    };

    @Test
    public void interstitialLoadsAndShows() throws Exception {
        MediationManager manager = manager("app.inter", "inter_id", "inter-unit", 1);
        manager.loadInterstitial();
        await(manager::isInterstitialReady);
        assertTrue(manager.isInterstitialReady());
        assertEquals("loaded Interstitial", events.get(0));

        manager.showInterstitial(activity, callback);
        await(() -> events.contains("closed"));
        assertEquals("inter-unit", com.velvovik.adapters.CustomAdapter.lastShownUnit);
        assertTrue(events.toString(), events.contains("closed"));
        assertFalse(manager.isInterstitialReady());
    }

    @Test
    public void rewardedPaysTheReward() throws Exception {
        MediationManager manager = manager("app.reward", "reward_id", "reward-unit", 2);
        manager.loadRewardedAd();
        await(manager::isRewardedAdReady);
        manager.showRewardedAd(activity, callback);
        await(() -> events.contains("closed"));
        assertTrue(events.toString(), events.contains("complete"));
    }

    @Test
    public void casRewardedLoadsShowsAndPays() throws Exception {
        manager("app.casreward", "reward_id", "casreward-unit", 2);
        com.velvovik.sdk.screen.CASRewarded rewarded = new com.velvovik.sdk.screen.CASRewarded(activity, "app.casreward");
        rewarded.setContentCallback(new com.velvovik.sdk.screen.ScreenAdContentCallback() {
            @Override
            public void onAdLoaded(com.velvovik.sdk.AdContentInfo info) {
                events.add("content loaded " + info.getFormat());
            }

            @Override
            public void onAdDismissed(com.velvovik.sdk.AdContentInfo info) {
                events.add("dismissed");
            }
        });
        rewarded.load(activity);
        await(rewarded::isLoaded);
        assertTrue(rewarded.isLoaded());
        rewarded.show(activity, info -> events.add("reward " + info.getCpm()));
        await(() -> events.contains("dismissed"));
        assertTrue(events.toString(), events.contains("reward 2.5"));
    }

    @Test
    public void noFillFromEveryNetworkFailsTheLoad() throws Exception {
        MediationManager manager = manager("app.nofill", "inter_id", "nofill", 1);
        manager.loadInterstitial();
        await(() -> !events.isEmpty());
        assertTrue(events.toString(), events.get(0).startsWith("failed Interstitial"));
        manager.showInterstitial(activity, callback);
        await(() -> events.size() > 1);
        assertTrue(events.toString(), events.get(1).startsWith("show failed"));
    }
}
