package com.velvovik.adapters.ironsource.core

import android.app.Activity
import android.view.Gravity
import android.widget.FrameLayout
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.AdapterAdShowListener
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

/**
 * One LevelPlay load of a custom-network instance at [floor], waiting in a [LoadBridge] for the
 * core ad. It reports the load to LevelPlay's [AdapterAdListener], and later the shown ad's events.
 * A core load shares the ad of an earlier load, so only a non-core load destroys the ad.
 */
class PendingLoad(
    private val format: AdFormat,
    val floor: Double,
    private var listener: AdapterAdListener?
) : MediationAdListener {
    /**
     * Kept only while the ad can be used; onAdExpired and destroy clear it.
     */
    private var ad: MediationAd? = null
    /**
     * True for a core load. Its ad belongs to an earlier load, so destroy leaves that ad alive.
     */
    private var core = false
    private var showListener: AdapterAdShowListener? = null

    /** A load dropped from the bridge's queue or destroyed is skipped. */
    val isSkipped: Boolean
        get() = listener == null

    override val logTag: String
        get() = format.label + " > LevelPlay"

    fun setListener(listener: AdapterAdListener?) {
        this.listener = listener
    }

    fun setCore(core: Boolean) {
        this.core = core
    }

    fun notifyLoaded(ad: MediationAd) {
        // Only an AdapterAdShowListener takes this result. With any other listener the ad is not
        // kept and nothing is reported.
        val listener = listener as? AdapterAdShowListener ?: return
        this.ad = ad
        listener.onAdLoadSuccess()
    }

    fun notifyBannerLoaded(ad: MediationAd, request: MediationBannerAdRequest) {
        val listener = listener as? BannerAdListener ?: return
        this.ad = ad
        // The banner reports its clicks here, and onAdClicked passes them to the BannerAdListener.
        ad.listener = this
        val view = (ad as MediationBannerAd).createView(request, this)
        val layout = request.createAdLayout()
        // LevelPlay gets the view at the request's layout size, centred in its frame.
        listener.onAdLoadSuccess(view, FrameLayout.LayoutParams(layout.width, layout.height, Gravity.CENTER))
    }

    fun notifyFailed(error: AdError) {
        val listener = listener ?: return
        // Cleared first, so the load counts as skipped and a second failure reports nothing.
        this.listener = null
        // Only a no-fill code maps to LevelPlay's no-fill type; every other code counts as
        // internal.
        val type = if (error.code == AdError.NO_FILL_CODE) AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
        else AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
        listener.onAdLoadFailed(type, error.code, error.message)
    }

    /** The loaded ad while it can still be shown. */
    fun peekAny(): MediationAd? = ad?.takeUnless { it.isExpired }

    fun show(listener: AdapterAdShowListener) {
        val ad = peekAny()
        // Also taken when nothing was loaded, when the ad expired, or when the ad is a banner.
        if (ad !is MediationScreenAd) {
            listener.onAdShowFailed(AdError.NOT_READY_CODE, AdError.NOT_READY.message)
            return
        }
        showListener = listener
        ad.listener = this
        ad.showScreen(this)
    }

    fun destroy() {
        val ad = ad
        this.ad = null
        listener = null
        showListener = null
        // A core load's ad is shared with an earlier load, so that load destroys it.
        if (ad != null && !core) ad.destroy()
    }

    override fun getFormat(): AdFormat = format

    override fun getContextService(): ContextService = MediationAdFactory.getContextService()

    override fun getPlacement(): String? = null

    override fun getServerSideVerificationData(): String? = null

    override fun onAdShowed(ad: MediationAd) {
        showListener?.onAdOpened()
    }

    override fun onAdImpression(ad: MediationAd) {
        showListener?.onAdShowSuccess()
    }

    override fun onAdClicked(ad: MediationAd) {
        // A banner has no show listener, so its clicks go to the load listener.
        if (format.isAdView) (listener as? BannerAdListener)?.onAdClicked()
        else showListener?.onAdClicked()
    }

    override fun onAdDismissed(ad: MediationAd) {
        showListener?.onAdClosed()
    }

    override fun onAdExpired(ad: MediationAd) {
        // From here on, peekAny returns null and show fails as not ready.
        this.ad = null
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        (showListener as? RewardedVideoAdListener)?.onAdRewarded()
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        showListener?.onAdShowFailed(error.code, error.message)
    }

    override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = contextService.activityOrNull
        // Without an Activity the show fails through the show listener, and the null return stops
        // the show.
        if (activity == null) onAdFailedToShow(ad, AdError(AdError.NOT_READY_CODE, "No activity to show in"))
        return activity
    }
}
