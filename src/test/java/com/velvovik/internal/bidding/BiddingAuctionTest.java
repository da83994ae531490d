/*
 * Runs interstitial and native auctions through mediation managers whose apps pair a server-side
 * bidding unit with a waterfall unit, against a local OpenRTB bidder. The bidder is started once
 * for the class, and its recorded requests and notices are cleared before each test. A new
 * mediation server is started for each test and published through the "velvovik.mediation.url"
 * property. loadInterstitial adds the app, builds a manager for interstitials only and waits for
 * the load outcome in loadResult. Each test scripts the bidder's bid or failure before loading,
 * then checks the OpenRTB request fields and the win, loss and bill notices the bidder received.
 */
package com.velvovik.internal.bidding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdLoadCallback;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.InitialConfiguration;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.android.CAS;
import com.velvovik.api.MediationServer;
import com.velvovik.api.OpenRtbServer;
import com.velvovik.internal.content.nativead.NativeAdLoader;
import com.velvovik.sdk.AdContentInfo;
import com.velvovik.sdk.nativead.NativeAdContent;
import com.velvovik.sdk.nativead.NativeAdContentCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * InMobi's server-side bidder in the interstitial auction beside a waterfall unit
 * (Custom, $2.00), against the OpenRTB stand-in, and Bigo's and Liftoff's bidders.
 */
@RunWith(RobolectricTestRunner.class)
public class BiddingAuctionTest {
    private MediationServer server;
    /** One bidder server for the class: a network's adapter keeps the endpoint of its first configuration. */
    private static OpenRtbServer bidder;
    /**
     * The load callback sets "loaded" or "failed: " plus the error; the new instance JUnit makes
     * for each test starts it at null.
     */
    private final AtomicReference<String> loadResult = new AtomicReference<>();

    @BeforeClass
    public static void startBidder() {
        bidder = OpenRtbServer.start();
    }

    @AfterClass
    public static void stopBidder() {
        bidder.stop();
    }

