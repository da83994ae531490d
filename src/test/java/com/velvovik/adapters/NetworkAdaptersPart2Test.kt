/*
 * Loads an interstitial or rewarded ad through a mediation manager whose app has a single network
 * unit, then shows it and checks the callback order. load adds an AdLoadCallback that appends to
 * the shared events list and returns once the first load event arrives. showAndClose appends the
 * show callbacks to the same list, dismisses the newest Dialog and waits for "closed". Because
 * both helpers write into one list, each assertion covers the whole sequence from load to close,
 * so load has to run before showAndClose.
 */
package com.velvovik.adapters

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.velvovik.api.MediationServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Interstitial and rewarded ads of the part 2 networks through the mediation core. */
@RunWith(RobolectricTestRunner::class)
class NetworkAdaptersPart2Test : MediationServerTest() {
    /**
     * Both helpers append here in call order; JUnit makes a new instance for each test, so every
     * test starts with the list empty.
     */
    private val events = mutableListOf<String>()

    /** A manager whose one unit is the network's; the ad loaded, or the load's failure, is in events. */
    private fun load(id: Int, net: String, format: Int, unit: String, settings: Map<String, Any> = emptyMap()): MediationManager {
        // Format 1 uses the interstitial id setting and any other format the rewarded one; the
        // load call below makes the same choice.
        val key = if (format == 1) "inter_id" else "reward_id"
        // The app id is made from the network and unit, e.g. "app.Bigo.slot-1". The caller's
        // settings are merged with the unit and app ids, and on a clashing key the right-hand map
        // wins.
        val manager = manager("app.$net.$unit", listOf(MediationServer.Unit(id, net,
            settings + mapOf(key to unit, "app_id" to "app-1"), mapOf(format to 1.5))))
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { events += "loaded $type" }
            override fun onAdFailedToLoad(type: AdType, error: String?) { events += "failed $type $error" }
        })
        if (format == 1) manager.loadInterstitial() else manager.loadRewardedAd()
        // Returns after the first load event of either kind, so the caller has to check whether it
        // was a load or a failure.
        await { events.isNotEmpty() }
        return manager
    }

    /** Shows the loaded ad and closes the Dialog the network showed it in. */
    private fun showAndClose(manager: MediationManager, rewarded: Boolean, activity: Activity = this.activity): List<String> {
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { events += "shown ${ad.network}" }
            override fun onShowFailed(message: String) { events += "show failed $message" }
            override fun onClicked() { events += "clicked" }
            override fun onComplete() { events += "complete" }
            override fun onClosed() { events += "closed" }
        }
        if (rewarded) manager.showRewardedAd(activity, callback) else manager.showInterstitial(activity, callback)
        // More than one entry means a show-side callback has come in after the load event.
        await { events.size > 1 }
        // Closing works by dismissing the newest Dialog; if there is none, nothing is dismissed
        // and "closed" has to come some other way.
        ShadowDialog.getLatestDialog()?.dismiss()
        await { "closed" in events }
        return events
    }

    @Test
    fun bigoInterstitial() {
        val manager = load(19, "Bigo", 1, "slot-1")
        assertEquals(listOf("loaded Interstitial", "shown Bigo", "closed"), showAndClose(manager, false))
    }

    @Test
    fun mintegralRewarded() {
        val manager = load(23, "Mintegral", 2, "unit-1", mapOf("AppKey" to "key-1"))
        // Rewarded shows add "complete" between "shown" and "closed".
        assertEquals(listOf("loaded Rewarded", "shown Mintegral", "complete", "closed"), showAndClose(manager, true))
    }

    @Test
    fun audienceNetworkInterstitial() {
        val manager = load(9, "FBAudience", 1, "placement-1")
        // The network shows over the activity resumed since it started.
        val shownIn = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(listOf("loaded Interstitial", "shown FBAudience", "closed"), showAndClose(manager, false, shownIn))
    }

    @Test
    fun unityRewarded() {
        val manager = load(4, "UnityAds", 2, "rewardedVideo")
        assertEquals(listOf("loaded Rewarded", "shown UnityAds", "complete", "closed"), showAndClose(manager, true))
    }

    @Test
    fun networksFailureReachesTheManager() {
        load(19, "Bigo", 1, "nofill-slot")
        // single() requires exactly one event. Two cuts at the last space drop the two trailing
        // words, e.g. "failed Interstitial A B" becomes "failed Interstitial", so the check
        // expects a two-word error message.
        assertEquals("failed Interstitial", events.single().substringBeforeLast(" ").substringBeforeLast(" "))
    }
}
