/*
 * Exercises mediation adapters under Robolectric through the request and listener helpers Req and
 * Events. Each adapter is initialized first, then loaded through the load helper, which picks the
 * loadAd overload for the request's format and idles the main looper. Bidding loads yield a
 * MediationAdBid, whose loadAdContent fetches the ad itself. Screen ads are shown and closed
 * through a dialog, and the listener events are compared in order. For bidding units named like
 * "slot-1:2.5", the part after the colon is the cost per mille that the bid is expected to report.
 */
package com.velvovik.adapters

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.*
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sg.bigo.ads.api.SplashAdInteractionListener

/**
 * What each part 2 adapter does that the manager's interstitial and rewarded ads don't reach:
 * client bids (win, content, loss), native, app open, banners, bid-response-only loads, and each network's no fill.
 */
@RunWith(RobolectricTestRunner::class)
class AdaptersPart2Test {

    /**
     * One shared activity serves as the host for every screen ad and view in a test.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Initializes the adapter with a banner request for app-1, and fails the test if the request
     * reports any error.
     */
    private fun init(adapter: MediationAdapterBase) {
        val req = Req(AdFormat.BANNER, "app-1")
        adapter.initAds(req.proxy as MediationInitAdRequest)
        idle()
        assertEquals(null, req.error)
    }

    /**
     * The screen ad is assumed to show as a dialog. Dismissing the latest dialog closes it, and
     * the events seen up to then are returned.
     */
    private fun showAndClose(ad: MediationScreenAd): List<String> {
        val events = Events(activity)
        ad.listener = events.proxy
        ad.showScreen(events.proxy)
        idle()
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        return events.seen
    }

    @Test
    fun bigoClientBidWinsThenDelivers() {
        val adapter = BigoAdapter()
        init(adapter)
        // The bidding unit "slot-1:2.5" yields a bid with a cost per mille of 2.5, which the next
        // check reads.
        val req = Req(AdFormat.INTERSTITIAL, "slot-1:2.5", bidding = true, activity = activity)
        adapter.loadAd(req.proxy as MediationInterstitialAdRequest)
        idle()
        val bid = req.loaded<MediationAdBid>()
        assertEquals(2.5, bid.costPerMille, 0.0)
        val content = Req(AdFormat.INTERSTITIAL, "slot-1:2.5")
        // The content request uses the same unit as the bid.
        bid.loadAdContent(content.proxy as com.velvovik.mediation.core.MediationAdContentRequest, 3.0, 0)
        assertNotNull(content.loaded<MediationScreenAd>())
    }

    @Test
    fun bigoSplashIsDismissedWhenItClosesWithoutASkip() {
        val adapter = BigoAdapter()
        init(adapter)
        val ad = load(adapter, Req(AdFormat.APP_OPEN, "splash-1", activity = activity)) as MediationScreenAd
        val events = Events(activity)
        ad.listener = events.proxy
        (ad as SplashAdInteractionListener).onAdFinished()
        ad.onAdClosed()
        assertEquals(listOf("onAdDismissed"), events.seen)
    }

    /**
     * Unlike init, this only sets the AppKey parameter and does not idle or check the request for
     * an error.
     */
    private fun mintegral() = MintegralAdapter().also {
        val init = Req(AdFormat.BANNER, "app-1").apply { params["AppKey"] = "key" }
        it.initAds(init.proxy as MediationInitAdRequest)
    }

    /**
     * Formats with no case of their own, such as NATIVE, go to the native request overload. A
     * loader that also needs the UI thread is handed the same request through loadAdUI before the
     * looper is idled.
     */
    private fun load(adapter: MediationAdapterBase, req: Req): Any? {
        val r = req.proxy
        when (req.format) {
            AdFormat.BANNER -> adapter.loadAd(r as MediationBannerAdRequest)
            AdFormat.INTERSTITIAL -> adapter.loadAd(r as MediationInterstitialAdRequest)
            AdFormat.REWARDED -> adapter.loadAd(r as MediationRewardedAdRequest)
            AdFormat.APP_OPEN -> adapter.loadAd(r as MediationAppOpenAdRequest)
            else -> adapter.loadAd(r as MediationNativeAdRequest)
        }.also { (it as? MediationAdLoaderUI)?.loadAdUI(r) }
        idle()
        return req.result
    }

    @Test
    fun mintegralBidWinsThenLoadsFromItsToken() {
        val adapter = mintegral()
        val bid = load(adapter, Req(AdFormat.REWARDED, "unit-1:1.2", bidding = true)) as MediationAdBid
        assertEquals(1.2, bid.costPerMille, 0.0)
        // The content request carries the bid's bidResponse, so the ad is then loaded from that
        // token.
        val content = Req(AdFormat.REWARDED, "unit-1", bid = bid.bidResponse, activity = activity)
        bid.loadAdContent(content.proxy as MediationAdContentRequest, 1.5, 0)
        // loadAdContent makes one content load on the request, and the test then loads the ad
        // itself through the adapter.
        assertEquals(1, content.contentLoads)
        load(adapter, content)
        assertEquals(listOf("onAdImpression", "onUserEarnedReward", "onAdDismissed"), showAndClose(content.loaded()))
    }

    @Test
    fun mintegralNativeLoadsWithItsMediaView() {
        val adapter = mintegral()
        val req = Req(AdFormat.NATIVE, "unit-2")
        load(adapter, req)
        val content = req.loaded<MediationNativeAdContent>()
        assertEquals("Mintegral ad", content.headline)
        val media = content.createMediaContentView(activity) as com.mbridge.msdk.nativex.view.MBMediaView
        // The media view is expected to hold exactly one child.
        assertEquals(1, media.childCount)
    }

