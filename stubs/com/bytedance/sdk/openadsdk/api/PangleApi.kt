// Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk.api): the loaded ad, client bidding and shared load and show behaviour.
package com.bytedance.sdk.openadsdk.api

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.bytedance.sdk.openadsdk.api.init.PAGSdk

interface PAGLoadListener {
    fun onAdLoaded(ad: Any?)
    fun onError(code: Int, message: String?)
}

interface PAGClientBidding {
    fun win(price: Double?)
    fun loss(price: Double?, reason: String?, winner: String?)
}

interface PAGAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
}

/** A slot id "name:price" gives a client-bidding ad with that price in its extra info. */
abstract class PangleAd internal constructor(val slotId: String) : PAGClientBidding {
    var bidResult: String? = null
        private set
    protected var interactionListener: PAGAdInteractionListener? = null

    fun getExtraInfo(key: String): Any? = when (key) {
        "price" -> slotId.substringAfter(':', "").toDoubleOrNull()
        "tag_id" -> slotId.substringBefore(':')
        else -> null
    }

    /**
     * Here win and loss only record the outcome in bidResult, unlike the Pangle SDK, which reports
     * the auction result back to Pangle.
     */
    override fun win(price: Double?) {
        bidResult = "win $price"
    }

    override fun loss(price: Double?, reason: String?, winner: String?) {
        bidResult = "loss $price $reason $winner"
    }

    fun setAdInteractionListener(listener: PAGAdInteractionListener?) {
        interactionListener = listener
    }

    companion object {
        /** Posts the result: not started 10000, an empty slot 40006, a slot containing "nofill" 20001. */
        internal fun load(slotId: String?, listener: PAGLoadListener, create: (String) -> PangleAd) {
            Handler(Looper.getMainLooper()).post {
                when {
                    !PAGSdk.isInitSuccess() -> listener.onError(10000, "SDK not initialized")
                    slotId.isNullOrEmpty() -> listener.onError(40006, "Invalid slot id")
                    "nofill" in slotId -> listener.onError(20001, "No fill")
                    else -> listener.onAdLoaded(create(slotId))
                }
            }
        }
    }
}

/** A full-screen ad shows once in a Dialog; closing it ends the ad. */
abstract class PAGFullScreenAd internal constructor(slotId: String) : PangleAd(slotId) {
    private var shown = false

    fun show(activity: Activity?) {
        val l = interactionListener
        if (shown || activity == null) return
        shown = true
        val dialog = Dialog(activity)
        dialog.setContentView(TextView(activity).apply {
            text = "Pangle ad"
            setOnClickListener { l?.onAdClicked() }
        })
        dialog.setOnDismissListener {
            onClosed()
            l?.onAdDismissed()
        }
        dialog.show()
        l?.onAdShowed()
    }

    internal open fun onClosed() {}
}
