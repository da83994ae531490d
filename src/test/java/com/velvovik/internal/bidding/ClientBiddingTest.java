/*
 * Each test starts a mediation server and a local ad server, points the SDKs at both through
 * system properties, moves the clock forward and clears the ad SDK's static initialized flag.
 * tearDown clears the properties and stops both servers. loadInterstitial publishes an app with a
 * bidding unit and a waterfall unit priced by the caller, loads one interstitial and waits for the
 * outcome in loadResult. hit reads the ad server's tracker log for win or loss hits. The loss test
 * reaches into the main adapter to find the cached bid unit and forces it to expire.
 */
package com.velvovik.internal.bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cleversolutions.ads.AdLoadCallback;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;
import com.talmevex.adserver.AdServerStandIn;
import com.talmevex.adsdk.Talmevex;
import com.talmevex.adsdk.base.net.request.EndpointUrl;
import com.velvovik.api.MediationServer;
import com.velvovik.internal.main.MainAdManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Client-side bidding: the Talmevex adapter (a MediationRtbAdapter) bids $1.25 through
 * fetchAdBid in the interstitial auction beside a waterfall unit (Custom).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientBiddingTest {
    private MediationServer server;
    private AdServerStandIn adServer;
    private final AtomicReference<String> loadResult = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = MediationServer.start();
        adServer = new AdServerStandIn();
        System.setProperty("velvovik.mediation.url", server.getBaseUrl());
        System.setProperty(EndpointUrl.SERVER_PROPERTY, adServer.url());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        Field initialized = Talmevex.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    @After
    public void tearDown() {
        System.clearProperty("velvovik.mediation.url");
        System.clearProperty(EndpointUrl.SERVER_PROPERTY);
        adServer.stop();
        server.stop();
    }

    /**
     * Up to 200 polls at 25 ms, about five seconds; it does not fail on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the log while holding its lock, since the ad server may append to it meanwhile. A
     * match is any hit starting with "/track/" followed by the kind.
     */
    private boolean hit(String kind) {
        synchronized (adServer.trackerHits) {
            return adServer.trackerHits.stream().anyMatch(h -> h.startsWith("/track/" + kind));
        }
    }

    /** An app of Talmevex (bidding unit, label "Bid") and Custom (waterfall at the given cpm); loads an interstitial. */
    private void loadInterstitial(String casId, double waterfallCpm) throws Exception {
        // With the client bid at 1.25, a waterfall price of 1.0 loses to the bid and 2.0 beats it.
        server.addApp(casId, List.of(
                new MediationServer.Unit(22, "Talmevex", Map.of("app_id", "tm-app", "inter_id", "bid-1"), Map.of(1, 0.5), "Bid"),
                new MediationServer.Unit(32, "Custom", Map.of("inter_id", "c1"), Map.of(1, waterfallCpm), "")),
                Map.of(), "US");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediationManager manager = CAS.buildManager().withCasId(casId).withAdTypes(AdType.Interstitial).build(activity);
        manager.getOnAdLoadEvent().add(new AdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdType type) {
                        loadResult.set("loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(AdType type, String error) {
                        loadResult.set("failed: " + error);
                    }
                });
        manager.loadInterstitial();
        await(() -> loadResult.get() != null);
    }

    @Test
    public void clientBidOverTheWaterfallWinsAndLoadsItsContent() throws Exception {
        loadInterstitial("app.client.win", 1.0);
        assertEquals("loaded", loadResult.get());
        // The win tracker may arrive after the load callback, so it is awaited before the asserts.
        await(() -> hit("win"));
        assertTrue(String.valueOf(adServer.trackerHits), hit("win"));
        // A winning bid must never also report a loss.
        assertFalse(String.valueOf(adServer.trackerHits), hit("loss"));
    }

    @Test
    public void clientBidUnderTheWaterfallLosesWhenItsBidExpires() throws Exception {
        loadInterstitial("app.client.loss", 2.0);
        assertEquals("loaded", loadResult.get());
        // The losing bid stays cached for the next auction: no notice yet.
        BidAdUnit unit = (BidAdUnit) MainAdManager.INSTANCE.findMainAdapter("app.client.loss")
                .getLoadControllers()[1].getBidding().units[0];
        assertTrue(unit.isAdCached());
        assertFalse(String.valueOf(adServer.trackerHits), hit("win") || hit("loss"));

        // Once its five minutes are over, the next auction finds it expired and sends the loss.
        unit.setExpiresAt(System.currentTimeMillis() - 1);
        // isAdCached reads the expiry, so it turns false at once.
        assertFalse(unit.isAdCached());
        await(() -> hit("loss"));
        // The loss hit must end with reason=102, the code this test expects for an expired bid.
        assertTrue(String.valueOf(adServer.trackerHits),
                adServer.trackerHits.stream().anyMatch(h -> h.startsWith("/track/loss") && h.endsWith("reason=102")));
    }
}
