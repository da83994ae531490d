package com.velvovik.adapters.exchange.rendering.bidding

import com.velvovik.adapters.exchange.api.exceptions.AdException

/** Events of an exchange banner view. */
interface ExchangeBidListener {
    /**
     * ExchangeAdView posts load results to the main looper, after loadAd returns.
     */
    fun onLoadSuccess()
    fun onLoadFailed(exception: AdException)
    fun onImpression()
    fun onClick()
    fun onPause()
}
