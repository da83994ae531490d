/*
 * Loads and shows full-screen ads through MaxFullscreenAdImpl for the MAX format given to the
 * constructor. createFullscreenAd is the factory that subclasses can override. loadAd records the
 * request, sets this object as listener and revenue listener, and starts the load. onAdLoaded
 * completes the request, and showScreen later presents the stored ad. getActivity supplies the
 * activity from the listener's context service.
 */
package com.velvovik.adapters.applovin

import android.app.Activity
import android.content.Context
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.core.CoreAdapterManager
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

open class AppLovinFullscreenAd(
    private val format: MaxAdFormat
) : AppLovinBaseAd(), MediationScreenAd, MaxFullscreenAdImpl.a,
    MaxRewardedAdListener {

    /**
     * Assigned in loadAd before the load starts and cleared by destroy. While it is null,
     * showScreen fails with NOT_READY.
     */
    private var fullscreenAd: MaxFullscreenAdImpl? = null

    /**
     * super clears pendingRequest first, so an onAdLoaded that arrives after this finds no request
     * and only logs.
     */
    override fun destroy() {
        super.destroy()
        fullscreenAd?.destroy()
        fullscreenAd = null
    }

    final override fun getActivity(): Activity? {
        return listener?.contextService?.activityOrNull
    }

    final override fun loadAd(request: MediationAdUnitRequest) {
        pendingRequest = request

        val ad = createFullscreenAd(request.context, request.unitId)
        ad.setListener(this)
        ad.setRevenueListener(this)
        ad.setExtraParameter("disable_auto_retries", "true")

        CAS.targetingOptions.contentUrl?.let {
            ad.setExtraParameter("content_url", it)
        }
        CoreAdapterManager.getAdapterTag()?.let {
            ad.setExtraParameter("dark_mode", it)
        }

        request.formatFloor()?.let {
            ad.setExtraParameter("jC7Fp", it)
            ad.setLocalExtraParameter("cas_floor", request.floor)
        }

        request.getTrueExtraKeys()?.forEach {
            ad.setExtraParameter(it, "true")
        }
        request.getFalseExtraKeys()?.forEach {
            ad.setExtraParameter(it, "false")
        }

        fullscreenAd = ad
        ad.loadAd()
    }

    override fun onAdLoaded(ad: MaxAd) {
        super.onAdLoaded(ad)
        val request = pendingRequest ?: return
        pendingRequest = null
        // Writes 0 under the key "susaode" through setInternalAdValue before success is reported.
        ad.toAppLovinAd()?.clearAdValue()
        request.forScreenAd().onSuccess(this)
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        listener?.onUserEarnedReward(this)
    }

    final override fun showScreen(listener: MediationAdListener) {
        val ad = fullscreenAd
        if (ad == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }

        // Only AppLovinRewardedAd instances push the targeting userID into the SDK settings before
        // showing, and only when that userID is not null.
        if (this is AppLovinRewardedAd) {
            CAS.targetingOptions.userID?.let {
                AppLovinSdk.getInstance(listener.contextService.context).settings
                    .setUserIdentifier(it)
            }
        }

        // Both lookups are guarded, so a listener that throws passes null to showAd instead of
        // aborting the show.
        val placement = try {
            listener.getPlacement()
        } catch (e: Throwable) {
            null
        }
        val data = try {
            listener.getServerSideVerificationData()
        } catch (e: Throwable) {
            null
        }
        ad.showAd(placement, data, listener.contextService.activityOrNull)
        // onAdShowed is sent right after showAd is called, because the base onAdDisplayed callback
        // does nothing.
        listener.onAdShowed(this)
    }

    protected open fun createFullscreenAd(context: Context, adUnitId: String): MaxFullscreenAdImpl {
        val adFormatClass = format.label
        val appLovinSdk = AppLovinSdk.getInstance(context)
        // The format label is passed as the class-name argument, together with the SDK's core
        // object from the extension property.
        return MaxFullscreenAdImpl(adUnitId, format, this, adFormatClass, appLovinSdk.core, context)
    }
}
