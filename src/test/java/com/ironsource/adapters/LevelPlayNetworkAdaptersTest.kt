/*
 * Drives the LevelPlay rewarded adapters for Moloco and InMobi as the mediation host does, loading
 * each class by name from the network's name. rewarded() initialises the network adapter and
 * attaches it to a new rewarded adapter. bidToken() then collects the token that the load uses,
 * and showAndTap() shows the ad and clicks the view placed on top of the activity. Events records
 * the callbacks in order as strings, and each step drains the main looper because results are
 * delivered through it.
 */
package com.ironsource.adapters

import android.app.Activity
import android.view.ViewGroup
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.model.NetworkSettings
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseRewardedVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** LevelPlay's Moloco and InMobi rewarded adapters, created by class name and driven as the host does. */
@RunWith(RobolectricTestRunner::class)
class LevelPlayNetworkAdaptersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Callbacks are logged as strings so that tests can compare whole sequences. Show success is
     * not logged, so it never appears in the expected lists.
     */
    private class Events : RewardedVideoAdListener {
        val log = mutableListOf<String>()
        override fun onAdLoadSuccess() { log += "loaded" }
        override fun onAdLoadSuccess(extraData: Map<String, Any>) { log += "loaded $extraData" }
        override fun onAdLoadFailed(type: AdapterErrorType, code: Int, message: String?) { log += "failed $type $code" }
        override fun onAdOpened() { log += "opened" }
        override fun onAdShowSuccess() {}
        override fun onAdShowFailed(code: Int, message: String?) { log += "show failed $code" }
        override fun onAdClicked() { log += "clicked" }
        override fun onAdClosed() { log += "closed" }
        override fun onAdRewarded() { log += "rewarded" }
    }

    /**
     * Runs everything queued on the main looper, including callbacks the adapters post there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The network adapter and its rewarded adapter, created by name and initialised as LevelPlay does. */
    @Suppress("UNCHECKED_CAST")
    private fun rewarded(network: String, config: Map<String, Any>): LevelPlayBaseRewardedVideo<BaseAdapter> {
        // For "Moloco", the package is com.ironsource.adapters.moloco and the classes are
        // MolocoAdapter and rewarded.MolocoRewardedAdapter.
        val pkg = "com.ironsource.adapters.${network.lowercase()}"
        val adapter = Class.forName("$pkg.${network}Adapter").getConstructor().newInstance() as BaseAdapter
        var initialised = false
        adapter.init(AdData(null, config, emptyMap()), app, object : NetworkInitializationListener {
            override fun onInitSuccess() { initialised = true }
            override fun onInitFailed(code: Int, message: String?) {}
        })
        // Initialisation finishes only once queued main-looper work has run, so the flag is
        // checked after idling.
        idle()
        assertTrue(initialised)
        val ad = Class.forName("$pkg.rewarded.${network}RewardedAdapter")
            .getConstructor(NetworkSettings::class.java).newInstance(NetworkSettings(network))
            as LevelPlayBaseRewardedVideo<BaseAdapter>
        // The rewarded adapter is given the initialised network adapter before any bid, load or
        // show call.
        ad.networkAdapter = adapter
        return ad
    }

    private fun bidToken(ad: LevelPlayBaseRewardedVideo<BaseAdapter>): String {
        var token = ""
        ad.collectBiddingData(null, app, object : BiddingDataCallback {
            // A successful collection hands back a map whose "token" entry is the bid string. An
            // empty token fails the assertion below.
            override fun onSuccess(biddingData: Map<String, Any>) { token = biddingData["token"] as String }
            override fun onFailure(error: String) {}
        })
        idle()
        assertTrue(token.isNotEmpty())
        return token
    }

    /** Shows the loaded ad, then taps the full-screen view the network put over the activity. */
    private fun showAndTap(
        ad: LevelPlayBaseRewardedVideo<BaseAdapter>, data: AdData, events: Events,
        activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    ) {
        ad.showAd(data, activity, events)
        idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The last child of the content view is taken to be the network's full-screen view.
        // Clicking it is expected to drive the click, reward and close callbacks.
        content.getChildAt(content.childCount - 1).performClick()
        idle()
    }

    @Test
    fun molocoRewardedLoadsFromItsBidTokenAndRewards() {
        val ad = rewarded("Moloco", mapOf("appKey" to "app-key"))
        // Moloco takes the bid token as the first AdData argument and reads its unit from
        // "adUnitId".
        val data = AdData(bidToken(ad), mapOf("adUnitId" to "rewarded-unit"), emptyMap())
        val events = Events()
        ad.loadAd(data, app, events)
        idle()
        assertEquals(listOf("loaded"), events.log)
        assertTrue(ad.isAdAvailable(data))
        showAndTap(ad, data, events)
        assertEquals(listOf("loaded", "opened", "clicked", "rewarded", "closed"), events.log)
        // Once shown, the ad is used up, so it is no longer available.
        assertFalse(ad.isAdAvailable(data))
    }

    @Test
    fun inMobiRewardedLoadsFromItsBidAndRewards() {
        // The app's order: its activity on screen, then the network's init, load and show.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = rewarded("InMobi", mapOf("accountId" to "account"))
        val data = AdData(bidToken(ad), mapOf("placementId" to "1234"), emptyMap())
        val events = Events()
        ad.loadAd(data, app, events)
        idle()
        // InMobi's load success carries extra data: a creative id built from placement 1234.
        assertEquals(listOf("loaded {creativeId=crt-1234}"), events.log)
        showAndTap(ad, data, events, activity)
        // drop(1) skips the load entry already checked above.
        assertEquals(listOf("opened", "clicked", "rewarded", "closed"), events.log.drop(1))
    }

    @Test
    fun adaptersFailBeforeLoadingWithoutTheirParameters() {
        val events = Events()
        val moloco = rewarded("Moloco", mapOf("appKey" to "app-key"))
        // The expected log, in order: Moloco with no adUnitId, Moloco with no bid, and a Moloco
        // show with nothing loaded (code 1001). Then InMobi with a non-numeric placement, and
        // InMobi with an empty bid. Each failed load reports the internal error type with code
        // 1002.
        moloco.loadAd(AdData("bid", emptyMap(), emptyMap()), app, events)
        moloco.loadAd(AdData(null, mapOf("adUnitId" to "unit"), emptyMap()), app, events)
        moloco.showAd(AdData(null, emptyMap(), emptyMap()), Activity(), events)
        val inMobi = rewarded("InMobi", mapOf("accountId" to "account"))
        inMobi.loadAd(AdData("bid", mapOf("placementId" to "not a number"), emptyMap()), app, events)
        inMobi.loadAd(AdData("", mapOf("placementId" to "1234"), emptyMap()), app, events)
        idle()
        val missing = "failed ${AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL} 1002"
        assertEquals(listOf(missing, missing, "show failed 1001", missing, missing), events.log)
    }
}
