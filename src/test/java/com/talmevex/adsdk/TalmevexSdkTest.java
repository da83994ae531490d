/*
 * Drives the SDK end to end under Robolectric against an AdServerStandIn, whose URL reaches the
 * SDK through a system property. The tests cover init and app settings, banner, native,
 * interstitial and rewarded loads and shows, bid notices, consent, error codes, and a few rules
 * for parsing and the player. Most tests first call init, then load through a loader builder and
 * wait with await. await spins the main looper until a condition holds or ten seconds pass.
 * Tracker hits and metric actions recorded by the server arrive asynchronously, so they are
 * checked by prefix or by name inside await.
 */
package com.talmevex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.talmevex.adserver.AdServerStandIn;
import com.talmevex.adsdk.api.adview.AdChoiceView;
import com.talmevex.adsdk.api.adview.AdMediaView;
import com.talmevex.adsdk.api.banner.BannerAd;
import com.talmevex.adsdk.api.banner.BannerAdLoad;
import com.talmevex.adsdk.api.banner.BannerAdLoader;
import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.api.base.AdListener;
import com.talmevex.adsdk.api.base.AdLoadCallback;
import com.talmevex.adsdk.api.base.InitConfig;
import com.talmevex.adsdk.api.base.ContainerActivity;
import com.talmevex.adsdk.api.interstitial.InstlAd;
import com.talmevex.adsdk.api.interstitial.InstlAdLoad;
import com.talmevex.adsdk.api.interstitial.InstlAdLoader;
import com.talmevex.adsdk.api.reward.RwdAd;
import com.talmevex.adsdk.api.reward.RwdAdListener;
import com.talmevex.adsdk.api.reward.RwdAdLoad;
import com.talmevex.adsdk.api.reward.RwdAdLoader;
import com.talmevex.adsdk.ad.interstitial.base.AdCountDownButton;
import com.talmevex.adsdk.api.nativead.NativeAd;
import com.talmevex.adsdk.api.nativead.NativeAdLoad;
import com.talmevex.adsdk.api.nativead.NativeAdLoader;
import com.talmevex.adsdk.api.nativead.NativeAdViewBinder;
import com.talmevex.adsdk.base.common.lifecycle.ActivityTracker;
import com.talmevex.adsdk.base.config.TimeoutConfig;
import com.talmevex.adsdk.base.net.http.HttpClients;
import com.talmevex.adsdk.base.net.request.EndpointUrl;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.config.GlobalConfig;
import com.talmevex.adsdk.inner.player.MediaPlayerWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TalmevexSdkTest {
    private AdServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, so recorded requests, hits and metrics start out empty.
        server = new AdServerStandIn();
        // The endpoint property is set before any init in the test and is cleared in tearDown, so
        // no test reaches another test's server.
        System.setProperty(EndpointUrl.SERVER_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        // Each test is a new process for the SDK: its activity tracker follows this test's app.
        Field tracked = ActivityTracker.class.getDeclaredField("initialized");
        tracked.setAccessible(true);
        tracked.set(null, false);
        // A device is up for more than the settings retry interval (1 min) before an app starts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
    }

    @After
    public void tearDown() {
        System.clearProperty(EndpointUrl.SERVER_PROPERTY);
        // The server is stopped only after the property is cleared.
        server.stop();
    }

    /**
     * Polls the condition against the wall clock and fails with "timed out" after 10000 ms. The
     * condition is checked before the first idle, so a condition that is already true returns at
     * once.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The test thread is the main looper under Robolectric, so callbacks the SDK posts to
            // it only run here.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the SDK's background threads time to make progress between
            // polls.
            Thread.sleep(10);
        }
    }

    private void init() throws Exception {
        assertEquals("ok", init("app-1"));
    }

    /**
     * Returns the first listener outcome, either "ok" or "fail " followed by the code. Any later
     * call to the listener is ignored.
     */
    private String init(String appId) throws Exception {
        final List<String> result = new ArrayList<>();
        Talmevex.initialize(app, new InitConfig.Builder().setAppId(appId).build(), new Talmevex.InitListener() {
            @Override
            public void onInitSuccess() {
                result.add("ok");
            }

            @Override
            public void onInitFail(int code, String message) {
                result.add("fail " + code);
            }
        });
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    /** Result of one banner load. */
    static final class Load implements AdLoadCallback<BannerAd> {
        BannerAd ad;
        AdError error;

        @Override
        public void onAdLoaded(BannerAd ad) {
            this.ad = ad;
        }

        @Override
        public void onError(AdError error) {
            this.error = error;
        }
    }

    private Load loadBanner(String placement) throws Exception {
        final Load load = new Load();
        new BannerAdLoader.Builder().withAdLoadCallback(load).build()
                .loadAd(new BannerAdLoad.Builder().withPlacementId(placement).build());
        // If the load fails, load.error carries the reason, and callers print it in their
        // assertion messages.
        await(() -> load.ad != null || load.error != null);
        return load;
    }

    @Test
    public void initFetchesSettingsAndReportsInitMetric() throws Exception {
        init();
        assertTrue(Talmevex.isInitialized());
        // The settings fetch and the init and appsetting metrics can still be in flight after
        // onInitSuccess, so they are awaited.
        await(() -> server.appSettingRequests > 0 && server.metricActions().contains("init")
                && server.metricActions().contains("appsetting"));
    }

    @Test
    public void rejectedAppSettingsMakeTheNextInitFail() throws Exception {
        // A rejected app id still passes its first init; only a later init sees the rejection.
        assertEquals("ok", init("rejected-app"));
        // Waiting for the appsetting metric puts the second init after the settings reply for the
        // first one, which is what makes that second init fail with 101.
        await(() -> server.metricActions().contains("appsetting"));
        assertEquals("fail 101", init("rejected-app"));
    }

    @Test
    public void bannerLoadsShowsImpressionAndClickReachServer() throws Exception {
        init();
        Load load = loadBanner("banner-1");
        assertNotNull(String.valueOf(load.error), load.ad);
        BannerAd ad = load.ad;
        // The banner's size of 320 by 50 comes from the server's creative for banner-1.
        assertEquals(320, ad.getWidth());
        assertEquals(50, ad.getHeight());
        final List<String> calls = new ArrayList<>();
        ad.setAdListener(new AdListener() {
            public void onAdOpened() { calls.add("opened"); }
            public void onAdClosed() { calls.add("closed"); }
            public void onAdClicked() { calls.add("clicked"); }
            public void onAdError(AdError error) { calls.add("error"); }
            public void onAdDisplayed() { calls.add("displayed"); }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = ad.adView();
        // Attaching the ad view and idling the looper is what lets onAdDisplayed fire.
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("displayed"));

        // The creative is expected to be a WebView and the first child of the ad view.
        WebView webView = (WebView) ((ViewGroup) view).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        // Finishing the page load makes the SDK call the page's onViewImpression function.
        shadow.getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals("javascript:onViewImpression()", shadow.getLastLoadedUrl());

        // Returning true means the SDK takes over the navigation itself. It reports the click and
        // starts a view intent for the URL, which the next two checks read back.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/landing"));
        assertTrue(calls.contains("clicked"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(server.url() + "/landing", opened.getDataString());
        // server.events must also be non-empty, besides the tracker hits and the impression and
        // click metrics.
        await(() -> hit("/track/imp") && hit("/track/click")
                && server.metricActions().contains("impression") && server.metricActions().contains("click")
                && !server.events.isEmpty());
    }

    @Test
    public void bidWinAndLossNoticesReachTheirTrackers() throws Exception {
        init();
        BannerAd won = loadBanner("bid-1").ad;
        // bid-1 is priced at 1.25 by the server.
        assertEquals(1.25, won.getBid().getBiddingPrice(), 0.0);
        // The win notice is sent with a price of 0.8, yet the tracker URL awaited below carries
        // price=1.25, the ad's own bid.
        won.getBid().notifyWin(0.8, "other");
        BannerAd lost = loadBanner("bid-2").ad;
        // Reason 102 passed here must show up as reason=102 in the loss tracker URL.
        lost.getBid().notifyLoss(2.0, "other", 102);
        await(() -> hit("/track/win?crid=" + won.getCreativeId() + "&price=1.25")
                && hit("/track/loss?crid=" + lost.getCreativeId() + "&reason=102")
                && server.metricActions().contains("auction"));
    }

    @Test
    public void noFillEndsInNoFillError() throws Exception {
        init();
        Load load = loadBanner("nofill-1");
        // A no-fill answer for nofill-1 ends in code 708 with the message "No ad fill".
        assertEquals(708, load.error.getCode());
        assertEquals("No ad fill", load.error.getMessage());
    }

    @Test
    public void serverErrorEndsInRequestError() throws Exception {
        init();
        Load load = loadBanner("error-1");
        // A server error for error-1 ends in code 714.
        assertEquals(714, load.error.getCode());
    }

    @Test
    public void refusedConsentStopsTrackersAndIsSentWithRequests() throws Exception {
        init();
        // Refusing consent is expected to add gdpr "0" to later campaign requests.
        Talmevex.setGDPRFlag(app, false);
        try {
            BannerAd ad = loadBanner("consent-1").ad;
            assertEquals("0", server.campaignRequests.get(server.campaignRequests.size() - 1).optString("gdpr"));
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(ad.adView());
            shadowOf(Looper.getMainLooper()).idle();
            // No tracker hit is expected, so there is no condition to await; the fixed 300 ms
            // pause gives any send time to happen before the check.
            Thread.sleep(300);
            assertTrue(server.trackerHits.isEmpty());
        } finally {
            // Consent is granted again in finally, so a failed assertion does not leave it refused
            // for the tests that follow.
            Talmevex.setGDPRFlag(app, true);
        }
    }

    @Test
    public void nativeAdBindsViewsCountsImpressionClicksAndShowsAdInfo() throws Exception {
        init();
        final NativeAd[] loaded = new NativeAd[1];
        final AdError[] failed = new AdError[1];
        new NativeAdLoader.Builder().withAdLoadCallback(new AdLoadCallback<NativeAd>() {
            public void onAdLoaded(NativeAd ad) { loaded[0] = ad; }
            public void onError(AdError error) { failed[0] = error; }
        }).build().loadAd(new NativeAdLoad.Builder().withPlacementId("native-1").build());
        await(() -> loaded[0] != null || failed[0] != null);
        NativeAd ad = loaded[0];
        assertNotNull(String.valueOf(failed[0]), ad);
        // 1200 is the main image width the server sends for native-1.
        assertEquals(1200, ad.getMainImageWidth());
        final List<String> calls = new ArrayList<>();
        ad.setAdListener(new AdListener() {
            public void onAdOpened() { calls.add("opened"); }
            public void onAdClosed() { calls.add("closed"); }
            public void onAdClicked() { calls.add("clicked"); }
            public void onAdError(AdError error) { calls.add("error " + error); }
            public void onAdDisplayed() { calls.add("displayed"); }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        TextView title = new TextView(activity);
        Button cta = new Button(activity);
        AdMediaView media = new AdMediaView(activity);
        AdChoiceView choice = new AdChoiceView(activity);
        root.addView(title);
        root.addView(cta);
        root.addView(media);
        root.addView(choice);
        // In AUTO binding mode the title text is set during registration, before the root view is
        // attached.
        ad.registerViewForInteraction(new NativeAdViewBinder.Builder(root)
                .setAssetBindingMode(NativeAdViewBinder.AssetBindingMode.AUTO)
                .setTitleView(title).setCallToActionView(cta).setMediaView(media).setAdChoiceView(choice).build());
        assertEquals("Stand-in ad", title.getText().toString());
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.toString(), calls.contains("displayed"));

        // The touch starts at (5, 5) inside the button.
        cta.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The release lands 20 px past the button's right edge, so the gesture is not a click: no
        // click callback fires and no landing opens.
        cta.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, cta.getWidth() + 20, 5, 0));
        assertTrue(calls.toString(), !calls.contains("clicked"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A press and release at the same point counts as a click, and the landing URL is opened.
        cta.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cta.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(calls.toString(), calls.contains("clicked"));
        assertEquals(server.url() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());

        // Clicking the first child of the ad choice view shows a dialog.
        choice.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> hit("/track/imp") && hit("/track/click") && server.metricActions().contains("download")
                && server.metricActions().contains("click_through"));
        // metricActions and metrics share their indexes, so indexOf selects the metric object of
        // the first click_through.
        JSONObject clickThrough = server.metrics.get(server.metricActions().indexOf("click_through"));
        // The click_through metric is expected to carry an empty source.
        assertEquals("", clickThrough.optJSONObject("metric").optString("source"));
    }

    @Test
    public void requestPoolRunsItsTasksSideBySide() throws Exception {
        CountDownLatch started = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            HttpClients.getDefault().execute(() -> {
                started.countDown();
                try {
                    started.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            });
        }
        assertTrue(started.await(2, TimeUnit.SECONDS));
    }

    /** Shows a full-screen ad: its screen in the SDK's container Activity. */
    private ActivityController<ContainerActivity> show(InstlAd ad, List<String> calls) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ad.show();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // A null intent means show() did not start the screen, and the listener calls recorded so
        // far are printed.
        assertNotNull(calls.toString(), intent);
        // setup() runs create, start and resume, and the idle that follows lets opened and
        // displayed fire.
        ActivityController<ContainerActivity> screen = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private <T extends InstlAd> T loadScreenAd(final Object[] result) throws Exception {
        await(() -> result[0] != null);
        assertTrue(String.valueOf(result[0]), result[0] instanceof InstlAd);
        return (T) result[0];
    }

    /** Loads an interstitial for the placement and waits for it. */
    private InstlAd loadInterstitial(String placementId) throws Exception {
        final Object[] result = new Object[1];
        new InstlAdLoader.Builder().withAdLoadCallback(new AdLoadCallback<InstlAd>() {
            public void onAdLoaded(InstlAd ad) { result[0] = ad; }
            public void onError(AdError error) { result[0] = error; }
        }).build().loadAd(new InstlAdLoad.Builder().withPlacementId(placementId).build());
        return loadScreenAd(result);
    }

    private static void recordCalls(InstlAd ad, final List<String> calls) {
        ad.setAdListener(new AdListener() {
            public void onAdOpened() { calls.add("opened"); }
            public void onAdClosed() { calls.add("closed"); }
            public void onAdClicked() { calls.add("clicked"); }
            public void onAdError(AdError error) { calls.add("error " + error); }
            public void onAdDisplayed() { calls.add("displayed"); }
        });
    }

    @Test
    public void interstitialShowsInItsScreenAndClosesAfterCountdown() throws Exception {
        init();
        InstlAd ad = loadInterstitial("inter-1");
        final List<String> calls = new ArrayList<>();
        recordCalls(ad, calls);
        ActivityController<ContainerActivity> screen = show(ad, calls);
        // Showing the ad calls opened and then displayed, and nothing else.
        assertEquals("[opened, displayed]", calls.toString());
        AdCountDownButton close = screen.get().findViewById(R.id.inter_close_button);
        // A click before the countdown is over must leave the screen open.
        close.performClick();
        assertTrue(calls.toString(), !screen.get().isFinishing());
        // Moving the clock 6 s ahead and idling the looper lets the countdown finish, so the
        // second click closes the screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        shadowOf(Looper.getMainLooper()).idle();
        close.performClick();
        assertTrue(screen.get().isFinishing());
        // The closed callback only comes once the activity is destroyed.
        screen.pause().stop().destroy();
        assertEquals("[opened, displayed, closed]", calls.toString());
        // Showing an interstitial a second time ends in error 802.
        assertEquals(802, showAgainError(ad));
    }

    @Test
    public void nativeInterstitialShowsItsAssetsAndCloses() throws Exception {
        init();
        InstlAd ad = loadInterstitial("native-inter-1");
        final List<String> calls = new ArrayList<>();
        recordCalls(ad, calls);
        ActivityController<ContainerActivity> screen = show(ad, calls);
        assertEquals("[opened, displayed]", calls.toString());
        TextView title = screen.get().findViewById(R.id.inter_ad_title);
        assertEquals("Stand-in ad", title.getText().toString());
        // The back press is enough to close the native interstitial.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        assertTrue(calls.toString(), calls.contains("closed"));
    }

    /**
     * The error code is read right after show() returns, so this only sees errors delivered
     * synchronously; otherwise it returns 0.
     */
    private int showAgainError(InstlAd ad) {
        final int[] code = new int[1];
        ad.setAdListener(new AdListener() {
            public void onAdOpened() { }
            public void onAdClosed() { }
            public void onAdClicked() { }
            public void onAdError(AdError error) { code[0] = error.getCode(); }
            public void onAdDisplayed() { }
        });
        ad.show();
        return code[0];
    }

    @Test
    public void rewardedRewardsWhenClosedAfterShow() throws Exception {
        init();
        final Object[] result = new Object[1];
        new RwdAdLoader.Builder().withAdLoadCallback(new AdLoadCallback<RwdAd>() {
            public void onAdLoaded(RwdAd ad) { result[0] = ad; }
            public void onError(AdError error) { result[0] = error; }
        }).build().loadAd(new RwdAdLoad.Builder().withPlacementId("reward-1").build());
        RwdAd ad = loadScreenAd(result);
        final List<String> calls = new ArrayList<>();
        ad.setAdListener(new RwdAdListener() {
            public void onAdRewarded() { calls.add("rewarded"); }
            public void onAdOpened() { calls.add("opened"); }
            public void onAdClosed() { calls.add("closed"); }
            public void onAdClicked() { calls.add("clicked"); }
            public void onAdError(AdError error) { calls.add("error " + error); }
            public void onAdDisplayed() { calls.add("displayed"); }
        });
        ActivityController<ContainerActivity> screen = show(ad, calls);
        // Backing out right after the show still earns the reward, and rewarded comes before
        // closed.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        assertEquals("[opened, displayed, rewarded, closed]", calls.toString());
        // The reward is also reported to the server as a reward_callback metric.
        await(() -> server.metricActions().contains("reward_callback"));
    }

    @Test
    public void playbackErrorReachesTheListenerAfterTheRetries() throws Exception {
        final List<String> errors = new ArrayList<>();
        MediaPlayerWrapper player = new MediaPlayerWrapper();
        player.setListener(new MediaPlayerWrapper.Listener() {
            public void onPrepared2(MediaPlayer mp) { }
            public void onStart() { }
            public void onPlay() { }
            public void onPause() { }
            public void onProgress() { }
            public void onCompletion2() { }
            public void onVideoSizeChanged2() { }
            public boolean onError2(int what, int extra) { errors.add(what + " " + extra); return true; }
            public boolean onInfo2(int what) { return false; }
        });
        // The same error (what 1, extra -1004) is reported four times with a null player.
        for (int i = 0; i < 4; i++) {
            player.onError(null, 1, -1004);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Of the four reported errors, exactly one reaches the listener.
        assertEquals("[1 -1004]", errors.toString());
    }

    @Test
    public void serverConfigWithoutAdTimeoutKeepsTheDefaultLoadTimeout() throws Exception {
        GlobalConfig config = GlobalConfig.getInstance();
        TimeoutConfig timeouts = TimeoutConfig.TimeoutConfigHolder.getInstance();
        // The JSON repeats the current config values, so that parsing it changes nothing but the
        // timeouts.
        JSONObject json = new JSONObject().put("country", config.getCountry())
                .put("state", config.isStateEnabled() ? 1 : 0).put("om", config.isOmEnabled() ? 1 : 2)
                .put("abtest_ids", config.getAbTestIds()).put("load_strategy", config.getLoadStrategy());
        // The current timeouts are saved so that the finally block can restore them for later
        // tests.
        JSONObject before = new JSONObject().put("net_timeout", timeouts.requestTimeoutMs)
                .put("ad_timeout", timeouts.loadTimeoutMs);
        try {
            // A timeout object with only net_timeout must leave the ad load timeout at its default
            // of 20000 ms.
            assertTrue(config.parseConfig(json.put("timeout", new JSONObject().put("net_timeout", 10000)).toString(), false));
            assertEquals(20000, GlobalConfig.getAdTimeout());
        } finally {
            config.parseConfig(json.put("timeout", before).toString(), false);
        }
    }

    @Test
    public void campaignSkipsOmDataEntriesThatAreNotObjects() throws Exception {
        // om_data mixes a plain string with an object, so the campaign parser meets an entry that
        // is not an object.
        JSONObject json = new JSONObject().put("adid", "ad-1").put("crid", "crid-om").put("om_data", new JSONArray()
                .put("not an object").put(new JSONObject().put("vendor_key", "vendor").put("vendor_url", "https://om.example/v.js")));
        Campaign2 campaign = Campaign2.create(null, json.toString());
        assertNotNull(campaign);
        // Only the object entry is kept, and the string is skipped without failing the whole
        // campaign.
        assertEquals(1, campaign.getOmData().size());
        assertEquals("vendor", campaign.getOmData().get(0).vendorKey);
    }

    /**
     * The list is locked while it is iterated, because hits may be added while the test reads it.
     */
    private boolean hit(String prefix) {
        synchronized (server.trackerHits) {
            for (String hit : server.trackerHits) {
                if (hit.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