    @Before
    public void setUp() {
        server = MediationServer.start();
        // The bidder is shared across tests, so its request and notice lists are emptied before
        // each one.
        bidder.getRequests().clear();
        bidder.getNotices().clear();
        System.setProperty("velvovik.mediation.url", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("velvovik.mediation.url");
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds. It does not fail on timeout, which
     * leaves failing to the asserts after it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Builds a manager for an app of InMobi (a bidding unit, label "Bid") and Custom (waterfall, $2.00) and loads an interstitial. */
    private MediationManager loadInterstitial(String casId, Activity activity) throws Exception {
        Map<String, Object> inMobi = new HashMap<>();
        inMobi.put("app_id", "inmobi-account");
        inMobi.put("inter_PlacementID", "1001");
        // The bidding unit's endpoint is the shared bidder's "ortb" path; placement 1001 is what
        // the tests script bids for.
        inMobi.put("endpoint", bidder.getBaseUrl() + "ortb");
        return loadInterstitial(casId, activity, new MediationServer.Unit(10, "InMobi", inMobi, Map.of(1, 0.5), "Bid"));
    }

    /** The same with another network's bidding unit beside Custom (waterfall, $2.00). */
    private MediationManager loadInterstitial(String casId, Activity activity, MediationServer.Unit bidding)
            throws Exception {
        // The waterfall unit prices format 1 at 2.0, the price the notices are compared against.
        server.addApp(casId, List.of(bidding,
                new MediationServer.Unit(32, "Custom", Map.of("inter_id", "c1"), Map.of(1, 2.0), "")),
                Map.of(), "US");
        MediationManager manager = CAS.buildManager().withCasId(casId)
                .withAdTypes(AdType.Interstitial).build(activity);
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
        // Returns on either outcome; callers assert which one it was.
        await(() -> loadResult.get() != null);
        return manager;
    }

    @Test
    public void bidOverTheWaterfallWins() throws Exception {
        // The bid is scripted before the load, so the bidder answers the auction's request with
        // 3.0 for placement 1001.
        bidder.bid("1001", 3.0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        loadInterstitial("app.bid.win", activity);
        assertEquals("loaded", loadResult.get());

        JSONObject request = bidder.getRequests().get(0);
        assertEquals("1001", request.getJSONArray("imp").getJSONObject(0).getString("tagid"));
        // The request id ties each notice to this auction.
        String auction = request.getString("id");
        // The waterfall ($2.00) was skipped under the $3.00 bid, so with no other price the
        // winner clears at 80% of its bid.
        assertEquals(List.of("win?auction=" + auction + "&price=2.400000"), bidder.getNotices());
    }

    @Test
    public void bidUnderTheWaterfallLosesWithTheWinningPrice() throws Exception {
        // At 1.0 the bid is under the waterfall's 2.00, so the load is still expected to succeed.
        bidder.bid("1001", 1.0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        loadInterstitial("app.bid.loss", activity);
        assertEquals("loaded", loadResult.get());

        String auction = bidder.getRequests().get(0).getString("id");
        // The loss notice may arrive after the load callback, so it is awaited. It carries the
        // waterfall's 2.000000 as the price and reason 103.
        await(() -> !bidder.getNotices().isEmpty());
        assertEquals(List.of("loss?auction=" + auction + "&reason=103&price=2.000000"), bidder.getNotices());
    }

    @Test
    public void bidderErrorLeavesTheWaterfallToFill() throws Exception {
        // The bidder is scripted to fail for placement 1001.
        bidder.fail("1001", 500);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        loadInterstitial("app.bid.error", activity);
        assertEquals("loaded", loadResult.get());
        // Exactly one request and no notice: the failed bid is neither sent again nor reported
        // within the wait, and the waterfall fills.
        assertEquals(1, bidder.getRequests().size());
        assertTrue(bidder.getNotices().isEmpty());
    }

    /**
     * Bigo's adapter has no bidder token, so its bidder posts the OpenRTB request with an empty signal; its $3.00
     * bid wins over the waterfall, loads and shows through BigoAdapter, with its win and (on impression) billing
     * notices.
     */
    @Test
    public void bigoBidWinsLoadsAndShowsWithItsNotices() throws Exception {
        bidder.bid("bigo-slot", 3.0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The endpoint setting sends this unit's bid request to the same shared bidder.
        MediationManager manager = loadInterstitial("app.bid.bigo", activity, new MediationServer.Unit(19, "Bigo",
                Map.of("app_id", "bigo-app", "inter_id", "bigo-slot", "endpoint", bidder.getBaseUrl() + "ortb"),
                Map.of(1, 0.5), "Bid"));
        assertEquals("loaded", loadResult.get());
        JSONObject request = bidder.getRequests().get(0);
        JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
        assertEquals("bigo.sg", imp.getString("displaymanager"));
        assertEquals("bigo-slot", imp.getJSONObject("ext").getJSONObject("networkids").getString("placementid"));
        String auction = request.getString("id");
        // As in the first test, the 3.00 bid clears at 2.40.
        assertEquals(List.of("win?auction=" + auction + "&price=2.400000"), bidder.getNotices());

        AtomicReference<String> shown = new AtomicReference<>();
        manager.showInterstitial(activity, new AdCallback() {
            @Override public void onShown(AdStatusHandler ad) { shown.set(ad.getNetwork()); }
            @Override public void onShowFailed(String message) { shown.set("failed: " + message); }
            @Override public void onClicked() {}
            @Override public void onComplete() {}
            @Override public void onClosed() {}
        });
        // Waits for the show callback and a second notice; the bill notice is only expected once
        // the ad has been shown.
        await(() -> shown.get() != null && bidder.getNotices().size() > 1);
        assertEquals("Bigo", shown.get());
        // The ad is shown in a Dialog, which must still be open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("win?auction=" + auction + "&price=2.400000",
                "bill?auction=" + auction + "&price=2.400000"), bidder.getNotices());
    }

    /** Liftoff's native bidding unit bids through VungleBidder with Liftoff's token; the bid loads through VungleAdapter. */
    @Test
    public void liftoffNativeBidsThroughVungleBidderAndLoads() throws Exception {
        bidder.bid("liftoff-native", 3.0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This app has a single bidding unit and no waterfall unit.
        server.addApp("app.bid.liftoff", List.of(new MediationServer.Unit(1, "Vungle",
                Map.of("app_id", "liftoff-app", "native_PlacementID", "liftoff-native",
                        "endpoint", bidder.getBaseUrl() + "ortb"), Map.of(4, 0.5), "Bid")), Map.of(), "US");
        AtomicReference<InitialConfiguration> init = new AtomicReference<>();
        // The completion listener reports that the manager's configuration has arrived; the native
        // load starts only after it fires.
        CAS.buildManager().withCasId("app.bid.liftoff").withCompletionListener(init::set).build(activity);
        await(() -> init.get() != null);
        AtomicReference<Object> result = new AtomicReference<>();
        // The native ad is loaded through NativeAdLoader, not the manager; result holds either the
        // content or the AdError.
        new NativeAdLoader(activity, "app.bid.liftoff", new NativeAdContentCallback() {
            @Override public void onNativeAdLoaded(NativeAdContent ad, AdContentInfo info) { result.set(ad); }
            @Override public void onNativeAdFailedToLoad(AdError error) { result.set(error); }
            @Override public void onNativeAdClicked(NativeAdContent ad, AdContentInfo info) {}
            @Override public void onNativeAdFailedToShow(NativeAdContent ad, AdError error) {}
        }).loadWithMode(activity, 0);
        await(() -> result.get() != null);

        // If the load failed, result holds an AdError and this cast throws instead of the
        // assertion failing.
        assertEquals("Vungle ad", ((NativeAdContent) result.get()).getHeadline());
        JSONObject request = bidder.getRequests().get(0);
        JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
        assertEquals("Vungle", imp.getString("displaymanager"));
        // The bid token is expected under ext.vungle.bid_token in the first imp.
        assertEquals("vungle-token", imp.getJSONObject("ext").getJSONObject("vungle").getString("bid_token"));
        assertEquals(List.of("win?auction=" + request.getString("id") + "&price=2.400000"), bidder.getNotices());
    }
}
