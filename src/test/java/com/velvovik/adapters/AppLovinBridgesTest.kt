package com.velvovik.adapters

import android.view.View
import android.view.ViewGroup
import com.applovin.impl.a4
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.api.MediationServer
import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.ScreenAdContentCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * AppLovin MAX calling into the mediation core. A MAX waterfall line names an interceptor
 * (applovin/dev) or the CAS line; the MAX stand-in makes it by class name, as the host does, and it
 * fills the line with a CAS ad of its network at the line's floor.
 */
@RunWith(RobolectricTestRunner::class)
class AppLovinBridgesTest : MediationServerTest() {
    @After
    fun tearDown() {
        // MAX waterfalls live in process-wide system properties. Clearing every
        // applovin.waterfall.* key keeps one test's lines out of the next.
        System.getProperties().stringPropertyNames().filter { it.startsWith("applovin.waterfall.") }
            .forEach { System.clearProperty(it) }
    }

    /**
     * A manager whose AppLovin "Core" unit names the MAX ad units (the same in every manager: the adapter takes the
     * `*_id` settings once, so `max_id` keeps the interstitial unit known when `inter_id` is another).
     */
    private fun manager(casId: String, vararg others: MediationServer.Unit,
                        interId: String = MAX_INTER): MediationManager =
        manager(casId, listOf(MediationServer.Unit(5, "AppLovin", mapOf("app_id" to "k".repeat(86),
            "inter_id" to interId, "reward_id" to MAX_REWARD, "banner_id" to MAX_BANNER, "appopen_id" to MAX_OPEN,
            "native_id" to MAX_NATIVE, "max_id" to MAX_INTER), (0..4).associateWith { 1.0 }, "Core")) + others)

    /**
     * Lines are joined with ';', and each splits on '|' with the class name first. "AppLovin||1.0"
     * is MAX's own line at 1.0.
     */
    private fun maxLines(adUnitId: String, vararg lines: String) =
        System.setProperty("applovin.waterfall.$adUnitId", lines.joinToString(";"))

