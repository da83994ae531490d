/*
 * Exercises the SDK adapter directly and through a mediation manager, against a local ad server.
 * setUp puts the server's URL in a system property, moves the Robolectric clock forward and clears
 * the SDK's static initialized flag by reflection, so each test's initialisation starts afresh.
 * request builds a new proxy for each call that implements the requested interfaces; its onSuccess
 * and onFailure both append their first argument to the shared results list, which the tests poll
 * with await. Each test that loads calls initSdk before using the adapter.
 */
package com.velvovik.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.android.CAS;
import com.talmevex.adserver.AdServerStandIn;
import com.talmevex.adsdk.Talmevex;
import com.talmevex.adsdk.api.base.InitConfig;
import com.talmevex.adsdk.base.net.request.EndpointUrl;
import com.velvovik.api.MediationServer;
import com.velvovik.mediation.MediationNativeAdContent;
import com.velvovik.mediation.core.MediationAdBid;
import com.velvovik.mediation.core.MediationAdBidRequest;
import com.velvovik.mediation.core.MediationAdContentRequest;
import com.velvovik.mediation.core.MediationBannerAdRequest;
import com.velvovik.mediation.core.MediationInterstitialAdRequest;
import com.velvovik.mediation.core.MediationNativeAdRequest;
import com.velvovik.mediation.core.MediationRewardedAdRequest;
import com.velvovik.mediation.core.MediationScreenAd;
import com.velvovik.mediation.MediationUserPrivacy;
import com.velvovik.sdk.AdFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The mediation adapter of the ad network SDK. */
@RunWith(RobolectricTestRunner.class)
public class TalmevexAdapterTest {
    /**
     * A new server is made in setUp and stopped in tearDown; tests read its appSettingRequests
     * count and trackerHits log.
     */
    private AdServerStandIn adServer;
    /**
     * A thread-safe list, because results may be added from other threads while await's condition
     * is reading it.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        adServer = new AdServerStandIn();
        // Cleared again in tearDown, so the endpoint does not carry over to other test classes.
        System.setProperty(EndpointUrl.SERVER_PROPERTY, adServer.url());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // Each test is a new process: the SDK starts uninitialised.
        Field initialized = Talmevex.class.getDeclaredField("initialized");
        // The field is private and static, so it has to be made accessible and is set with a null
        // target.
        initialized.setAccessible(true);
        initialized.set(null, false);
    }

    @After
    public void tearDown() {
        System.clearProperty(EndpointUrl.SERVER_PROPERTY);
        adServer.stop();
    }

    /**
     * Polls up to 500 times, running pending main-looper tasks and sleeping 20 ms between checks,
     * so it waits about ten seconds at most. A final idle and check then fail the test with "timed
     * out" if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A request from the mediation core: answers what the adapter asks, keeps what it is given. */
    @SuppressWarnings("unchecked")
    private <T> T request(Class<T> type, AdFormat format, String unit, Class<?>... more) {
        // The main interface goes first and any extra ones follow, e.g. a bid request that is also
        // an interstitial request.
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        // Each boolean privacy getter answers false and every other getter answers null.
        MediationUserPrivacy privacy = (MediationUserPrivacy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MediationUserPrivacy.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        // A one-slot array lets the handler return the proxy itself, which does not exist yet when
        // the handler is written.
        final Object[] self = new Object[1];
        self[0] = Proxy.newProxyInstance(getClass().getClassLoader(), types, (p, m, a) -> {
            switch (m.getName()) {
                case "getUnitId": return unit;
                case "getFormat": return format;
                case "getFloor": return 0.5;
                case "getContext": return RuntimeEnvironment.getApplication();
                case "getPrivacy": return privacy;
                case "getAdSize": return AdSize.BANNER;
                case "getAdSizeId": return 0;
                case "createAdLayout": return new FrameLayout.LayoutParams(-2, -2);
                case "forBannerAd": case "forScreenAd": case "forNativeAd": return self[0];
                // Success and failure both land in the same list, so a test tells them apart by
                // type: an AdError means failure.
                case "onSuccess": case "onFailure": results.add(a[0]); return null;
                default:
                    Class<?> r = m.getReturnType();
                    // Unlisted methods get false or zero for boolean, int, double and long
                    // returns, and null for anything else.
                    return r == boolean.class ? false : r == int.class ? 0 : r == double.class ? 0.0 : r == long.class ? 0L : null;
            }
        });
        return (T) self[0];
    }

    private void initSdk() throws Exception {
        // The third argument is null; completion is found by polling isInitialized rather than by
        // a callback.
        Talmevex.initialize(RuntimeEnvironment.getApplication(), new InitConfig.Builder().setAppId("app-1").build(), null);
        await(Talmevex::isInitialized);
    }

    @Test
    public void managerInitialisesTheSdkThroughTheAdapter() throws Exception {
        // The mediation server and the property pointing the manager at it exist only for this
        // test and are removed in finally.
        MediationServer server = MediationServer.start();
        System.setProperty("velvovik.mediation.url", server.getBaseUrl());
        try {
            Map<String, Object> settings = Collections.singletonMap("app_id", "talmevex-app");
            server.addApp("talmevex.test", List.of(new MediationServer.Unit(22, "Talmevex", settings,
                    Collections.singletonMap(1, 1.5), "")), Collections.emptyMap(), "US");
            // No load is requested: building the manager is the only thing that can start the SDK
            // here.
            CAS.buildManager().withCasId("talmevex.test").build(Robolectric.buildActivity(Activity.class).setup().get());
            // Passes only once the SDK is initialised and the ad server has been asked for app
            // settings at least once.
            await(() -> Talmevex.isInitialized() && adServer.appSettingRequests > 0);
        } finally {
            System.clearProperty("velvovik.mediation.url");
            server.stop();
        }
    }

    @Test
    public void adapterLoadsEveryFormat() throws Exception {
        initSdk();
        TalmevexAdapter adapter = new TalmevexAdapter();
        // All four loads start before any wait, so their results may come back in any order; the
        // checks below do not depend on order.
        adapter.loadAd(request(MediationBannerAdRequest.class, AdFormat.BANNER, "banner-1"));
        adapter.loadAd(request(MediationInterstitialAdRequest.class, AdFormat.INTERSTITIAL, "inter-1"));
        adapter.loadAd(request(MediationRewardedAdRequest.class, AdFormat.REWARDED, "reward-1"));
        adapter.loadAd(request(MediationNativeAdRequest.class, AdFormat.NATIVE, "native-1"));
        await(() -> results.size() == 4);
        int natives = 0;
        for (Object result : results) {
            // Any AdError fails the test, with the whole list shown as the message.
            assertTrue(results.toString(), !(result instanceof AdError));
            if (result instanceof MediationNativeAdContent) natives++;
        }
        // Exactly one of the four results must be native content.
        assertEquals(results.toString(), 1, natives);
    }

    @Test
    public void bidWinsThenDeliversItsContent() throws Exception {
        initSdk();
        // The bid request proxy also implements the interstitial request interface.
        new TalmevexAdapter().fetchAdBid(request(MediationAdBidRequest.class, AdFormat.INTERSTITIAL, "bid-1",
                MediationInterstitialAdRequest.class));
        await(() -> !results.isEmpty());
        // Taking the bid out empties the list, so the next await waits for the content load's own
        // answer.
        MediationAdBid bid = (MediationAdBid) results.remove(0);
        // A delta of zero demands exactly 1.25.
        assertEquals(1.25, bid.getCostPerMille(), 0.0);
        bid.loadAdContent(request(MediationAdContentRequest.class, AdFormat.INTERSTITIAL, "bid-1",
                MediationInterstitialAdRequest.class), 2.0, 1);
        await(() -> !results.isEmpty());
        assertTrue(String.valueOf(results), results.get(0) instanceof MediationScreenAd);
        // The win is confirmed by a hit on the ad server's "/track/win" tracker path.
        await(() -> adServer.trackerHits.stream().anyMatch(h -> h.startsWith("/track/win")));
    }

    @Test
    public void noFillFailsTheRequestWithNoFill() throws Exception {
        initSdk();
        new TalmevexAdapter().loadAd(request(MediationInterstitialAdRequest.class, AdFormat.INTERSTITIAL, "nofill-1"));
        await(() -> !results.isEmpty());
        // Errors are compared by code, not by instance.
        assertEquals(AdError.NO_FILL.getCode(), ((AdError) results.get(0)).getCode());
    }
}
