// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.appopenad): loads an app open ad and shows it in a Dialog.
package com.yandex.mobile.ads.appopenad

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.Creative
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds

interface AppOpenAdLoadListener {
    fun onAdLoaded(appOpenAd: AppOpenAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface AppOpenAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(impressionData: ImpressionData?)
}

class AppOpenAdLoader(private val context: Context) {
    /** Posts the result: not started 1, an empty unit 2, a unit containing "nofill" 4. */
    fun loadAd(request: AdRequest, listener: AppOpenAdLoadListener) {
        // No ad request is made here: fill depends only on the text of the unit id.
        Handler(Looper.getMainLooper()).post {
            val id = request.adUnitId
            when {
                !MobileAds.isInitialized() -> listener.onAdFailedToLoad(AdRequestError(1, "SDK is not initialized"))
                id.isEmpty() -> listener.onAdFailedToLoad(AdRequestError(2, "Invalid ad unit id"))
                "nofill" in id -> listener.onAdFailedToLoad(AdRequestError(4, "No fill"))
                else -> listener.onAdLoaded(AppOpenAd(AdInfo(id, listOf(Creative(null), Creative("yandex-$id")))))
            }
        }
    }
}

class AppOpenAd internal constructor(val info: AdInfo) {
    private var listener: AppOpenAdEventListener? = null
    private var shown = false

    fun setAdEventListener(listener: AppOpenAdEventListener?) {
        this.listener = listener
    }

    fun show(activity: Activity) {
        if (shown) return listener?.onAdFailedToShow(AdError("Ad was already shown")) ?: Unit
        shown = true
        // A plain text Dialog and a fixed impression payload take the place of the SDK's served
        // creative and its real revenue data.
        val dialog = Dialog(activity)
        dialog.setContentView(TextView(activity).apply {
            text = "Yandex app open ad"
            setOnClickListener { listener?.onAdClicked() }
        })
        dialog.setOnDismissListener { listener?.onAdDismissed() }
        dialog.show()
        listener?.onAdShown()
        listener?.onAdImpression(ImpressionData("{\"revenueUSD\":\"0.001\",\"precision\":\"estimated\"}"))
    }
}
