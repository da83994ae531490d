/*
 * Drives interstitial, rewarded and app-open ads end to end against a server app with one Custom
 * unit. It uses both the manager's calls and the CASRewarded and CASAppOpen objects. Every
 * callback appends a string to the events list, and tests match those strings exactly or by
 * prefix, sometimes by position. CustomAdapter's static fields report what the network was asked
 * to do (last shown unit, verification data) and switch its behaviour (skipReward, expireLast).
 * Because a closed screen ad sets the render registry's blockedUntil, tests that show twice reset
 * it between shows. tearDown restores the interstitial interval and skipReward.
 */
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
import com.cleversolutions.ads.AdError;
import com.velvovik.adapters.CustomAdapter;
import com.velvovik.api.MediationServer;
import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.AdFormat;
import com.velvovik.sdk.screen.CASAppOpen;
import com.velvovik.sdk.screen.CASRewarded;
import com.velvovik.sdk.screen.ScreenAdContentCallback;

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

/** Interstitial, rewarded and app-open ads from their public calls, through the waterfall to a network and back. */
@RunWith(RobolectricTestRunner.class)
public class ScreenAdsTest {
    private MediationServer server;
    /**
     * Kept so leaveAndReturn can send the same activity through its lifecycle.
     */
    private org.robolectric.android.controller.ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Order matters: tests read events.get(0) and events.get(1), so only callbacks registered
     * after initialisation may append.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The status handlers of shown ads, kept so their impression depth and revenue totals can be
     * read.
     */
    private final List<AdStatusHandler> shown = new ArrayList<>();

    @Before
    public void setUp() {
        server = MediationServer.start();
        System.setProperty("velvovik.mediation.url", server.getBaseUrl());
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // As in a fresh process: no screen ad closed just now.
        com.velvovik.internal.services.AppServices.INSTANCE.getRenderRegistry().blockedUntil = 0;
    }

    @After
    public void tearDown() {
        // CAS.settings is static, so a 30-second interval left here would cap the next test's
        // interstitial.
        CAS.settings.setInterstitialInterval(0);
        CustomAdapter.skipReward = false;
        server.stop();
        System.clearProperty("velvovik.mediation.url");
    }

    /**
     * One unit id under unitKey, app_id "Custom-app" and a price of 2.5 for the given format key.
     */
    private MediationManager manager(String casId, String unitKey, String unitId, int format) throws Exception {
        return manager(casId, Map.of(unitKey, unitId, "app_id", "Custom-app"), Collections.singletonMap(format, 2.5));
    }

