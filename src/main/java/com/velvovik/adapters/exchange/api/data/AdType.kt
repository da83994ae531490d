package com.velvovik.adapters.exchange.api.data

/** What an exchange ad is rendered as. */
enum class AdType { BANNER, INTERSTITIAL, VAST }
