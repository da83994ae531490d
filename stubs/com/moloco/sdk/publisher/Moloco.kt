// Stand-in for the Moloco SDK: initialises with an app key (an empty one fails), hands out bid tokens and creates
// ads for an ad unit (an empty unit id fails to create). An ad loads from a bid payload (an empty one is no fill)
// and shows as a plain full-screen view over the current activity, which a tap clicks and closes.
package com.moloco.sdk.publisher

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.moloco.sdk.publisher.init.MolocoInitParams
import java.util.UUID

object Moloco {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var isInitialized = false
        private set
    private var appContext: Context? = null
    private var currentActivity: Activity? = null

    @JvmStatic
    fun initialize(initParams: MolocoInitParams, listener: MolocoInitializationListener?) {
        val app = initParams.appContext.applicationContext
        main.post {
            if (initParams.appKey.isEmpty()) {
                listener?.onMolocoInitializationStatus(MolocoInitStatus(Initialization.FAILURE, "Invalid app key"))
                return@post
            }
            if (appContext == null) (app as? Application)?.registerActivityLifecycleCallbacks(ActivityTracker)
            appContext = app
            isInitialized = true
            listener?.onMolocoInitializationStatus(MolocoInitStatus(Initialization.SUCCESS, "Initialized"))
        }
    }

    @JvmStatic
    fun getBidToken(mediationInfo: MediationInfo, context: Context, listener: MolocoBidTokenListener) {
        main.post {
            if (!isInitialized) {
                listener.onBidTokenResult("", MolocoAdError.ErrorType.SDK_INIT_ERROR)
            } else {
                val token = "${mediationInfo.name}:${UUID.randomUUID()}"
                listener.onBidTokenResult(Base64.encodeToString(token.toByteArray(), Base64.NO_WRAP), null)
            }
        }
    }

    @JvmStatic
    fun createMolocoBanner(
        mediationInfo: MediationInfo,
        adUnitId: String,
        bannerSize: BannerAdSize,
        customData: String? = null,
        callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit
    ) = create(adUnitId, callback) { Banner(appContext!!, it) }

    @JvmStatic
    fun createInterstitial(
        mediationInfo: MediationInfo,
        adUnitId: String,
        customData: String? = null,
        callback: (InterstitialAd?, MolocoAdError.AdCreateError?) -> Unit
    ) = create(adUnitId, callback) { FullscreenAdImpl(it, false) }

    @JvmStatic
    fun createRewardedInterstitial(
        mediationInfo: MediationInfo,
        adUnitId: String,
        customData: String? = null,
        callback: (RewardedInterstitialAd?, MolocoAdError.AdCreateError?) -> Unit
    ) = create(adUnitId, callback) { FullscreenAdImpl(it, true) }

    @JvmStatic
    fun createNativeAd(
        mediationInfo: MediationInfo,
        adUnitId: String,
        customData: String? = null,
        callback: (NativeAd?, MolocoAdError.AdCreateError?) -> Unit
    ) = create(adUnitId, callback) { NativeAd(it) }

    private fun <T> create(
        adUnitId: String,
        callback: (T?, MolocoAdError.AdCreateError?) -> Unit,
        factory: (String) -> T
    ) {
        main.post {
            when {
                !isInitialized -> callback(null, MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED)
                adUnitId.isEmpty() -> callback(null, MolocoAdError.AdCreateError.UNABLE_TO_CREATE_AD)
                else -> callback(factory(adUnitId), null)
            }
        }
    }

    /** Loads for an ad unit from a bid payload on the main thread; an empty payload is no fill. */
    internal fun load(adUnitId: String, bidResponse: String, listener: AdLoad.Listener?, onLoaded: (MolocoAd) -> Unit) {
        // Reads nothing from the payload beyond its hash, unlike the SDK, which parses the bid
        // response to get the creative it renders.
        main.post {
            if (bidResponse.isEmpty()) {
                listener?.onAdLoadFailed(
                    MolocoAdError("Moloco", "No fill", MolocoAdError.ErrorType.AD_LOAD_FAILED)
                )
            } else {
                val ad = MolocoAd(adUnitId, "crt-" + Integer.toHexString(bidResponse.hashCode()))
                onLoaded(ad)
                listener?.onAdLoadSuccess(ad)
            }
        }
    }