    /** A manager for an app of one Custom unit with these settings (unit ids by format) and prices. */
    private MediationManager manager(String casId, Map<String, Object> settings, Map<Integer, Double> cpm) throws Exception {
        // Unit 32, "Custom", with no placement of its own.
        server.addApp(casId, List.of(new MediationServer.Unit(32, "Custom", settings, cpm, "")),
                Collections.emptyMap(), "US");
        AtomicReference<InitialConfiguration> init = new AtomicReference<>();
        MediationManager manager = CAS.buildManager().withCasId(casId)
                .withCompletionListener(init::set).build(activity);
        // The load listener is added only after initialisation, so events starts with the first
        // load result.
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

    /**
     * The shown string carries network and price, as in "shown Custom 2.5", which
     * appReturnAdsShowTheInterstitialWhenTheAppComesBack matches exactly.
     */
    private final AdCallback callback = new AdCallback() {
        @Override
        public void onShown(AdStatusHandler ad) {
            shown.add(ad);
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
        // The load event is first, since nothing else could be appended before it.
        assertEquals("loaded Interstitial", events.get(0));

        manager.showInterstitial(activity, callback);
        await(() -> events.contains("closed"));
        // Shows that the unit id from the app's settings reached the adapter.
        assertEquals("inter-unit", CustomAdapter.lastShownUnit);
        assertTrue(events.toString(), events.contains("closed"));
        // A shown interstitial is used up and is not ready again until another load.
        assertFalse(manager.isInterstitialReady());
    }

    @Test
    public void rewardedPaysTheRewardOnlyWhenEarned() throws Exception {
        MediationManager manager = manager("app.reward", "reward_id", "reward-unit", 2);
        manager.loadRewardedAd();
        await(manager::isRewardedAdReady);
        manager.showRewardedAd(activity, callback);
        await(() -> events.contains("closed"));
        assertTrue(events.toString(), events.contains("complete"));

        events.clear();
        CustomAdapter.skipReward = true;
        // The first show set this, so it is cleared again before the second load and show.
        com.velvovik.internal.services.AppServices.INSTANCE.getRenderRegistry().blockedUntil = 0;
        manager.loadRewardedAd();
        await(manager::isRewardedAdReady);
        manager.showRewardedAd(activity, callback);
        await(() -> events.contains("closed"));
        // With skipReward set, closed still arrives but complete does not, so onComplete depends
        // on the reward being earned.
        assertFalse(events.toString(), events.contains("complete"));
    }

    /**
     * Strings built from format labels and error codes, such as "content failed Rewarded 1" or
     * "content show failed 13".
     */
    private final ScreenAdContentCallback content = new ScreenAdContentCallback() {
        @Override
        public void onAdLoaded(AdContentInfo info) {
            events.add("content loaded " + info.getFormat().getLabel());
        }

        @Override
        public void onAdFailedToLoad(AdFormat format, AdError error) {
            events.add("content failed " + format.getLabel() + " " + error.getCode());
        }

        @Override
        public void onAdShowed(AdContentInfo info) {
            events.add("content shown " + info.getFormat().getLabel());
        }

        @Override
        public void onAdFailedToShow(AdFormat format, AdError error) {
            events.add("content show failed " + error.getCode());
        }

        @Override
        public void onAdDismissed(AdContentInfo info) {
            events.add("dismissed");
        }
    };

    private CASRewarded rewarded(String casId, Map<String, Object> settings, Map<Integer, Double> cpm) throws Exception {
        // Initialises the manager for this id first and drops its return value; the CASRewarded is
        // then made with the same id.
        manager(casId, settings, cpm);
        CASRewarded rewarded = new CASRewarded(activity, casId);
        rewarded.setContentCallback(content);
        return rewarded;
    }

    /** The app goes to the background and comes back. */
    private void leaveAndReturn() throws Exception {
        // Pause and stop, then restart and resume. Ten rounds then advance the looper by 100 ms
        // each, with 50 ms real sleeps, so work started by the return can run.
        controller.pause().stop();
        controller.restart().resume();
        for (int i = 0; i < 10; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    @Test
    public void casRewardedLoadsShowsAndPays() throws Exception {
        CASRewarded rewarded = rewarded("app.casreward", Map.of("reward_id", "casreward-unit"), Map.of(2, 2.5));
        // Passed through to the adapter, where lastVerificationData records it.
        rewarded.setServerSideVerificationData("user-7");
        rewarded.load(activity);
        await(rewarded::isLoaded);
        assertTrue(rewarded.isLoaded());
        // The reward listener gets the impression info, so a price of 2.5 gives the event "reward
        // 2.5".
        rewarded.show(activity, info -> events.add("reward " + info.getCpm()));
        await(() -> events.contains("dismissed"));
        assertTrue(events.toString(), events.contains("reward 2.5"));
        assertEquals("user-7", CustomAdapter.lastVerificationData);
    }

    @Test
    public void rewardedAutoloadsAndLoadsAgainAfterTheShow() throws Exception {
        CASRewarded rewarded = rewarded("app.autoreward", Map.of("reward_id", "auto-unit"), Map.of(2, 2.5));
        // No load call follows: enabling autoload starts the first load.
        rewarded.setAutoloadEnabled(true);
        await(rewarded::isLoaded);
        rewarded.show(activity, info -> events.add("reward"));
        await(() -> events.contains("dismissed"));
        // Waits again for the load autoload starts after the dismissal, giving two "content loaded
        // Rewarded" events in all.
        await(rewarded::isLoaded);
        assertTrue(events.toString(), rewarded.isLoaded());
        assertEquals(events.toString(), 2, Collections.frequency(events, "content loaded Rewarded"));
    }

    @Test
    public void rewardedFallsBackToAnInterstitialWithExtraFill() throws Exception {
        // The rewarded unit id "nofill" gives no rewarded ad, and the interstitial unit, priced
        // 1.0, fills in for it.
        CASRewarded rewarded = rewarded("app.fallback",
                Map.of("reward_id", "nofill", "inter_id", "fallback-unit"), Map.of(1, 1.0, 2, 2.5));
        rewarded.setExtraFillInterstitialAdEnabled(true);
        rewarded.load(activity);
        await(rewarded::isLoaded);
        assertTrue(events.toString(), rewarded.isInterstitialAdFallbackLoaded());
        rewarded.show(activity, info -> events.add("reward"));
        await(() -> events.contains("dismissed"));
        assertEquals("fallback-unit", CustomAdapter.lastShownUnit);
        // A reward is paid even though the ad shown was the interstitial fallback.
        assertTrue(events.toString(), events.contains("reward"));
        // Another rewarded ad of the app loads its fallback too: the first load let its queue go.
        CASRewarded second = new CASRewarded(activity, "app.fallback");
        second.load(activity);
        await(second::isLoaded);
        assertTrue(second.isInterstitialAdFallbackLoaded());
    }

    @Test
    public void appOpenLoadsShowsAndShowsItselfOnReturn() throws Exception {
        // The app-open unit id goes under appopen_id, priced 1.5.
        manager("app.open", Map.of("appopen_id", "open-unit"), Map.of(3, 1.5));
        CASAppOpen appOpen = new CASAppOpen(activity, "app.open");
        appOpen.setContentCallback(content);
        appOpen.load(activity);
        await(appOpen::isLoaded);
        appOpen.show(activity);
        await(() -> events.contains("dismissed"));
        assertTrue(events.toString(), events.contains("content shown AppOpen"));

        events.clear();
        com.velvovik.internal.services.AppServices.INSTANCE.getRenderRegistry().blockedUntil = 0;
        // With autoshow on, the loaded ad shows itself when leaveAndReturn brings the app back,
        // with no show call.
        appOpen.setAutoshowEnabled(true);
        appOpen.load(activity);
        await(appOpen::isLoaded);
        leaveAndReturn();
        await(() -> events.contains("dismissed"));
        assertTrue(events.toString(), events.contains("content shown AppOpen"));
        // Turned off so the ad does not show itself again on a later return.
        appOpen.setAutoshowEnabled(false);
    }

    @Test
    public void interstitialKeepsTheMinimumIntervalBetweenShows() throws Exception {
        // Set before the first show, so the second show falls within 30 seconds of the first.
        CAS.settings.setInterstitialInterval(30);
        MediationManager manager = manager("app.interval", "inter_id", "interval-unit", 1);
        manager.loadInterstitial();
        await(manager::isInterstitialReady);
        manager.showInterstitial(activity, callback);
        await(() -> events.contains("closed"));

        events.clear();
        manager.loadInterstitial();
        await(() -> events.contains("loaded Interstitial"));
        // The interstitial loaded, yet it reports not ready while the interval runs.
        assertFalse(manager.isInterstitialReady());
        manager.showInterstitial(activity, callback);
        await(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith("show failed"));
        // After the clear, index 0 holds the load event and index 1 holds the show failure.
        assertTrue(events.toString(), events.get(1).equals("show failed Reached cap for user"));
    }

    @Test
    public void appReturnAdsShowTheInterstitialWhenTheAppComesBack() throws Exception {
        MediationManager manager = manager("app.return", "inter_id", "return-unit", 1);
        manager.loadInterstitial();
        await(manager::isInterstitialReady);
        manager.enableAppReturnAds(callback);
        // Only the next return is skipped, so the first leaveAndReturn shows nothing and the
        // second shows the loaded interstitial.
        manager.skipNextAppReturnAds();
        leaveAndReturn();
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("shown")));

        leaveAndReturn();
        await(() -> events.contains("closed"));
        assertTrue(events.toString(), events.contains("shown Custom 2.5"));
        manager.disableAppReturnAds();
    }

    @Test
    public void impressionInfoAndReports() throws Exception {
        CASRewarded rewarded = rewarded("app.impression", Map.of("reward_id", "imp-unit"), Map.of(2, 2.5));
        List<AdContentInfo> impressions = new ArrayList<>();
        rewarded.setOnImpressionListener(impressions::add);
        rewarded.load(activity);
        await(rewarded::isLoaded);
        rewarded.show(activity, info -> events.add("reward"));
        await(() -> events.contains("dismissed") && !impressions.isEmpty());
        AdContentInfo info = impressions.get(0);
        assertEquals(AdFormat.REWARDED, info.getFormat());
        assertEquals(2.5, info.getCpm(), 1e-9);
        // Revenue is the price per thousand impressions: 2.5 / 1000 = 0.0025.
        assertEquals(0.0025, info.getRevenue(), 1e-9);
        assertEquals("imp-unit", info.getSourceUnitId());
        assertEquals("Custom", info.getSourceName());
        // The reports of the load (2), the show request (7), the show (9), the click (4) and the reward (5).
        await(() -> reportCodes().containsAll(List.of(2, 4, 5, 7, 9)));
        assertTrue(reportCodes().toString(), reportCodes().containsAll(List.of(2, 4, 5, 7, 9)));
    }

    /** Each impression adds its revenue to the total and counts in the depth, this one included. */
    @Test
    public void impressionsAddUpRevenueTotalAndDepth() throws Exception {
        // As in a fresh process: no impression shown yet.
        com.velvovik.internal.services.AppServices.revenueTotal = 0.0;
        // Both totals are static, so they are reset here before the first show counts.
        com.velvovik.internal.services.AppServices.impressionDepth = 0;
        MediationManager manager = manager("app.depth", Map.of("inter_id", "depth-inter", "reward_id", "depth-reward"),
                Map.of(1, 1.6, 2, 1.0));
        manager.loadInterstitial();
        await(manager::isInterstitialReady);
        manager.showInterstitial(activity, callback);
        await(() -> events.contains("closed"));
        assertEquals(events.toString(), 1, shown.size());
        assertEquals(1, shown.get(0).getImpressionDepth());
        // The interstitial's price of 1.6 gives 1.6 / 1000 = 0.0016, at depth 1.
        assertEquals(0.0016, shown.get(0).getRevenueTotal(), 1e-9);

        events.clear();
        com.velvovik.internal.services.AppServices.INSTANCE.getRenderRegistry().blockedUntil = 0;
        manager.loadRewardedAd();
        await(manager::isRewardedAdReady);
        manager.showRewardedAd(activity, callback);
        await(() -> events.contains("closed"));
        assertEquals(events.toString(), 2, shown.size());
        assertEquals(2, shown.get(1).getImpressionDepth());
        // The rewarded price of 1.0 adds 0.0010, so 0.0016 + 0.0010 = 0.0026, at depth 2. The
        // lifetime figure matches because both started from zero in this test.
        assertEquals(0.0026, shown.get(1).getRevenueTotal(), 1e-9);
        assertEquals(0.0026, shown.get(1).getLifetimeRevenue(), 1e-9);
    }

    private List<Integer> reportCodes() {
        List<Integer> codes = new ArrayList<>();
        // optInt gives 0 for a report without a code.
        for (org.json.JSONObject report : server.getReports()) codes.add(report.optInt("code"));
        return codes;
    }

    @Test
    public void showWithoutAnActivityFails() throws Exception {
        CASRewarded rewarded = rewarded("app.noactivity", Map.of("reward_id", "na-unit"), Map.of(2, 2.5));
        rewarded.load(activity);
        await(rewarded::isLoaded);
        activity.finish();
        // With the activity finished and null passed, the show fails with code 13 and no reward is
        // paid.
        rewarded.show(null, info -> events.add("reward"));
        await(() -> events.contains("content show failed 13"));
        assertTrue(events.toString(), events.contains("content show failed 13"));
        assertFalse(events.toString(), events.contains("reward"));
    }

    @Test
    public void expiredAdFailsWithExpired() throws Exception {
        CASRewarded rewarded = rewarded("app.expired", Map.of("reward_id", "exp-unit"), Map.of(2, 2.5));
        // With the fallback off, no interstitial can keep the rewarded slot loaded after expiry.
        rewarded.setExtraFillInterstitialAdEnabled(false);
        rewarded.load(activity);
        await(rewarded::isLoaded);
        // Expiring the loaded ad is reported as a load failure with code 1, and the ad is then no
        // longer loaded.
        CustomAdapter.expireLast();
        await(() -> events.contains("content failed Rewarded 1"));
        assertTrue(events.toString(), events.contains("content failed Rewarded 1"));
        assertFalse(rewarded.isLoaded());
    }

    @Test
    public void noFillFromEveryNetworkFailsTheLoad() throws Exception {
        // The unit id "nofill" gets no ad, so the only network fails the load.
        MediationManager manager = manager("app.nofill", "inter_id", "nofill", 1);
        manager.loadInterstitial();
        await(() -> !events.isEmpty());
        assertTrue(events.toString(), events.get(0).startsWith("failed Interstitial"));
        manager.showInterstitial(activity, callback);
        // Showing after a failed load reports a show failure, and the server receives reports of
        // both failures.
        await(() -> events.size() > 1 && reportCodes().containsAll(List.of(1, 8)));
        assertTrue(events.toString(), events.get(1).startsWith("show failed"));
        // The reports of the load failure (1) and the show failure (8).
        assertTrue(reportCodes().toString(), reportCodes().containsAll(List.of(1, 8)));
    }
}
