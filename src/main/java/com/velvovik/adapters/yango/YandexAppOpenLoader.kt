/*
 * Loads app-open ads for one pending request at a time and reuses a single SDK loader, which is
 * created on first use. A load starts only in portrait; in landscape, ensurePortrait has already
 * failed the request. The pending request is cleared as soon as a result arrives, so a callback
 * with no pending request does nothing. A newer load replaces the pending request.
 */
package com.velvovik.adapters.yango

import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.yandex.mobile.ads.appopenad.AppOpenAd
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.common.AdRequestError

internal class YandexAppOpenLoader : MediationAdLoaderUI, AppOpenAdLoadListener {

    private var loader: AppOpenAdLoader? = null

    private var screenAdRequest: MediationScreenAdRequest? = null

    fun hasPendingRequest(): Boolean {
        return screenAdRequest != null
    }

    override fun loadAdUI(request: MediationAdUnitRequest) {
        if (request.ensurePortrait()) {
            screenAdRequest = request.forScreenAd()
            val loader = loader ?: AppOpenAdLoader(request.context).also { loader = it }
            loader.loadAd(request.toAdRequest(), this)
        }
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        screenAdRequest?.failRequest(error)
        screenAdRequest = null
    }

    override fun onAdLoaded(appOpenAd: AppOpenAd) {
        screenAdRequest?.let { adRequest ->
            screenAdRequest = null
            adRequest.onSuccess(YandexAppOpenAd(appOpenAd))
        }
    }
}