    @Test
    fun mintegralAppOpenShowsInAFullScreenDialog() {
        val adapter = mintegral()
        val ad = load(adapter, Req(AdFormat.APP_OPEN, "unit-3", activity = activity)) as MediationScreenAd
        val events = Events(activity)
        ad.listener = events.proxy
        ad.showScreen(events.proxy)
        idle()
        // The app open dialog's window spans the full width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ShadowDialog.getLatestDialog().window!!.attributes.width)
    }

    @Test
    fun inMobiBannerFromBidPreloadLoadsOnWin() {
        val adapter = InMobiAdapter()
        init(adapter)
        val bid = load(adapter, Req(AdFormat.BANNER, "123", bidding = true)) as MediationAdBid
        val content = Req(AdFormat.BANNER, "123")
        bid.loadAdContent(content.proxy as MediationAdContentRequest, 1.0, 0)
        idle()
        assertNotNull(content.loaded<MediationBannerAd>().createView(content.proxy as MediationBannerAdRequest,
            Events(activity).proxy))
        // The InMobi adapter expects numeric placement ids, so "not-a-number" ends in a
        // configuration error rather than a load.
        val invalid = Req(AdFormat.BANNER, "not-a-number")
        load(adapter, invalid)
        assertEquals(AdError.CONFIGURATION_ERROR, invalid.error?.code)
    }

    @Test
    fun pangleBidWinsAndLosses() {
        val adapter = PangleAdapter()
        init(adapter)
        val bid = load(adapter, Req(AdFormat.INTERSTITIAL, "slot:0.8", bidding = true)) as MediationAdBid
        assertEquals(0.8, bid.costPerMille, 0.0)
        val content = Req(AdFormat.INTERSTITIAL, "slot:0.8", activity = activity)
        bid.loadAdContent(content.proxy as MediationAdContentRequest, 1.0, 0)
        assertEquals(listOf("onAdShowed", "onAdImpression", "onAdDismissed"), showAndClose(content.loaded()))
        // A non-bidding request for a unit with no price ends in a configuration error.
        val waterfall = Req(AdFormat.INTERSTITIAL, "slot")
        load(adapter, waterfall)
        assertEquals(AdError.CONFIGURATION_ERROR, waterfall.error?.code)
    }

    @Test
    fun liftoffNativeLoads() {
        val adapter = VungleAdapter()
        init(adapter)
        val req = Req(AdFormat.NATIVE, "native-1")
        load(adapter, req)
        assertEquals("Vungle ad", req.loaded<MediationNativeAdContent>().headline)
    }

    @Test
    fun exchangeNativeLoadsWithAMainImageOfNoHeight() {
        // The main image has a width of 1200 but no height, and the load must still succeed.
        val adm = """{"native":{"assets":[{"title":{"text":"Exchange ad"}},""" +
            """{"img":{"type":1,"url":"https://dsp.example/main.png","w":1200}}]}}"""
        val req = Req(AdFormat.NATIVE, "dsp-1", bid = org.json.JSONObject().put("adm", adm).toString())
        load(DSPExchangeAdapter(), req)
        assertEquals(null, req.error)
        assertEquals("Exchange ad", req.loaded<MediationNativeAdContent>().headline)
    }

    @Test
    fun yangoAppOpenLoadsOnTheUiThreadAndShows() {
        val adapter = YangoAdsAdapter()
        init(adapter)
        val req = Req(AdFormat.APP_OPEN, "R-M-1", activity = activity)
        load(adapter, req)
        val ad = req.loaded<MediationScreenAd>()
        assertEquals("yandex-R-M-1", ad.creativeId)
        assertEquals(listOf("onAdShowed", "onAdImpression", "onAdDismissed"), showAndClose(ad))
        // Checked after the show, the cost per mille is 1.0.
        assertEquals(1.0, ad.costPerMille, 0.0)
    }

    @Test
    fun ysoLoadsBidResponsesOnly() {
        val adapter = YsoNetworkAdapter()
        init(adapter)
        // The bid payload is required: the request below, which lacks one, ends in an error.
        val req = Req(AdFormat.REWARDED, "yso-1", bid = "bid-payload", activity = activity)
        load(adapter, req)
        assertEquals(listOf("onAdShowed", "onAdImpression", "onUserEarnedReward", "onAdDismissed"),
            showAndClose(req.loaded()))
        val noBid = Req(AdFormat.REWARDED, "yso-1")
        load(adapter, noBid)
        assertNotNull(noBid.error)
    }

    @Test
    fun noFillReachesTheRequest() {
        val adapters = listOf(BigoAdapter(), FBAudienceAdapter(), InMobiAdapter(), PangleAdapter(),
            UnityAdsAdapter(), VungleAdapter(), YangoAdsAdapter())
        // InMobi gets the numeric unit "123", since a non-numeric id ends in a configuration error
        // instead of no fill.
        val units = listOf("nofill", "nofill", "123", "nofill", "nofill", "nofill", "nofill")
        for ((adapter, unit) in adapters.zip(units)) {
            init(adapter)
            // VungleAdapter is tried as native and YangoAdsAdapter as app open; each of the others
            // is tried as interstitial.
            val format = if (adapter is VungleAdapter) AdFormat.NATIVE else if (adapter is YangoAdsAdapter) AdFormat.APP_OPEN else AdFormat.INTERSTITIAL
            // PangleAdapter is loaded as a bid, because its non-bidding loads end in a
            // configuration error, and InMobiAdapter gets an empty bid.
            val req = Req(format, unit, bid = if (adapter is InMobiAdapter) "" else null, bidding = adapter is PangleAdapter)
            load(adapter, req)
            // The adapter's logTag is the assertion message, so a failure names the adapter whose
            // error code differed.
            assertEquals(adapter.logTag, AdError.NO_FILL_CODE, req.error?.code)
        }
    }
}
