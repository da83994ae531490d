/*
 * Loads a splash ad as soon as it is constructed and shows it inside a fullscreen dialog.
 * Construction configures the handler and preloads by bid token when one exists. showScreen checks
 * readiness, attaches the show listener and opens the dialog, whose onShow callback hands the
 * container to the handler. Load results complete the pending request once; show failures and
 * dismissal close the dialog and notify the listener.
 */
package com.velvovik.adapters.mintegral

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

internal class MintegralSplashAd(
    request: MediationScreenAdRequest
) : MediationAdBase(),
    MediationAdLoader,
    MediationScreenAd,
    MBSplashLoadListener,
    MBSplashShowListener,
    DialogInterface.OnShowListener {

    private var request: MediationScreenAdRequest? = request
    private var splashHandler: MBSplashHandler? = null
    private var container: ViewGroup? = null
    private var dialog: Dialog? = null
    /**
     * Empty when the request has no bid response; the same value picks the preload path and is
     * passed to isReady and show.
     */
    private var bidResponse = request.bidResponse ?: ""

    init {
        val ctx = request.context
        val handler = MBSplashHandler(
            request.getPlacementId(), request.unitId, false, 5
        )
        splashHandler = handler
        handler.setSplashLoadListener(this)
        handler.setOrientation(ctx.resources.configuration.orientation)
        request.applyWatermark(handler)

        if (bidResponse.isEmpty()) {
            handler.preLoad()
        } else {
            handler.preLoadByToken(bidResponse)
        }
    }

    private fun showDialog(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The user cannot cancel the dialog; it closes on dismissal, on show failure or on
        // destroy.
        dialog.setCancelable(false)
        dialog.setOnShowListener(this)

        val container = RelativeLayout(activity.applicationContext)
        this.container = container
        dialog.setContentView(
            container,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        this.dialog = dialog

        dialog.show()
    }

    override fun destroy() {
        super.destroy()
        container = null
        // The reference is cleared and the show listener removed before onDestroy, then any open
        // dialog is dismissed.
        splashHandler?.let {
            splashHandler = null
            it.setSplashShowListener(null)
            it.onDestroy()
        }
        dialog?.dismiss()
        dialog = null
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {}

    override fun onAdClicked(ids: MBridgeIds?) {
        listener?.onAdClicked(this)
    }

    override fun onAdTick(ids: MBridgeIds?, remaining: Long) {
    }

    override fun onDismiss(ids: MBridgeIds?, code: Int) {
        dialog?.dismiss()
        dialog = null
        listener?.onAdDismissed(this)
    }

    /**
     * A failure that arrives after the request was already completed is reported as a show failure
     * instead.
     */
    override fun onLoadFailed(ids: MBridgeIds?, error: String?, code: Int) {
        val rq = request
        if (rq != null) {
            rq.onFailure(error.toAdError())
            request = null
        } else onShowFailed(ids, error)
    }

    override fun onLoadSuccessed(ids: MBridgeIds?, code: Int) {
        setCreativeId(splashHandler?.creativeIdWithUnitId)
        request?.onSuccess(this)
        request = null
    }

    /**
     * Runs once the dialog is on screen. It shows the ad in the container, dismisses the dialog if
     * the handler or container is gone, and reports any exception as a show failure.
     */
    override fun onShow(event: DialogInterface?) {
        val handler = splashHandler
        val container = container
        try {
            if (handler != null && container != null) {
                handler.show(container, bidResponse)
            } else event?.dismiss()
        } catch (t: Throwable) {
            onShowFailed(null, t.localizedMessage)
        }
    }

    override fun onShowFailed(ids: MBridgeIds?, error: String?) {
        dialog?.dismiss()
        dialog = null
        listener?.onAdFailedToShow(this, error.toAdError())
    }

    override fun onShowSuccessed(ids: MBridgeIds?) {
        listener?.onAdImpression(this)
    }

    override fun onZoomOutPlayFinish(ids: MBridgeIds?) {
    }

    override fun onZoomOutPlayStart(ids: MBridgeIds?) {
    }

    /**
     * Requires a ready handler and otherwise reports NOT_READY; if no UI activity is available, it
     * returns without any callback.
     */
    override fun showScreen(listener: MediationAdListener) {
        val handler = splashHandler
        if (handler != null && handler.isReady(bidResponse)) {
            val activity = listener.requireUIContext(this)
                ?: return
            // The show listener is attached only here, just before the dialog opens.
            handler.setSplashShowListener(this)
            showDialog(activity)
        } else {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }
}
