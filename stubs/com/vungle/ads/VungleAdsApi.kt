// Stand-in for the Vungle/Liftoff SDK (com.vungle.ads): bidding token and a native ad with plain text assets.
package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.vungle.ads.internal.ui.view.MediaView

class VungleError(val code: Int, val errorMessage: String)

interface BidTokenCallback {
    fun onBidTokenCollected(bidToken: String)
    fun onBidTokenError(errorMessage: String)
}

interface BaseAdListener {
    fun onAdClicked(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdStart(baseAd: BaseAd)
}

object VungleAds {
    internal var context: Context? = null
        private set

    @JvmStatic
    fun getSdkVersion() = "7.4.0"

    @JvmStatic
    fun isInitialized() = context != null

    /** Calls back with null on success, or with the reason: an empty app id fails. */
    @JvmStatic
    fun init(context: Context, appId: String?, onComplete: (VungleError?) -> Unit) {
        // Completes at once without contacting any server, unlike the SDK, which initializes
        // asynchronously.
        if (appId.isNullOrEmpty()) return onComplete(VungleError(2, "App id is empty"))
        this.context = context.applicationContext
        onComplete(null)
    }

    @JvmStatic
    fun getBiddingToken(context: Context, callback: BidTokenCallback) {
        // The token is a fixed string here, not the SDK's encoded bidding data.
        if (isInitialized()) callback.onBidTokenCollected("vungle-token")
        else callback.onBidTokenError("SDK not initialized")
    }
}

abstract class BaseAd(val placementId: String) {
    protected var listener: BaseAdListener? = null
    var creativeId: String? = null
        protected set

    fun setAdListener(listener: BaseAdListener?) {
        this.listener = listener
    }

    /** Posts the result: not initialized 6, an empty placement 201, a placement containing "nofill" 10001. */
    open fun load(bid: String?) {
        Handler(Looper.getMainLooper()).post {
            val error = when {
                !VungleAds.isInitialized() -> VungleError(6, "SDK not initialized")
                placementId.isEmpty() -> VungleError(201, "Invalid placement")
                "nofill" in placementId -> VungleError(10001, "No fill")
                else -> null
            }
            if (error != null) listener?.onAdFailedToLoad(this, error)
            else {
                creativeId = "vungle-$placementId"
                listener?.onAdLoaded(this)
            }
        }
    }
}

class NativeAd(context: Context, placementId: String) : BaseAd(placementId) {
    class VideoOptions {
        var startMuted = true
    }

    var adOptionsPosition = 1
    val videoOptions = VideoOptions()
    val adTitle get() = if (creativeId != null) "Vungle ad" else ""
    val adBodyText get() = if (creativeId != null) "A stand-in native ad" else ""
    val adCallToActionText get() = if (creativeId != null) "Install" else ""
    val adSponsoredText get() = if (creativeId != null) "Vungle" else ""
    val adStarRating: Double? = null
    val appIcon = ""
    val mediaAspectRatio = 16f / 9f

    fun hasCallToAction() = creativeId != null

    fun hasVideoContent() = false

    fun performCTA() {
        listener?.onAdClicked(this)
    }

    /** Clicks on the given views open the ad; registering logs the impression. */
    fun registerViewForInteraction(
        root: FrameLayout, mediaView: MediaView, icon: ImageView?, clickables: Collection<View>?
    ) {
        // The media view and icon get no content here, and the impression fires at once rather
        // than when the ad becomes visible, as it does in the SDK.
        clickables?.forEach { it.setOnClickListener { performCTA() } }
        root.post { listener?.onAdImpression(this) }
    }

    /**
     * Empty here, so the click listeners set by registerViewForInteraction stay on the views.
     */
    fun unregisterView() {}
}
