package com.velvovik.adapters.exchange.rendering.bidding

import com.velvovik.adapters.exchange.api.exceptions.AdException
import com.velvovik.adapters.exchange.api.rendering.InterstitialView
import com.velvovik.adapters.exchange.rendering.models.AdDetails

/** Events of a full-screen exchange ad; onReward marks the end of the ad. */
interface AdBidListener {
    fun onLoadSuccess(view: InterstitialView, details: AdDetails)
    fun onLoadFailed(view: InterstitialView, error: AdException)
    fun onAdReady(view: InterstitialView)
    fun onPlayerReady(view: InterstitialView)
    fun onImpression(view: InterstitialView)
    fun onClick(view: InterstitialView)
    /**
     * This is sent when the full-screen dialog is dismissed for any reason, so it also marks the
     * end of an ad that was closed early.
     */
    fun onReward(view: InterstitialView)
}
