// Stand-in for the Unity Ads SDK (com.unity3d.ads): loads plain ads on the main thread and shows them in a Dialog.
package com.unity3d.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

class UnityAdsError(val code: Int, val message: String?)

interface LoadListener<T> {
    fun onAdLoaded(ad: T?, error: UnityAdsError?)
}

interface AdExpiredListener<T> {
    fun onAdExpired(ad: T)
}

interface IUnityAdsTokenListener {
    fun onUnityAdsTokenReady(token: String?)
}

enum class ShowFinishState { COMPLETED, SKIPPED }

class ShowConfiguration private constructor() {
    class Builder {
        fun build() = ShowConfiguration()
    }
}

interface BannerShowListener {
    fun onClicked(banner: BannerAd)
    fun onFailedToShow(banner: BannerAd, error: UnityAdsError)
    fun onImpression(banner: BannerAd)
}

interface InterstitialShowListener {
    fun onStarted(ad: InterstitialAd)
    fun onClicked(ad: InterstitialAd)
    fun onCompleted(ad: InterstitialAd, state: ShowFinishState)
    fun onFailed(ad: InterstitialAd, error: UnityAdsError)
}

interface RewardedShowListener {
    fun onStarted(ad: RewardedAd)
    fun onClicked(ad: RewardedAd)
    fun onCompleted(ad: RewardedAd, state: ShowFinishState)
    fun onFailed(ad: RewardedAd, error: UnityAdsError)
    fun onRewarded(ad: RewardedAd)
}

object UnityAds {
    internal var context: Context? = null
        private set

    @JvmStatic
    fun getVersion() = "4.12.0"

    @JvmStatic
    fun isInitialized() = context != null

    /** Calls back with null on success, or with the reason: an empty game id fails. */
    @JvmStatic
    fun initialize(context: Context, gameId: String?, onComplete: (String?) -> Unit) {
        if (gameId.isNullOrEmpty()) return onComplete("Game id is empty")
        this.context = context.applicationContext
        onComplete(null)
    }

    /** The token names this device's session; it is empty before initialization. */
    @JvmStatic
    fun getToken(listener: IUnityAdsTokenListener) {
        // Every initialized caller gets the same fixed token in this stub, while Unity Ads hands
        // out a generated bid token.
        listener.onUnityAdsTokenReady(if (isInitialized()) "unity-token" else null)
    }

    /** Posts the result: not initialized 52101, an empty placement 52001, a placement containing "nofill" 52100. */
    internal fun <T> load(placementId: String?, listener: LoadListener<in T>, create: () -> T) {
        Handler(Looper.getMainLooper()).post {
            when {
                !isInitialized() -> listener.onAdLoaded(null, UnityAdsError(52101, "Not initialized"))
                placementId.isNullOrEmpty() -> listener.onAdLoaded(null, UnityAdsError(52001, "Invalid placement"))
                "nofill" in placementId -> listener.onAdLoaded(null, UnityAdsError(52100, "No fill"))
                else -> listener.onAdLoaded(create(), null)
            }
        }
    }

    /**
     * This stub shows only a Dialog holding one text view, unlike the full-screen ad of Unity Ads;
     * a tap on the view reports a click, and dismissing the dialog ends the show.
     */
    internal fun showDialog(activity: Activity, onClick: () -> Unit, onDismiss: () -> Unit) {
        val dialog = Dialog(activity)
        dialog.setContentView(TextView(activity).apply {
            text = "Unity ad"
            setOnClickListener { onClick() }
        })
        dialog.setOnDismissListener { onDismiss() }
        dialog.show()
    }
}

class BannerAd private constructor(context: Context, private val showListener: BannerShowListener?) {
    val view: View = TextView(context).apply {
        text = "Unity banner"
        setOnClickListener { showListener?.onClicked(this@BannerAd) }
        post { showListener?.onImpression(this@BannerAd) }
    }

    fun setOnAdExpired(listener: AdExpiredListener<BannerAd>?) {}

    companion object {
        @JvmStatic
        fun load(
            context: Context, placementId: String?, bid: String?,
            loadListener: LoadListener<BannerAd>, showListener: BannerShowListener?
        ) = UnityAds.load(placementId, loadListener) { BannerAd(context, showListener) }
    }
}

class InterstitialAd private constructor() {
    private var shown = false

    fun setOnAdExpired(listener: AdExpiredListener<InterstitialAd>?) {}

    fun show(activity: Activity, configuration: ShowConfiguration, listener: InterstitialShowListener) {
        if (shown) return listener.onFailed(this, UnityAdsError(52201, "Already shown"))
        shown = true
        // Dismissing always reports COMPLETED in this stub and never SKIPPED, which Unity Ads can
        // report.
        UnityAds.showDialog(activity, { listener.onClicked(this) }) {
            listener.onCompleted(this, ShowFinishState.COMPLETED)
        }
        listener.onStarted(this)
    }

    companion object {
        @JvmStatic
        fun load(placementId: String?, bid: String?, listener: LoadListener<in InterstitialAd>) =
            UnityAds.load(placementId, listener) { InterstitialAd() }
    }
}

class RewardedAd private constructor() {
    private var shown = false

    fun setOnAdExpired(listener: AdExpiredListener<RewardedAd>?) {}

    /** Closing the Dialog completes the video and rewards. */
    fun show(activity: Activity, configuration: ShowConfiguration, listener: RewardedShowListener) {
        if (shown) return listener.onFailed(this, UnityAdsError(52201, "Already shown"))
        shown = true
        // This stub grants the reward whenever the dialog is dismissed, even at once, while Unity
        // Ads rewards only a video watched to its end.
        UnityAds.showDialog(activity, { listener.onClicked(this) }) {
            listener.onRewarded(this)
            listener.onCompleted(this, ShowFinishState.COMPLETED)
        }
        listener.onStarted(this)
    }

    companion object {
        @JvmStatic
        fun load(placementId: String?, bid: String?, listener: LoadListener<in RewardedAd>) =
            UnityAds.load(placementId, listener) { RewardedAd() }
    }
}
