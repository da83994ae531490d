/*
 * Wraps a Mintegral banner view. The constructor builds the view hidden and starts a bid or plain
 * load at once. The first load callback resolves the request and clears it, so only one outcome is
 * reported. Impression, click and full-screen callbacks then go to the listener. createView makes
 * the view visible, and destroy releases it on the main handler.
 */
package com.velvovik.adapters.mintegral

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

internal class MintegralBannerAd(request: MediationBannerAdRequest) : MediationAdBase(),
    MediationBannerAd, MediationAdLoader, BannerAdListener {

    /**
     * Set to null after the first load result, so any later load callback does nothing.
     */
    private var request: MediationBannerAdRequest? = request
    private var bannerView: MBBannerView? = null

    init {
        val bannerSize = BannerSize(5, request.adSize.width, request.adSize.height)
        bannerView = MBBannerView(request.context).apply {
            // Stays hidden until createView is called.
            setVisibility(View.GONE)
            init(bannerSize, request.getPlacementId(), request.unitId)
            setRefreshTime(0)
            setAllowShowCloseBtn(false)
            setBannerAdListener(this@MintegralBannerAd)
            layoutParams = request.createAdaptiveAdLayout()
            request.applyWatermark(this)
        }

        // When a bid response is present, the banner loads from that bid; otherwise it does a
        // normal load.
        request.bidResponse?.let {
            bannerView!!.loadFromBid(it)
        } ?: bannerView!!.load()
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        // Returns the same view on every call; after destroy, bannerView is null and this throws.
        return bannerView!!.apply {
            if (visibility != View.VISIBLE) {
                visibility = View.VISIBLE
            }
        }
    }

    override fun onLoadSuccessed(ids: MBridgeIds) {
        // The creative ID is recorded before success is reported, so it is available when the
        // request is resolved.
        setCreativeId(bannerView?.creativeIdWithUnitId)
        request?.onSuccess(this)
        request = null
    }

    override fun onLoadFailed(ids: MBridgeIds, s: String) {
        request?.onFailure(s.toAdError())
        request = null
    }

    override fun onLogImpression(ids: MBridgeIds) {
        listener?.onAdImpression(this)
    }

    override fun onClick(ids: MBridgeIds) {
        listener?.onAdClicked(this)
    }

    override fun onLeaveApp(ids: MBridgeIds) {

    }

    override fun showFullScreen(ids: MBridgeIds) {
        listener?.onAdShowed(this)
    }

    override fun closeFullScreen(ids: MBridgeIds) {
        listener?.onAdDismissed(this)
    }

    override fun onCloseBanner(ids: MBridgeIds) {

    }

    override fun destroy() {
        super.destroy()
        bannerView?.let {
            // The field is cleared at once, so a second destroy does nothing; the release itself
            // runs later through CASHandler.main.
            bannerView = null
            CASHandler.main { it.release() }
        }
    }
}
