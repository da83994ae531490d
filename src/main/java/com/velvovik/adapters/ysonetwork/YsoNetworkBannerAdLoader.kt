/*
 * Bridges a YSO banner load to a mediation banner request. As the SDK's load listener, this object
 * keeps the request until the first onLoad or onFail answers it, then clears it so any later
 * callback is ignored. A successful load stores the banner view, which createView later hands out
 * with the request's adaptive layout params and impression handling overridden.
 */
package com.velvovik.adapters.ysonetwork

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError
import com.ysocorp.ysonetwork.YsoNetwork

/**
 * Loads a YSO banner for the request's unit; the first load result answers the request.
 */
internal class YsoNetworkBannerAdLoader(request: MediationBannerAdRequest) : MediationAdBase(),
    MediationBannerAd, MediationAdLoader, YsoNetwork.LoadListener {

    val placementId: String = request.unitId
    private var request: MediationBannerAdRequest? = request
    private var view: View? = null

    override fun onLoad(key: String, banner: View?) {
        // The request is cleared before it is answered, so a repeated callback does nothing; a
        // load that reports no view still counts as the answer and fails it.
        val rq = request ?: return
        request = null
        if (banner == null) {
            rq.onFailure(AdError(0, "Loaded no banner view"))
            return
        }
        view = banner
        rq.onSuccess(this)
    }

    override fun onFail(key: String, error: String) {
        request?.onFailure(toYsoAdError(error))
        request = null
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        // Precondition: this runs only after onLoad stored a view and before destroy clears it.
        val banner = view!!
        banner.layoutParams = request.createAdaptiveAdLayout()
        overrideImpressionHandling(banner)
        return banner
    }

    override fun destroy() {
        super.destroy()
        view = null
    }
}
