/*
 * Adapts a MediationNativeAdContent to the public NativeAdContent API and also serves as that ad's
 * listener, turning mediation events into impression updates and app callbacks. Asset getters read
 * straight through to the mediation ad. The constructor installs the wrapper as the ad's listener,
 * and destroy clears it again; finalize checks this to log ads dropped without destroy. App
 * callbacks are posted to the main handler and wrapped so that exceptions from app code are
 * logged, not thrown.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import com.velvovik.internal.CallbackRef
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError

internal class NativeAdContentWrapper(
    @JvmField val mediationAd: MediationNativeAdContent,
    @JvmField val callback: NativeAdContentCallback,
    @JvmField val impression: AdImpression,
    @JvmField val position: Int
) : NativeAdContent(), MediationAdListener {

    override val logTag: String
        get() = AdFormat.NATIVE.label

    /**
     * Holds a weak reference to the CASNativeView this ad was last rendered into. NativeAdBinder
     * sets it after a render and clears it on detach.
     */
    @JvmField
    val tracker = CallbackRef(null)

    override var onImpressionListener: OnAdImpressionListener? = null

    init {
        // Routes every mediation event to this wrapper. It also marks the ad as not yet destroyed
        // for finalize.
        mediationAd.listener = this
    }

    override fun getContextService(): ContextService = AppServices.contextService

    override fun getFormat() = AdFormat.NATIVE

    override fun getStarRating(): Double? = mediationAd.starRating

    override fun getReviewCount(): String? = mediationAd.reviewCount

    override fun getStore(): String? = mediationAd.store

    override fun getHeadline(): String? = mediationAd.headline

    override fun getAdvertiser(): String? = mediationAd.advertiser

    override fun getAdLabel(): String? = mediationAd.adLabel

    override fun getCallToAction(): String? = mediationAd.callToAction

    override fun getBody(): String? = mediationAd.body

    override fun getIcon(): Drawable? = mediationAd.icon

    override fun getIconUri(): Uri? = mediationAd.iconUri

    override fun getPrice(): String? = mediationAd.price

    override fun getHasVideoContent(): Boolean = mediationAd.hasVideoContent

    /**
     * True when the ad reports media content, or when a media image URI or drawable is present.
     */
    override fun getHasImageContent(): Boolean = mediationAd.hasMediaContent
            || mediationAd.mediaImageUri != null
            || mediationAd.mediaImage != null

    override fun getMediaImageUri(): Uri? = mediationAd.mediaImageUri

    override fun getMediaImage(): Drawable? = mediationAd.mediaImage

    override fun getMediaContentAspectRatio() = mediationAd.mediaContentAspectRatio

    override fun getHasAdChoices(): Boolean {
        // A cached value wins. Otherwise the AdChoices view is created once with the application
        // context and the result is cached. With no application available, the method returns true
        // without caching.
        return mediationAd.hasAdChoices ?: (AppServices.contextService.application?.let {
            (mediationAd.createAdChoicesContentView(it) != null).also { hasChoices ->
                mediationAd.hasAdChoices = hasChoices
            }
        } ?: true)
    }

    override fun getPlacement() = impression.placement

    override fun getContentInfo(): AdContentInfo = impression

    override fun isExpired(): Boolean = mediationAd.isExpired

    @Suppress("DEPRECATION")
    override fun getServerSideVerificationData() = null

    override fun onAdShowed(ad: MediationAd) {
        impression.onShown(ad, this)
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        val message = "Show Failed: $error"
        if (isDebugLogEnabled(Log.WARN)) {
            debug(ad.sourceName + ": " + message, Log.WARN)
        }
        CASHandler.main { notifyFailedToShow(this, error) }

        // The ad is released from the registry only when the bit with value 2 is clear in the
        // impression flags.
        if ((impression.flags and 2) != 2) {
            AppServices.adRegistry.release(ad)
        }
    }

    override fun onAdClicked(ad: MediationAd) {
        impression.onClicked(ad, this)
        CASHandler.main { notifyClicked(this) }
    }

    override fun onAdDismissed(ad: MediationAd) {
    }

    override fun onAdImpression(ad: MediationAd) {
        // The app's impression listener is notified only when updateRevenue returns true and a
        // listener is set.
        if (impression.updateRevenue(ad, this) && onImpressionListener != null) {
            CASHandler.main { notifyImpression(this) }
        }
    }

    override fun onAdExpired(ad: MediationAd) {
        // Expiry goes through the failed-show path, including its registry release and app
        // callback.
        onAdFailedToShow(ad, AdError.EXPIRED)
    }

    override fun onUserEarnedReward(ad: MediationAd) {
    }

    override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = AppServices.contextService.activityOrNull
        if (activity != null) {
            return activity
        }
        // With no current activity, the ad is reported as failed to show with AdError(13), and
        // null tells the caller there is no UI context.
        onAdFailedToShow(ad, AdError(13))
        return null
    }

    /**
     * Releases the ad from the registry, detaches it from the tracked view, destroys the mediation
     * ad and clears the listener last.
     */
    override fun destroy() {
        if ((impression.flags and 2) != 2) {
            AppServices.adRegistry.release(mediationAd)
        }

        (tracker.ref?.get() as CASNativeView?)?.let { view ->
            tracker.ref = null
            view.renderer.detachAd(view, mediationAd)
        }

        mediationAd.destroy()
        mediationAd.listener = null
    }

    @Suppress("deprecation")
    protected fun finalize() {
        // destroy clears the listener, so a listener still pointing at this wrapper means it was
        // collected without destroy being called.
        if (mediationAd.listener === this) {
            if (AppServices.isDebugLogEnabled(Log.ERROR)) {
                AppServices.debug(
                    mediationAd.sourceName + ": Native ad was released from memory without being destroyed. Please call destroy() for each loaded ad.",
                    Log.ERROR
                )
            }
        }
    }

    /**
     * Each helper calls app code and logs anything it throws except AssertionError. This keeps a
     * faulty app callback from breaking the main handler task that posted it.
     */
    private companion object {
        fun notifyImpression(wrapper: NativeAdContentWrapper) {
            try {
                wrapper.onImpressionListener?.onAdImpression(wrapper.impression)
            } catch (e: Throwable) {
                if (e is AssertionError) throw e
                wrapper.debug("On Ad Impression " + Log.getStackTraceString(e), Log.ERROR)
            }
        }

        fun notifyClicked(wrapper: NativeAdContentWrapper) {
            try {
                wrapper.callback.onNativeAdClicked(wrapper, wrapper.impression)
            } catch (e: Throwable) {
                if (e is AssertionError) throw e
                wrapper.debug("On Ad Clicked " + Log.getStackTraceString(e), Log.ERROR)
            }
        }

        fun notifyFailedToShow(wrapper: NativeAdContentWrapper, error: AdError) {
            try {
                wrapper.callback.onNativeAdFailedToShow(wrapper, error)
            } catch (e: Throwable) {
                if (e is AssertionError) throw e
                wrapper.debug("On Ad Failed To Show " + Log.getStackTraceString(e), Log.ERROR)
            }
        }
    }
}
