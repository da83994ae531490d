package com.velvovik.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.api.MediationServer
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.sdk.AdFormat
import com.unity3d.mediation.LevelPlay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Issue 4: ads of Google, IronSource/LevelPlay and AppLovin through the mediation core, and the bridges into it. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class NetworkAdaptersPart1Test {
    private lateinit var server: MediationServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // A network that served a "Core" unit keeps that format out of later managers' waterfalls (the adapters are
        // the process's own); each test starts with the networks as a new process has them.
        AdapterRegistry.sources.forEach { it?.adapter?.config?.formatMask = 0 }
        server = MediationServer.start()
        System.setProperty("velvovik.mediation.url", server.baseUrl)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("velvovik.mediation.url")
    }

    private fun await(done: () -> Boolean) {
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (done()) break
            Thread.sleep(20)
        }
    }

    private fun manager(casId: String, vararg units: MediationServer.Unit): MediationManager {
        server.addApp(casId, units.toList())
        var init: InitialConfiguration? = null
        val manager = CAS.buildManager().withCasId(casId).withCompletionListener { init = it }.build(activity)
        await { init != null }
        assertNull(init!!.error)
        return manager
    }

    /** Loads an interstitial and waits for this manager's own load event: null when loaded, else the error. */
    private fun loadInterstitial(manager: MediationManager, expectLoaded: Boolean = true,
                                 adType: AdType = AdType.Interstitial): String? {
        var result: String? = ""
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { if (type == adType) result = null }
            override fun onAdFailedToLoad(type: AdType, error: String?) { if (type == adType) result = error }
        })
        if (adType == AdType.Rewarded) manager.loadRewardedAd() else manager.loadInterstitial()
        await { result != "" }
        if (expectLoaded) assertNull(result)
        return result
    }

    /** Shows the loaded interstitial and taps the full-screen view the network put over the activity. */
    private fun showAndTap(manager: MediationManager, rewarded: Boolean = false): List<String> {
        val events = mutableListOf<String>()
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { events += "shown ${ad.network} ${ad.cpm}" }
            override fun onShowFailed(message: String) { events += "failed $message" }
            override fun onClicked() { events += "clicked" }
            override fun onComplete() { events += "complete" }
            override fun onClosed() { events += "closed" }
        }
        if (rewarded) manager.showRewardedAd(activity, callback) else manager.showInterstitial(activity, callback)
        await { events.isNotEmpty() }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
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
        await { events.isNotEmpty() }
        assertTrue(banner.isLoaded)
        var ad: View = banner
        while (ad is ViewGroup && ad.childCount > 0) ad = ad.getChildAt(0)
        ad.performClick()
        await { "clicked" in events }
        return events
    }

    @Test
    fun network0GoogleBannerThroughTheCore() {
        manager("app.admob.banner", MediationServer.Unit(0, "AdMob", mapOf("banner_id" to "ca-app-pub-1/banner"),
            mapOf(0 to 1.5)))
        assertEquals(listOf("loaded", "clicked"), loadBannerAndTap("app.admob.banner"))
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
        System.setProperty("levelplay.custom.lp-core", "cas.ai:1.2")
        val manager = manager("app.bridge",
            MediationServer.Unit(14, "IronSource", mapOf("inter_id" to "lp-core"), mapOf(1 to 1.2), "Core"),
            MediationServer.Unit(0, "AdMob", mapOf("inter_id" to "ca-app-pub-1/inter"), mapOf(1 to 1.5)))
        val levelPlayImpressions = mutableListOf<String>()
        LevelPlay.addImpressionDataListener { levelPlayImpressions += "${it.adNetwork} ${it.instanceId}" }
        loadInterstitial(manager)
        System.clearProperty("levelplay.custom.lp-core")
        assertEquals(listOf("shown AdMob 1.5", "clicked", "closed"), showAndTap(manager))
        assertEquals(listOf("cas.ai cas.ai:1.2"), levelPlayImpressions)
    }

    /** Google's mediation line loads CASBridge by name at its label floor; the CAS ad that fills it comes from LevelPlay. */
    @Test
    fun network4GoogleMediationGetsACasAdThroughCasBridge() {
        System.setProperty("gma.mediation.ca-app-pub-1/core", "0.8")
        val manager = manager("app.gma.bridge",
            MediationServer.Unit(0, "AdMob", mapOf("inter_id" to "ca-app-pub-1/core"), mapOf(1 to 1.2), "Core"),
            MediationServer.Unit(14, "IronSource", mapOf("inter_id" to "lp-inter"), mapOf(1 to 1.0)))
        loadInterstitial(manager)
        System.clearProperty("gma.mediation.ca-app-pub-1/core")
        assertEquals(listOf("shown IronSource 1.0", "clicked", "closed"), showAndTap(manager))
    }

    /** Moloco loads bidding ads only; LevelPlay has no ad above its house price. */
    @Test
    fun network5FailuresTheAdaptersReport() {
        val moloco = manager("app.moloco", MediationServer.Unit(76, "Moloco",
            mapOf("inter_id" to "moloco-inter"), mapOf(1 to 2.0)))
        assertTrue(loadInterstitial(moloco, expectLoaded = false)!!.contains("Moloco supports bidding load only"))
        val levelPlay = manager("app.levelplay.nofill", MediationServer.Unit(14, "IronSource",
            mapOf("inter_id" to "lp-high"), mapOf(1 to 2.0)))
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
        "banner_id" to MAX_BANNER) + settings, mapOf(0 to 1.0, 1 to 1.0, 2 to 1.0), "Core"))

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
        maxWaterfall("$GOOGLE_LINE|ca-app-pub-1/inter|1.5") { loadInterstitial(manager) }
        assertEquals(listOf("shown AdMob 1.5", "clicked", "closed"), showAndTap(manager))
    }

    /** A MAX load that no line fills is a no fill; an ad unit id MAX can't have fails before the SDK is asked. */
    @Test
    fun network9AppLovinFailures() {
        val manager = appLovin("app.applovin.nofill")
        assertEquals("No Fill", maxWaterfall("$GOOGLE_LINE||2.0") { loadInterstitial(manager, expectLoaded = false) })
        val short = Req(AdFormat.INTERSTITIAL, "max-inter")
        val coreUnit = fake<MediationInterstitialAdRequest>(MediationInterstitialAdRequest::class.java) { m, a ->
            if (m.name == "isCoreUnit") true else m.invoke(short.proxy, *a)
        }
        assertNull(AppLovinAdapter().loadAd(coreUnit))
        assertEquals("Placement ID 'max-inter' must be 16 chars long", short.error?.message)
    }

    companion object {
        const val MAX_INTER = "max0inter0unit01"
        const val MAX_REWARD = "max0reward0unit1"
        const val MAX_BANNER = "max0banner0unit1"
        const val GOOGLE_LINE = "com.velvovik.adapters.applovin.dev.GoogleMediationAdapter"
    }
}