    /** Adds a plain full-screen view over the current activity; false when there is none. */
    internal fun showOverActivity(onTap: () -> Unit): Boolean {
        // Full-screen ads here are a view laid over the last resumed activity, unlike the SDK,
        // which opens its own activity to show them.
        val activity = currentActivity ?: return false
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val view = TextView(activity)
        view.text = "Ad"
        view.setOnClickListener {
            content.removeView(view)
            onTap()
        }
        content.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return true
    }

    private object ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            currentActivity = activity
        }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (currentActivity === activity) currentActivity = null
        }
    }
}

internal class FullscreenAdImpl(private val adUnitId: String, private val rewarded: Boolean) :
    InterstitialAd, RewardedInterstitialAd {
    private var loaded: MolocoAd? = null
    private var showing = false

    override fun load(bidResponse: String, listener: AdLoad.Listener?) =
        Moloco.load(adUnitId, bidResponse, listener) { loaded = it }

    override fun isLoaded(): Boolean = loaded != null && !showing

    override fun show(listener: AdShowListener) {
        val ad = loaded
        if (ad == null || showing) {
            val type = if (ad == null) MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED
            else MolocoAdError.ErrorType.AD_SHOW_ERROR_ALREADY_DISPLAYING
            listener.onAdShowFailed(MolocoAdError("Moloco", type.description, type))
            return
        }
        showing = true
        // A tap gives the reward here at once, unlike the SDK, which rewards after the video plays
        // through.
        val shown = Moloco.showOverActivity {
            listener.onAdClicked(ad)
            if (rewarded && listener is RewardedInterstitialAdShowListener) {
                listener.onRewardedVideoCompleted(ad)
                listener.onUserRewarded(ad)
            }
            loaded = null
            showing = false
            listener.onAdHidden(ad)
        }
        if (!shown) {
            showing = false
            val type = MolocoAdError.ErrorType.AD_SHOW_ERROR
            listener.onAdShowFailed(MolocoAdError("Moloco", type.description, type))
            return
        }
        listener.onAdShowSuccess(ad)
        if (rewarded && listener is RewardedInterstitialAdShowListener) listener.onRewardedVideoStarted(ad)
    }

    override fun destroy() {
        loaded = null
    }
}

/** A banner: a plain view that reports its show once it is attached to a window. */
class Banner internal constructor(context: Context, private val adUnitId: String) : FrameLayout(context), AdLoad {
    private var loaded: MolocoAd? = null
    private var showListener: BannerAdShowListener? = null

    init {
        addView(TextView(context).apply { text = "Ad" })
        setOnClickListener { loaded?.let { showListener?.onAdClicked(it) } }
    }

    override fun load(bidResponse: String, listener: AdLoad.Listener?) =
        Moloco.load(adUnitId, bidResponse, listener) { loaded = it }

    fun setAdShowListener(listener: BannerAdShowListener?) {
        showListener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loaded?.let { showListener?.onAdShowSuccess(it) }
    }

    fun destroy() {
        loaded = null
        showListener = null
        removeAllViews()
    }
}

/** A native ad: its assets once loaded; the host reports impressions and clicks on its view. */
class NativeAd internal constructor(private val adUnitId: String) : AdLoad {
    /**
     * Icon, main image and media view are always null here, unlike the SDK, which can fill them
     * from the ad.
     */
    var assets: Assets? = null
        private set
    private var listener: InteractionListener? = null

    override fun load(bidResponse: String, listener: AdLoad.Listener?) =
        Moloco.load(adUnitId, bidResponse, listener) {
            assets = Assets("Ad $adUnitId", "An ad for $adUnitId", "Moloco", "Open", 4.5f, null, null, null)
        }

    fun setInteractionListener(listener: InteractionListener?) {
        this.listener = listener
    }

    /**
     * Only calls the listener, unlike the SDK, which also fires the ad's impression tracking.
     */
    fun handleImpression() {
        listener?.onImpressionHandled()
    }

    /**
     * Only calls the listener, unlike the SDK, which also opens the ad's click-through.
     */
    fun handleGeneralAdClick() {
        listener?.onGeneralClickHandled()
    }

    fun destroy() {
        assets = null
        listener = null
    }

    class Assets(
        val title: String?,
        val description: String?,
        val sponsorText: String?,
        val callToActionText: String?,
        val rating: Float?,
        val iconUri: Uri?,
        val mainImageUri: Uri?,
        val mediaView: View?
    )

    interface InteractionListener {
        fun onImpressionHandled()
        fun onGeneralClickHandled()
    }
}
