// Stand-in for the YSO Network SDK (com.ysocorp.ysonetwork): loads bid responses into plain ads and shows them in a Dialog.
package com.ysocorp.ysonetwork

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

object YsoNetwork {
    interface LoadListener {
        /** [banner] is the ad view for a banner load, null for full-screen loads. */
        fun onLoad(key: String, banner: View?)
        fun onFail(key: String, error: String)
    }

    interface ShowListener {
        fun onDisplay(key: String)
        fun onClick(key: String)
        fun onClose(key: String, rewarded: Boolean)
        fun onFail(key: String, error: String)
    }

    private var context: Context? = null
    private val loaded = HashMap<String, Boolean>()

    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun isInitialized() = context != null

    @JvmStatic
    fun getSdkVersion() = "1.3.9"

    /** The signal that a bidder sends back inside its bid response; null before initialization. */
    @JvmStatic
    fun getSignal(): String? = if (isInitialized()) "yso-signal" else null

    @JvmStatic
    fun bannerLoad(key: String, bidResponse: String?, listener: LoadListener) = load(key, bidResponse, false, true, listener)

    @JvmStatic
    fun interstitialLoad(key: String, bidResponse: String?, listener: LoadListener) =
        load(key, bidResponse, false, false, listener)

    @JvmStatic
    fun rewardedLoad(key: String, bidResponse: String?, listener: LoadListener) = load(key, bidResponse, true, false, listener)

    /** Posts the result: before initialization, with an empty bid or a bid containing "nofill" the load fails. */
    private fun load(key: String, bid: String?, rewarded: Boolean, banner: Boolean, listener: LoadListener) {
        Handler(Looper.getMainLooper()).post {
            val ctx = context
            when {
                ctx == null -> listener.onFail(key, "Not initialized")
                bid.isNullOrEmpty() -> listener.onFail(key, "Invalid bid response")
                "nofill" in bid -> listener.onFail(key, "No fill")
                banner -> listener.onLoad(key, TextView(ctx).apply { text = "YSO banner" })
                else -> {
                    loaded[key] = rewarded
                    listener.onLoad(key, null)
                }
            }
        }
    }

    @JvmStatic
    fun isReady(key: String) = loaded.containsKey(key)

    /** Shows the loaded ad once; closing the Dialog ends it, rewarding a rewarded ad. */
    @JvmStatic
    fun show(key: String, activity: Activity?, listener: ShowListener) {
        val rewarded = loaded.remove(key)
        if (rewarded == null || activity == null) return listener.onFail(key, "Ad not ready")
        val dialog = Dialog(activity)
        dialog.setContentView(TextView(activity).apply {
            text = "YSO ad"
            setOnClickListener { listener.onClick(key) }
        })
        dialog.setOnDismissListener { listener.onClose(key, rewarded) }
        dialog.show()
        listener.onDisplay(key)
    }
}
