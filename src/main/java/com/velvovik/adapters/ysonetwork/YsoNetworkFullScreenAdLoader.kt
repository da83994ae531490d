/*
 * Drives one YSO interstitial or rewarded placement. As load listener it answers the mediation
 * request once; as show listener it forwards display, click and close events to the base class's
 * listener. onFail serves both phases: while the request is pending it fails the load, and after
 * that it counts as a failure to show. YsoNetworkRewardedAdLoader reuses all of this unchanged.
 */
package com.velvovik.adapters.ysonetwork

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.ysocorp.ysonetwork.YsoNetwork

/**
 * Loads a YSO full-screen ad for the request's unit and shows it; a close of a rewarded ad earns
 * the reward first.
 */
internal open class YsoNetworkFullScreenAdLoader(request: MediationScreenAdRequest) : MediationAdBase(),
    MediationScreenAd, MediationAdLoader, YsoNetwork.LoadListener, YsoNetwork.ShowListener {

    val placementId: String = request.unitId
    private var request: MediationScreenAdRequest? = request

    override fun onLoad(key: String, banner: android.view.View?) {
        request?.onSuccess(this)
        request = null
    }

    override fun onFail(key: String, error: String) {
        val rq = request
        // A request that is still held means the load phase; once the request is answered, a
        // failure belongs to the show.
        if (rq != null) {
            request = null
            rq.onFailure(toYsoAdError(error))
        } else {
            listener?.onAdFailedToShow(this, toYsoAdError(error))
        }
    }

    override fun showScreen(listener: MediationAdListener) {
        // Without a UI context, the SDK's show is never called.
        YsoNetwork.show(placementId, listener.requireUIContext(this) ?: return, this)
    }

    override fun onDisplay(key: String) {
        // A display counts as both the show and the impression, so the two are reported together.
        listener?.let {
            it.onAdShowed(this)
            it.onAdImpression(this)
        }
    }

    override fun onClick(key: String) {
        listener?.onAdClicked(this)
    }

    override fun onClose(key: String, rewarded: Boolean) {
        val l = listener ?: return
        // The reward is reported before the dismissal, so the listener learns of it first.
        if (rewarded) l.onUserEarnedReward(this)
        l.onAdDismissed(this)
    }
}

internal class YsoNetworkRewardedAdLoader(request: MediationScreenAdRequest) : YsoNetworkFullScreenAdLoader(request)