    /** Loads a full-screen ad, shows it and taps the view the network put over the activity. */
    private fun loadShowAndTap(manager: MediationManager, adType: AdType = AdType.Interstitial): List<String> {
        val events = mutableListOf<String>()
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { if (type == adType) events += "loaded" }
            override fun onAdFailedToLoad(type: AdType, error: String?) { if (type == adType) events += "failed $error" }
        })
        if (adType == AdType.Rewarded) manager.loadRewardedAd() else manager.loadInterstitial()
        // Waits for this ad type's first load event. Anything but a single "loaded" returns at
        // once, so the caller's assert shows the failure.
        await { events.isNotEmpty() }
        if (events != listOf("loaded")) return events
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { events += "shown ${ad.network} ${ad.cpm}" }
            override fun onShowFailed(message: String) { events += "show failed $message" }
            override fun onClicked() { events += "clicked" }
            override fun onComplete() { events += "complete" }
            override fun onClosed() { events += "closed" }
        }
        if (adType == AdType.Rewarded) manager.showRewardedAd(activity, callback) else manager.showInterstitial(activity, callback)
        // Waits for the show result before tapping, so "shown" or "show failed" is already
        // recorded.
        await { events.size > 1 }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The network's view is the last child of the content frame. With none, the events so far
        // are returned instead of throwing.
        content.getChildAt(content.childCount - 1)?.performClick() ?: return events
        await { "closed" in events }
        return events
    }

    /** MAX's Google line makes GoogleMediationAdapter (RewardedBridge): a CAS Google rewarded ad fills it at its price. */
    @Test
    fun googleLineFillsRewardedWithACasGoogleAd() {
        // The line's floor of 1.2 is the price the shown Google ad reports.
        maxLines(MAX_REWARD, "$DEV.GoogleMediationAdapter|ca-app-pub-1/reward|1.2")
        val manager = manager("app.al.reward")
        assertEquals(listOf("loaded", "shown AdMob 1.2", "clicked", "complete", "closed"),
            loadShowAndTap(manager, AdType.Rewarded))
    }

    /** MAX's Google line (BannerBridge, AppOpenBridge): a banner view and an app open ad of Google through the core. */
    @Test
    fun googleLineFillsBannerAndAppOpenWithCasGoogleAds() {
        maxLines(MAX_BANNER, "$DEV.GoogleMediationAdapter|ca-app-pub-1/banner|1.5")
        maxLines(MAX_OPEN, "$DEV.GoogleMediationAdapter|ca-app-pub-1/open|1.5")
        manager("app.al.google")
        val events = mutableListOf<String>()
        val banner = CASBannerView(activity, "app.al.google").apply {
            adListener = object : AdViewListener {
                override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
                override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "failed ${error.message}" }
                override fun onAdViewClicked(view: CASBannerView) { events += "clicked" }
                override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events += "presented ${info.network}" }
            }
        }
        activity.setContentView(banner)
        await { "loaded" in events || events.any { it.startsWith("failed") } }
        var view: View = banner
        // Descends to the innermost first child, the network's own view, so the click lands on the
        // ad and not on its containers.
        while (view is ViewGroup && view.childCount > 0) view = view.getChildAt(0)
        view.performClick()
        await { "clicked" in events }
        assertTrue(events.toString(), events.containsAll(listOf("loaded", "presented AdMob", "clicked")))
        banner.destroy()

        events.clear()
        val appOpen = CASAppOpen(activity, "app.al.google")
        appOpen.contentCallback = object : ScreenAdContentCallback() {
            override fun onAdLoaded(info: AdContentInfo) { events += "loaded ${info.sourceName}" }
            override fun onAdFailedToLoad(format: AdFormat, error: AdError) { events += "failed ${error.message}" }
            override fun onAdShowed(info: AdContentInfo) { events += "shown ${info.sourceName}" }
            override fun onAdFailedToShow(format: AdFormat, error: AdError) { events += "show failed ${error.message}" }
            override fun onAdDismissed(info: AdContentInfo) { events += "dismissed" }
        }
        appOpen.load(activity)
        await { events.isNotEmpty() }
        appOpen.show(activity)
        await { events.size > 1 }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The app open view is the last child of the content frame; tapping it dismisses the ad.
        content.getChildAt(content.childCount - 1).performClick()
        await { "dismissed" in events }
        assertEquals(listOf("loaded AdMob", "shown AdMob", "dismissed"), events)
    }

    /** MAX's InMobi line in a native ad unit (NativeBridge): the CAS InMobi native content comes back as a native ad. */
    @Test
    fun inMobiLineFillsNativeWithCasInMobiContent() {
        // Settings after the floor, here account_id, reach the interceptor with the line.
        maxLines(MAX_NATIVE, "$DEV.InMobiMediationAdapter|2002|1.2|account_id=acc-1")
        manager("app.al.native")
        var content: NativeAdContent? = null
        var failure: AdError? = null
        NativeAdLoader(activity, "app.al.native", object : NativeAdContentCallback {
            override fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo) { content = nativeAd }
            override fun onNativeAdFailedToLoad(error: AdError) { failure = error }
            override fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContentInfo) {}
        }).loadWithMode(activity, 0)
        await { content != null || failure != null }
        assertNull(failure)
        assertEquals("InMobi ad", content!!.getHeadline())
    }

    /**
     * Lines whose CAS network fails the load pass MAX on to the next line: Ad Manager's network (the exchange, 30)
     * takes bid responses only, and DT Exchange has no adapter in the app.
     */
    @Test
    fun interceptorLoadFailuresPassToTheNextMaxLine() {
        // The lines run 2.0, then 1.8, then MAX's own 1.0. The first two fail their CAS load, so
        // the ad shown is AppLovin's at 1.0.
        maxLines(MAX_INTER, "$DEV.GoogleAdManagerMediationAdapter|/1/inter|2.0",
            "$DEV.InneractiveMediationAdapter|dt-inter|1.8|app_id=dt-app", "AppLovin||1.0")
        val manager = manager("app.al.fail")
        assertEquals(listOf("loaded", "shown AppLovin 1.0", "clicked", "closed"), loadShowAndTap(manager))
        // Both interceptors must have been made by class name, so the 1.0 line won because they
        // failed, not because they were skipped.
        assertTrue(a4.isCreated("$DEV.GoogleAdManagerMediationAdapter"))
        assertTrue(a4.isCreated("$DEV.InneractiveMediationAdapter"))
    }

    /**
     * An AdMob unit whose only price is for interstitials, under format key 1, as the inter_id
     * setting pairs it.
     */
    private fun admob(cpm: Double) = MediationServer.Unit(0, "AdMob", mapOf("inter_id" to "ca-app-pub-1/inter"), mapOf(1 to cpm))

    /**
     * The CAS line of a MAX ad unit starts CoreAdapter: the CAS waterfall's Google ad (1.5) fills it above the line's
     * floor, and shows at the price Google's paid event then reports (its stand-in pays 1.0).
     */
    @Test
    fun casLineOfMaxGetsACasAdAtItsFloor() {
        // The CAS line's floor is 1.3. Google's 1.5 clears it, so the CAS ad fills the MAX line.
        maxLines(MAX_INTER, "$DEV.PubMaticMediationAdapter|1.3|1.3")
        val manager = manager("app.al.core", admob(1.5))
        assertEquals(listOf("loaded", "shown AdMob 1.0", "clicked", "closed"), loadShowAndTap(manager))
    }

    /** A CAS ad under the CAS line's floor is no fill for MAX, which goes on to its next line. */
    @Test
    fun casLineRejectsACasAdUnderItsFloor() {
        maxLines(MAX_INTER, "$DEV.PubMaticMediationAdapter|1.3|1.3", "AppLovin||1.0")
        // Google's 1.2 is under the 1.3 floor, so MAX goes on to its own line at 1.0.
        val manager = manager("app.al.core.low", admob(1.2))
        assertEquals(listOf("loaded", "shown AppLovin 1.0", "clicked", "closed"), loadShowAndTap(manager))
    }

    /**
     * A Core unit failing with code 10 (here a MAX ad unit id of the wrong length) is passed over for that format and
     * the CAS waterfall loads instead; it used to be selected again at once, forever, and the load never reported.
     */
    @Test
    fun coreUnitWithInvalidConfigurationIsPassedOver() {
        // "max-inter" has 9 characters against the 16 of a MAX ad unit id, so only the
        // interstitial Core load fails.
        val manager = manager("app.al.code10", admob(1.5), interId = "max-inter")
        assertEquals(listOf("loaded", "shown AdMob 1.5", "clicked", "closed"), loadShowAndTap(manager))
        // Only for that format: the unit's rewarded ad still loads through MAX.
        assertEquals(listOf("loaded", "shown AppLovin 1.0", "clicked", "complete", "closed"),
            loadShowAndTap(manager, AdType.Rewarded))
    }

    companion object {
        /**
         * Package of the interceptor classes that MAX lines name and that are made by class name.
         */
        const val DEV = "com.velvovik.adapters.applovin.dev"
        /**
         * Every MAX ad unit id here is 16 characters long. Another length fails with "must be 16
         * chars long".
         */
        const val MAX_INTER = "max0inter0unit01"
        const val MAX_REWARD = "max0reward0unit1"
        const val MAX_BANNER = "max0banner0unit1"
        const val MAX_OPEN = "max0appopen0unit"
        const val MAX_NATIVE = "max0native0unit1"
    }
}
