/*
 * Loads banner and native ads through the CAS manager from a local mediation server that lists one
 * network unit. It checks what the app sees: the banner listener's events and refresh, a native ad
 * bound to CASNativeView with its clicks counted, and a render failure reported as a failed show.
 * setUp starts the server, points the SDK at it through a system property and makes the activity's
 * window count as visible. Each test calls initApp before anything loads. await drives the main
 * looper with real sleeps between rounds, so work on other threads can land.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.talmevex.adserver.AdServerStandIn
import com.talmevex.adsdk.base.net.request.EndpointUrl
import com.velvovik.api.MediationServer
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.internal.content.nativead.NativeAdLoader
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.velvovik.sdk.nativead.NativeAdContentCallback
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** A banner view and a native ad, loaded through the mediation from the InMobi stand-in. */
@RunWith(RobolectricTestRunner::class)
class BannerNativeAdTest {
    private lateinit var server: MediationServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server = MediationServer.start()
        System.setProperty("velvovik.mediation.url", server.baseUrl)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The window manager tells the window it is visible; Robolectric's does not.
        ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("velvovik.mediation.url")
    }

    /** Registers the app with one unit (by default InMobi's, the placement id) and initialises the manager. */
    private fun initApp(casId: String, placement: String, unit: MediationServer.Unit = MediationServer.Unit(10, "InMobi",
            mapOf("app_id" to "acc-1", "banner_PlacementID" to placement, "mrec_PlacementID" to placement,
                "native_PlacementID" to placement),
            mapOf(0 to 1.0, 4 to 1.0, 5 to 1.0), placement)) {
        // The default unit uses one placement id for the banner, medium-rectangle and native keys,
        // so a single call serves every test here. The no-fill test relies on placement "0" giving
        // a failed load.
        server.addApp(casId, listOf(unit))
        var config: InitialConfiguration? = null
        // The completion listener is called on a failed initialisation too, so this returns either
        // way. Only the tests' later assertions show whether the app was configured.
        CAS.buildManager().withCasId(casId).withCompletionListener { config = it }.build(activity)
        await { config != null }
    }

    /** Taps on the native ad loaded by [loadNativeAd]. */
    private var clicks = 0

    /** Loads a native ad of the app [casId], counting its taps in [clicks]; null when none loaded. */
    private fun loadNativeAd(casId: String): NativeAdContent? {
        var content: NativeAdContent? = null
        // A failed load is ignored, so content stays null, the wait runs all 100 rounds (about 3
        // seconds) and null is returned. JUnit makes a new instance for each test, so clicks
        // starts at 0 in every test.
        NativeAdLoader(activity, casId, object : NativeAdContentCallback {
            override fun onNativeAdLoaded(nativeAd: NativeAdContent, ad: AdContentInfo) { content = nativeAd }
            override fun onNativeAdFailedToLoad(error: AdError) {}
            override fun onNativeAdClicked(nativeAd: NativeAdContent, ad: AdContentInfo) { clicks++ }
        }).loadWithMode(activity, 0)
        await { content != null }
        return content
    }

    /**
     * Checks the condition before idling, so a condition already true returns after only the final
     * idle. Each round advances the looper by 20 ms of virtual time and then sleeps 30 ms of real
     * time.
     */
    private fun await(done: () -> Boolean) {
        for (i in 0 until 100) {
            if (done()) break
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(30)
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Lists keep every call in order, so tests can check for exactly one load or exactly one
     * failure rather than just any.
     */
    private class Events : AdViewListener {
        val loaded = ArrayList<CASBannerView>()
        val failed = ArrayList<AdError>()
        var presented = 0
        override fun onAdViewLoaded(view: CASBannerView) { loaded.add(view) }
        override fun onAdViewFailed(view: CASBannerView, error: AdError) { failed.add(error) }
        override fun onAdViewClicked(view: CASBannerView) {}
        override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { presented++ }
    }

    @Test
    fun bannerShownInActivityAndRefreshed() {
        initApp("app.banner", "1001")
        val events = Events()
        // As in a layout: the size from app:bannerSize, the id from the manager.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(com.velvovik.sdk.android.R.attr.bannerSize, "MediumRectangle300x250").build()
        // No id is passed and the size comes only from the attribute set, so the assertion on
        // banner.size below checks that the XML attribute was read.
        val banner = CASBannerView(activity, attrs).apply {
            adListener = events
            refreshInterval = 5
        }
        // No load call is made: attaching the view to the activity is what starts the first load.
        activity.setContentView(banner)
        await { events.loaded.isNotEmpty() }

        assertEquals(AdSize.MEDIUM_RECTANGLE, banner.size)
        // The first ad's view is kept so the refresh can be checked by identity, not by content.
        val first = banner.getChildAt(0)
        assertNotNull(first)
        assertTrue(banner.isLoaded)
        assertEquals(1, events.presented)

        // Five seconds on screen load the next ad in its place.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        // Six seconds of looper time pass the 5-second refresh interval set above, and the
        // refreshed ad replaces the child view, which assertNotSame then checks.
        await { events.loaded.size > 1 }
        assertEquals(2, events.loaded.size)
        assertNotSame(first, banner.getChildAt(0))
        assertTrue(events.failed.isEmpty())
        banner.destroy()
    }

    @Test
    fun bannerLoadFailureReachesListener() {
        initApp("app.nofill", "0")
        val events = Events()
        // This banner gets its id from the constructor, unlike the one built from attributes.
        val banner = CASBannerView(activity, "app.nofill").apply { adListener = events }
        activity.setContentView(banner)
        await { events.failed.isNotEmpty() }

        assertEquals(1, events.failed.size)
        assertTrue(events.loaded.isEmpty())
        assertTrue(!banner.isLoaded)
        banner.destroy()
    }

    @Test
    fun nativeAdLoadedBoundAndClicked() {
        initApp("app.native", "2002")
        // A null from loadNativeAd fails the test here with a NullPointerException.
        val ad = loadNativeAd("app.native")!!
        assertEquals("InMobi ad", ad.getHeadline())

        val view = CASNativeView(activity)
        // Setting a template size gives the view asset views of its own, so headlineView and
        // callToActionView are non-null below without any being added.
        view.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
        activity.setContentView(view)
        view.setNativeAd(ad)
        // Runs the main-thread work queued by setNativeAd before the text is read.
        ShadowLooper.idleMainLooper()

        assertEquals("InMobi ad", view.headlineView!!.text.toString())
        assertEquals("Install", view.callToActionView!!.text.toString())
        view.callToActionView!!.performClick()
        // The click reaches onNativeAdClicked asynchronously, so the count is read only after the
        // wait.
        await { clicks > 0 }
        assertEquals(1, clicks)

        ad.destroy()
        // Destroying the ad also leaves the view's renderer with no bound ad.
        assertNull(view.renderer.boundAd)
    }

    @Test
    fun nativeAdFailingToRenderIsNotReportedShown() {
        // A network ad that refuses to render, as one destroyed by its network does.
        val ad = object : MediationNativeAdContent() {
            // Throwing here makes rendering fail without loading anything, so this test needs
            // neither a server app nor initApp.
            override fun onRenderedInView(view: ViewGroup, container: ViewGroup,
                    assets: NativeAdAssetViews, listener: MediationAdListener) =
                throw UnsupportedOperationException()
        }
        // Records the names of the listener calls the ad makes, in order, in seen.
        val events = com.velvovik.adapters.Events(activity)
        ad.listener = events.proxy
        val view = CASNativeView(activity)
        activity.setContentView(view)
        // Calls the renderer directly with the ad. The thrown exception has to come out as exactly
        // one onAdFailedToShow, and no shown event.
        view.renderer.populateAd(view, ad, 0, true)

        assertEquals(listOf("onAdFailedToShow"), events.seen)
    }

    /** A CASNativeView laid out in code gets the taps of a Talmevex native ad, as one from XML does. */
    @Test
    fun talmevexNativeAdTappedInViewBuiltInCode() {
        // A local server for the network's own SDK, reached through EndpointUrl's system property.
        // The finally block clears that property and stops the server even when an assertion
        // fails.
        val adServer = AdServerStandIn()
        System.setProperty(EndpointUrl.SERVER_PROPERTY, adServer.url())
        try {
            // Unit 22 has only the native_id key and a single price, and its placement matches
            // native_id.
            initApp("app.talmevex", "native-1", MediationServer.Unit(22, "Talmevex",
                mapOf("app_id" to "talmevex-app", "native_id" to "native-1"), mapOf(4 to 1.0)))
            val content = loadNativeAd("app.talmevex")
            assertNotNull(content)

            // The asset views are laid out in code and named with the setters.
            val view = CASNativeView(activity)
            // The asset views are plain children. They are tied to their roles only by the
            // headlineView and callToActionView setters, and without those the view would not know
            // where to put the headline or where to take taps from.
            val headline = TextView(activity)
            val cta = Button(activity)
            view.addView(headline)
            view.addView(cta)
            view.headlineView = headline
            view.callToActionView = cta
            activity.setContentView(view)
            view.setNativeAd(content)
            ShadowLooper.idleMainLooper()
            assertEquals("Stand-in ad", headline.text.toString())

            // A real down and up at the same point, 10 ms apart, instead of performClick, so the
            // tap goes through the view's touch handling.
            cta.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            cta.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
            // The click callback and the server's click tracker hit can arrive in either order, so
            // the wait ends only when both have.
            await { clicks > 0 && adServer.trackerHits.any { it.startsWith("/track/click") } }
            assertEquals(1, clicks)
            assertTrue(adServer.trackerHits.toString(), adServer.trackerHits.any { it.startsWith("/track/click") })
            // The click opens the landing page as an activity start, which the shadow records
            // instead of launching.
            assertEquals(adServer.url() + "/landing", shadowOf(activity).nextStartedActivity?.dataString)
            content!!.destroy()
        } finally {
            System.clearProperty(EndpointUrl.SERVER_PROPERTY)
            adServer.stop()
        }
    }
}
