/*
 * Drives ads of Google, LevelPlay, AppLovin and Moloco through managers built by
 * MediationServerTest, plus the paths where a network's own mediation calls back into the core,
 * and checks each by the ordered event strings it records. The helpers load, show or bind an ad,
 * tap the view the network put in the activity and collect callbacks as strings, which each test
 * compares as a whole list. Several tests steer the networks' SDKs through system properties keyed
 * by unit id and clear them afterwards. JUnit runs the tests in ascending name order, so the
 * networkN prefixes fix the sequence, and process-wide adapter state one test leaves is what the
 * next one finds.
 */
package com.velvovik.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.MediationManager
import com.velvovik.api.MediationServer
import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** Ads of Google, IronSource/LevelPlay, AppLovin and Moloco through the mediation core, and the bridges into it. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class NetworkAdaptersPart1Test : MediationServerTest() {
    /**
     * Turns the varargs into the list the base manager() takes; that call registers the app with
     * the server and blocks until initialisation reports no error.
     */
    private fun manager(casId: String, vararg units: MediationServer.Unit) = manager(casId, units.toList())

    /** Loads an interstitial and waits for this manager's own load event: null when loaded, else the error. */
    private fun loadInterstitial(manager: MediationManager, expectLoaded: Boolean = true,
                                 adType: AdType = AdType.Interstitial): String? {
        // The empty string marks "no event yet", apart from null (loaded) and an error text; await
        // polls until a callback replaces it.
        var result: String? = ""
        // Events of other ad types are ignored, so a banner or rewarded load on the same manager
        // can't end this wait.
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { if (type == adType) result = null }
            override fun onAdFailedToLoad(type: AdType, error: String?) { if (type == adType) result = error }
        })
        if (adType == AdType.Rewarded) manager.loadRewardedAd() else manager.loadInterstitial()
        // If nothing arrives within await's rounds, result stays "" and the assertNull below fails
        // rather than hanging.
        await { result != "" }
        if (expectLoaded) assertNull(result)
        return result
    }

    /** Shows the loaded interstitial and taps the full-screen view the network put over the activity. */
    private fun showAndTap(manager: MediationManager, rewarded: Boolean = false): List<String> {
        // Callbacks append in arrival order; the tests compare whole lists, so an extra, missing
        // or reordered event fails them.
        val events = mutableListOf<String>()
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { events += "shown ${ad.network} ${ad.cpm}" }
            override fun onShowFailed(message: String) { events += "failed $message" }
            override fun onClicked() { events += "clicked" }
            override fun onComplete() { events += "complete" }
            override fun onClosed() { events += "closed" }
        }
        if (rewarded) manager.showRewardedAd(activity, callback) else manager.showInterstitial(activity, callback)
        // Waits for the first callback; only then is the network's full-screen view in the content
        // frame.
        await { events.isNotEmpty() }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The last child of the content frame is the view the network added on top; with no child
        // the events so far are returned. One tap is expected to give both the click and the
        // close, as the asserted lists show.
        content.getChildAt(content.childCount - 1)?.performClick() ?: return events
        await { "closed" in events }
        return events
    }

    /** Loads a banner view of the manager's app into the activity and taps the view the network filled it with. */
    private fun loadBannerAndTap(casId: String): List<String> {
        val events = mutableListOf<String>()
        val banner = CASBannerView(activity, casId).apply {
            adListener = object : AdViewListener {
                override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
                override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "failed ${error.message}" }
                override fun onAdViewClicked(view: CASBannerView) { events += "clicked" }
                override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {}
            }
        }
        activity.setContentView(banner)
        // The first event is either "loaded" or "failed ...", so one event is enough to decide.
        await { events.isNotEmpty() }
        // On failure the list is just the failure, e.g. ["failed No Fill"], and no tap is tried.
        if (!banner.isLoaded) return events
        var ad: View = banner
        // Walks down first children to the innermost leaf, the view that takes the click.
        while (ad is ViewGroup && ad.childCount > 0) ad = ad.getChildAt(0)
        ad.performClick()
        await { "clicked" in events }
        return events
    }

    /** Loads a native ad of the manager's app, binds it into a template view and taps its call to action. */
    private fun loadNativeAndTap(casId: String): List<String> {
        val events = mutableListOf<String>()
        var content: NativeAdContent? = null
        // The loaded callback keeps the content for binding and records source name and headline,
        // e.g. "loaded AdMob Google ad".
        NativeAdLoader(activity, casId, object : NativeAdContentCallback {
            override fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo) {
                content = nativeAd
                events += "loaded ${ad.sourceName} ${nativeAd.getHeadline()}"
            }
            override fun onNativeAdFailedToLoad(error: AdError) { events += "failed ${error.message}" }
            override fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContentInfo) { events += "clicked" }
        }).loadWithMode(activity, 0)
        await { events.isNotEmpty() }
        // The medium rectangle template supplies the call-to-action view tapped below; the !!
        // asserts it exists.
        val view = CASNativeView(activity).apply { setAdTemplateSize(AdSize.MEDIUM_RECTANGLE) }
        activity.setContentView(view)
        // A failed load leaves content null, so the failure list is returned before anything is
        // bound.
        view.setNativeAd(content ?: return events)
        view.callToActionView!!.performClick()
        await { "clicked" in events }
        // Destroyed only after the click arrived, so the click callback isn't lost.
        content!!.destroy()
        return events
    }

    @Test
    fun network0GoogleBannerThroughTheCore() {
        // The map's keys go with the settings used across these tests: 0 beside banner_id, 1
        // beside inter_id, 2 beside reward_id, 4 beside native_id; the values are the prices.
        manager("app.admob.banner", MediationServer.Unit(0, "AdMob", mapOf("banner_id" to "ca-app-pub-1/banner"),
            mapOf(0 to 1.5)))
        assertEquals(listOf("loaded", "clicked"), loadBannerAndTap("app.admob.banner"))
    }

    @Test
    fun network0GoogleNativeThroughTheCore() {
        manager("app.admob.native", MediationServer.Unit(0, "AdMob", mapOf("native_id" to "ca-app-pub-1/native"),
            mapOf(4 to 1.5)))
        assertEquals(listOf("loaded AdMob Google ad", "clicked"), loadNativeAndTap("app.admob.native"))
    }

    /** Google's native load that no line fills, and a LevelPlay banner with no ad above its floor, reach the app's views. */
    @Test
    fun network0NativeAndBannerNoFill() {
        // Keyed by the native unit id and cleared before the LevelPlay half, so only the Google
        // load sees it.
        System.setProperty("gma.mediation.ca-app-pub-1/native-nofill", "2.0")
        manager("app.admob.native.nofill", MediationServer.Unit(0, "AdMob",
            mapOf("native_id" to "ca-app-pub-1/native-nofill"), mapOf(4 to 1.5)))
        assertEquals(listOf("failed No Fill"), loadNativeAndTap("app.admob.native.nofill"))
        System.clearProperty("gma.mediation.ca-app-pub-1/native-nofill")
        // The "lp-high" unit at 2.0 is the same case network5 checks for interstitials; here it
        // reaches the banner view's listener as "No Fill".
        manager("app.levelplay.banner.nofill", MediationServer.Unit(14, "IronSource", mapOf("banner_id" to "lp-high"),
            mapOf(0 to 2.0)))
        assertEquals(listOf("failed No Fill"), loadBannerAndTap("app.levelplay.banner.nofill"))
    }

    @Test
    fun network0LevelPlayBannerThroughTheCore() {
        manager("app.levelplay.banner", MediationServer.Unit(14, "IronSource", mapOf("banner_id" to "lp-banner"),
            mapOf(0 to 1.0)))
        assertEquals(listOf("loaded", "clicked"), loadBannerAndTap("app.levelplay.banner"))
    }

    @Test
    fun network0LevelPlayLeaderboardBannerLoadsInLeaderboardSize() {
        manager("app.levelplay.leaderboard", MediationServer.Unit(14, "IronSource",
            mapOf("banner_id" to "lp-leaderboard"), mapOf(0 to 1.0)))
        val banner = CASBannerView(activity, "app.levelplay.leaderboard").apply { size = AdSize.LEADERBOARD }
        activity.setContentView(banner)
        // Depth-first search returning the first LevelPlayBannerAdView in the tree, or null.
        fun find(view: View): LevelPlayBannerAdView? = view as? LevelPlayBannerAdView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var ad: LevelPlayBannerAdView? = null
        // The search runs inside the wait, so polling stops as soon as LevelPlay's view is
        // attached.
        await { ad = find(banner); ad != null }
        // Reads the view's private "config" and its "adSize" by reflection, because the size asked
        // of CASBannerView must reach LevelPlay as LEADERBOARD.
        val config = ReflectionHelpers.getField<Any>(ad, "config")
        assertEquals("LEADERBOARD", ReflectionHelpers.getField<LevelPlayAdSize>(config, "adSize").description)
    }

    @Test
    fun network0AppLovinNativeThroughTheCore() {
        appLovin("app.applovin.native")
        assertEquals(listOf("loaded AppLovin AppLovin ad", "clicked"), loadNativeAndTap("app.applovin.native"))
    }

    /** Moloco loads from a bid response only, and the core's auction has no Moloco bidder: its ads through the adapter. */
    @Test
    fun network0MolocoAdsLoadFromABidResponse() {
        // Drives the adapter directly with no manager; Req builds the request objects whose proxy
        // the adapter calls back.
        val adapter = MolocoAdapter()
        val init = Req(AdFormat.BANNER, "moloco-app-key")
        adapter.initAds(init.proxy as MediationInitAdRequest)
        await { init.result != null }
        val shown = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each load carries bid "bid-<unit>" and the activity that shows the ads, calls the loadAd
        // overload matching the format (native for any other), and waits for a result or an error.
        fun load(format: AdFormat, unit: String): Req = Req(format, unit, bid = "bid-$unit", activity = shown).also {
            when (format) {
                AdFormat.REWARDED -> adapter.loadAd(it.proxy as MediationRewardedAdRequest)
                AdFormat.BANNER -> adapter.loadAd(it.proxy as MediationBannerAdRequest)
                else -> adapter.loadAd(it.proxy as MediationNativeAdRequest)
            }
            await { it.result != null || it.error != null }
        }
        val events = Events(shown)
        // The same events proxy is both the ad's listener and the show listener, so every callback
        // lands in one list.
        load(AdFormat.REWARDED, "reward").loaded<MediationScreenAd>().apply { listener = events.proxy }.showScreen(events.proxy)
        val content = shown.findViewById<ViewGroup>(android.R.id.content)
        // The rewarded ad's view is the last child of the content frame; tapping it clicks and
        // dismisses.
        content.getChildAt(content.childCount - 1).performClick()
        await { "onAdDismissed" in events.seen }
        assertEquals(listOf("onAdImpression", "onAdClicked", "onUserEarnedReward", "onAdDismissed"), events.seen)

        events.seen.clear()
        val banner = load(AdFormat.BANNER, "banner")
        val bannerAd = banner.loaded<MediationBannerAd>().apply { listener = events.proxy }
        // setContentView puts the banner view as child 0 of the content frame found above.
        shown.setContentView(bannerAd.createView(banner.proxy as MediationBannerAdRequest, events.proxy))
        content.getChildAt(0).performClick()
        // Asserted with no wait, so the impression and click are expected before performClick
        // returns.
        assertEquals(listOf("onAdImpression", "onAdClicked"), events.seen)

        assertEquals("Ad native", load(AdFormat.NATIVE, "native").loaded<MediationNativeAdContent>().headline)
    }

    @Test
    fun network2LevelPlayInterstitialThroughTheCore() {
        val manager = manager("app.levelplay", MediationServer.Unit(14, "IronSource",
            mapOf("inter_id" to "lp-inter"), mapOf(1 to 1.0)))
        loadInterstitial(manager)
        assertEquals(listOf("shown IronSource 1.0", "clicked", "closed"), showAndTap(manager))
    }

    @Test
    fun network1GoogleInterstitialThroughTheCore() {
        val manager = manager("app.admob", MediationServer.Unit(0, "AdMob",
            mapOf("inter_id" to "ca-app-pub-1/inter"), mapOf(1 to 1.5)))
        loadInterstitial(manager)
        assertEquals(listOf("shown AdMob 1.5", "clicked", "closed"), showAndTap(manager))
    }

    /** LevelPlay loads the CAS custom network at its instance floor; the CAS ad that fills it comes from Google. */
    @Test
    fun network3LevelPlayCustomNetworkGetsACasAdAtItsFloor() {
        // Set only while the interstitial loads; LevelPlay reports the same value as its instance
        // id, "cas.ai:1.2".
        System.setProperty("levelplay.custom.lp-core", "cas.ai:1.2")
        val manager = manager("app.bridge",
            MediationServer.Unit(14, "IronSource", mapOf("inter_id" to "lp-core"), mapOf(1 to 1.2), "Core"),
            MediationServer.Unit(0, "AdMob", mapOf("inter_id" to "ca-app-pub-1/inter"), mapOf(1 to 1.5)))
        val levelPlayImpressions = mutableListOf<String>()
        LevelPlay.addImpressionDataListener { levelPlayImpressions += "${it.adNetwork} ${it.instanceId}" }
        // The Core unit's floor is 1.2 and Google's unit pays 1.5, so the Google ad fills
        // LevelPlay's line and shows at 1.5.
        loadInterstitial(manager)
        System.clearProperty("levelplay.custom.lp-core")
        assertEquals(listOf("shown AdMob 1.5", "clicked", "closed"), showAndTap(manager))
        assertEquals(listOf("cas.ai cas.ai:1.2"), levelPlayImpressions)
    }

    /** Google's mediation line loads CASBridge by name at its label floor; the CAS ad that fills it comes from LevelPlay. */
    @Test
    fun network4GoogleMediationGetsACasAdThroughCasBridge() {
        // Read by the Google SDK for the Core unit's line while the interstitial loads, and
        // cleared before the show.
        System.setProperty("gma.mediation.ca-app-pub-1/core", "0.8")
        val manager = manager("app.gma.bridge",
            MediationServer.Unit(0, "AdMob", mapOf("inter_id" to "ca-app-pub-1/core"), mapOf(1 to 1.2), "Core"),
            MediationServer.Unit(14, "IronSource", mapOf("inter_id" to "lp-inter"), mapOf(1 to 1.0)))
        loadInterstitial(manager)
        System.clearProperty("gma.mediation.ca-app-pub-1/core")
        // The shown ad is LevelPlay's at 1.0, not Google's, because the CAS ad filling Google's
        // line comes from the second unit.
        assertEquals(listOf("shown IronSource 1.0", "clicked", "closed"), showAndTap(manager))
    }

    /** Moloco loads bidding ads only; LevelPlay has no ad above its house price. */
    @Test
    fun network5FailuresTheAdaptersReport() {
        val moloco = manager("app.moloco", MediationServer.Unit(76, "Moloco",
            mapOf("inter_id" to "moloco-inter"), mapOf(1 to 2.0)))
        // With expectLoaded false the error is returned; the !! fails the test if the load
        // succeeded instead.
        assertTrue(loadInterstitial(moloco, expectLoaded = false)!!.contains("Moloco supports bidding load only"))
        val levelPlay = manager("app.levelplay.nofill", MediationServer.Unit(14, "IronSource",
            mapOf("inter_id" to "lp-high"), mapOf(1 to 2.0)))
        // The LevelPlay "lp-high" unit at 2.0 reports plain "No Fill".
        assertEquals("No Fill", loadInterstitial(levelPlay, expectLoaded = false))
    }

    @Test
    fun network6LevelPlayRewardedThroughTheCore() {
        val manager = manager("app.levelplay.rewarded", MediationServer.Unit(14, "IronSource",
            mapOf("reward_id" to "lp-reward"), mapOf(2 to 1.0)))
        loadInterstitial(manager, adType = AdType.Rewarded)
        assertEquals(listOf("shown IronSource 1.0", "clicked", "complete", "closed"), showAndTap(manager, rewarded = true))
    }

    /** AppLovin's "Core" units are MAX ad units; the adapter takes them once per process, so every manager names the same. */
    private fun appLovin(casId: String, settings: Map<String, Any> = emptyMap()) = manager(casId, MediationServer.Unit(5,
        "AppLovin", mapOf("app_id" to "k".repeat(86), "inter_id" to MAX_INTER, "reward_id" to MAX_REWARD,
        "banner_id" to MAX_BANNER, "native_id" to MAX_NATIVE) + settings, mapOf(0 to 1.0, 1 to 1.0, 2 to 1.0, 4 to 1.0),
        "Core"))

    /**
     * Sets the MAX interstitial unit's waterfall for block only; the finally clears it even when
     * an assertion inside throws, so later tests don't inherit the lines.
     */
    private fun <T> maxWaterfall(lines: String, block: () -> T): T {
        System.setProperty("applovin.waterfall.$MAX_INTER", lines)
        try {
            return block()
        } finally {
            System.clearProperty("applovin.waterfall.$MAX_INTER")
        }
    }

    @Test
    fun network7AppLovinInterstitialRewardedAndBannerThroughTheCore() {
        // One manager serves all three formats, each priced 1.0 by the Core unit; the banner goes
        // through the same app id.
        val manager = appLovin("app.applovin")
        loadInterstitial(manager)
        assertEquals(listOf("shown AppLovin 1.0", "clicked", "closed"), showAndTap(manager))
        loadInterstitial(manager, adType = AdType.Rewarded)
        assertEquals(listOf("shown AppLovin 1.0", "clicked", "complete", "closed"), showAndTap(manager, rewarded = true))
        assertEquals(listOf("loaded", "clicked"), loadBannerAndTap("app.applovin"))
    }

    /** MAX's Google line makes the interceptor GoogleMediationAdapter by name; it loads the CAS ad that fills the line. */
    @Test
    fun network8AppLovinMaxGetsACasAdThroughItsGoogleAdapter() {
        val manager = appLovin("app.applovin.bridge")
        // The line's fields are split by '|': interceptor class, Google unit and 1.5, which is
        // also the price the shown ad reports.
        maxWaterfall("$GOOGLE_LINE|ca-app-pub-1/inter|1.5") { loadInterstitial(manager) }
        assertEquals(listOf("shown AdMob 1.5", "clicked", "closed"), showAndTap(manager))
    }

    /** A MAX load that no line fills is a no fill; an ad unit id MAX can't have, or wasn't given, fails before the SDK is asked. */
    @Test
    fun network9AppLovinFailures() {
        val manager = appLovin("app.applovin.nofill")
        // A Google line with no unit and 2.0 gives no fill, reported as "No Fill".
        assertEquals("No Fill", maxWaterfall("$GOOGLE_LINE||2.0") { loadInterstitial(manager, expectLoaded = false) })
        // A unit id of another length, or one that no Core unit gave the adapter at init.
        for ((unit, error) in listOf("max-inter" to "must be 16 chars long", "max0unknown0unit" to "is not configured")) {
            // Each case pairs an id with the error text: "max-inter" is 9 chars, not 16;
            // "max0unknown0unit" is 16 chars but no Core unit gave it at init.
            val req = Req(AdFormat.INTERSTITIAL, unit)
            // Proxies the request so isCoreUnit answers true and every other call is forwarded to
            // req's proxy, making the adapter treat the id as a MAX ad unit.
            val coreUnit = fake<MediationInterstitialAdRequest>(MediationInterstitialAdRequest::class.java) { m, a ->
                if (m.name == "isCoreUnit") true else m.invoke(req.proxy, *a)
            }
            // The adapter returns no loader and reports the failure through the request, which is
            // read from req.error.
            assertNull(AppLovinAdapter().loadAd(coreUnit))
            assertEquals("Placement ID '$unit' $error", req.error?.message)
        }
    }

    /**
     * Each MAX id is 16 chars, the length the adapter accepts; they must match what appLovin()
     * sends every manager, since the adapter keeps the first ids it was given.
     */
    companion object {
        const val MAX_INTER = "max0inter0unit01"
        const val MAX_REWARD = "max0reward0unit1"
        const val MAX_BANNER = "max0banner0unit1"
        const val MAX_NATIVE = "max0native0unit1"
        const val GOOGLE_LINE = "com.velvovik.adapters.applovin.dev.GoogleMediationAdapter"
    }
}
