/*
 * Receives InMobi banner events and turns them into mediation results. Load outcomes go to the
 * pending banner request, and display and interaction events go to the current ad's listener. The
 * loader sets both ad and request before loading starts. The request is cleared once answered, so
 * each request gets one result. onAdFetchSuccessful serves the bid stage through the helper, and
 * onAdLoadSucceeded finishes a content load by wrapping the banner in a new ad.
 */
package com.velvovik.adapters.inmobi

import android.util.Log
import android.view.ViewGroup
import com.velvovik.adapters.inmobi.InMobiAdHelper.toAdError
import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

internal class InMobiBannerListener : BannerAdEventListener() {

    /**
     * This ad's listener receives display events. A successful content load replaces it with the
     * wrapped banner ad.
     */
    private var ad: MediationAd? = null
    private var request: MediationBannerAdRequest? = null

    override fun onAdClicked(banner: InMobiBanner, params: MutableMap<Any?, Any?>) {
        val ad = ad
        if (ad != null) {
            ad.listener?.onAdClicked(ad)
        }
    }

    override fun onAdDismissed(banner: InMobiBanner) {
        val ad = ad
        if (ad != null) {
            ad.listener?.onAdDismissed(ad)
        }
    }

    override fun onAdDisplayed(banner: InMobiBanner) {
        val ad = ad
        if (ad != null) {
            ad.listener?.onAdShowed(ad)
        }
    }

    /**
     * With both request and ad cleared, later events for this banner are ignored.
     */
    override fun onAdFetchFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
        request?.onFailure(status.toAdError())
        request = null
        ad = null
    }

    override fun onAdFetchSuccessful(banner: InMobiBanner, info: AdMetaInfo) {
        // State is reset only when the helper reports the bid request completed. Otherwise the
        // request stays pending for a later load result.
        if (with(InMobiAdHelper) { info.completeBidRequest(ad, request) }) {
            request = null
            ad = null
        }
    }

    override fun onAdImpression(banner: InMobiBanner) {
        val ad = ad
        if (ad != null) {
            ad.listener?.onAdImpression(ad)
        }
    }

    /**
     * A load failure is handled exactly like a fetch failure.
     */
    override fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
        onAdFetchFailed(banner, status)
    }

    override fun onAdLoadSucceeded(banner: InMobiBanner, info: AdMetaInfo) {
        // Without a pending request the callback is ignored. Clearing the request first keeps a
        // repeated success from answering twice.
        val request = request ?: return
        this.request = null
        // Detaches the banner from any parent, such as the loader's container, so the new ad can
        // place it elsewhere. AssertionError is rethrown, and other failures are only logged.
        try {
            (banner.parent as? ViewGroup)?.removeView(banner)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            request.debug("Unwrap banner " + Log.getStackTraceString(e), Log.ERROR)
        }
        val bannerAd = InMobiBannerAd(banner)
        with(InMobiAdHelper) { info.applyBidInfo(bannerAd, request) }
        this.ad = bannerAd
        request.onSuccess(bannerAd)
    }

    fun setAd(ad: MediationAd?) {
        this.ad = ad
    }

    fun setRequest(request: MediationBannerAdRequest?) {
        this.request = request
    }
}
