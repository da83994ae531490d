/*
 * Converts values between the MAX SDK and the mediation layer. It formats request floors and reads
 * extra-key lists from unit parameters. It finds which network served a loaded MAX ad and turns
 * that into a numeric network id. It also maps error codes in both directions, so a failure keeps
 * its code and message across the boundary.
 */
package com.velvovik.adapters.applovin

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.mediation.adapter.MaxAdapterError
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import java.util.Locale

/**
 * Floors at or below 0.009 count as absent and give null. Larger floors are rounded to two
 * decimals with Locale.US so the separator is always a dot, e.g. 1.234 gives "1.23".
 */
fun MediationAdUnitRequest.formatFloor(): String? {
    return if (floor > 0.009) {
        String.format(Locale.US, "%.2f", floor)
    } else {
        null
    }
}

fun MediationAdUnitRequest.getTrueExtraKeys(): List<String>? {
    // The parameter key is the format's field plus a suffix. A value "a;b" gives [a, b], an empty
    // value gives one empty entry, and a missing parameter gives null.
    return getStrParameter(format.field + "_extra_keys_true")?.split(";")
}

fun MediationAdUnitRequest.getFalseExtraKeys(): List<String>? {
    return getStrParameter(format.field + "_extra_keys_false")?.split(";")
}

fun prepareWaterfall(info: MaxAdWaterfallInfo, request: MediationAdUnitRequest) {
}

fun getAdNetworkId(ad: MaxAd): Int {
    // Uses the adapter class of the converted AppLovin ad first, then the first waterfall response
    // in AD_LOADED state, and returns early only when both are null.
    val adapterClass = ad.toAppLovinAd()?.adapterClassName
        ?: ad.waterfall?.networkResponses?.firstOrNull {
            it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED
        }?.mediatedNetwork?.adapterClassName
        ?: if (MediationAdFactory.isDevLogsEnabled) {
            Log.w("CAS" + ".AI_C", "(D) Not found adapter for loaded ad: " + ad.networkName)
            // Falls back to the AppLovin network id
            return 5
        } else return 5
    val id = getAdapterId(adapterClass)
    // 32 is the id of a custom network
    if (id == 32) Log.w("CAS" + ".AI_C", "Loaded custom network: $adapterClass")
    return id
}

/**
 * The simple name must end in the suffix, e.g. "a.b.GoogleMediationAdapter" becomes "Google" and
 * gives 0. A simple name shorter than 16 characters makes substring throw.
 */
fun getAdapterId(adapterClass: String): Int {
    // Simple class name without the 16-character adapter suffix
    val className = adapterClass.substring(
        adapterClass.lastIndexOf('.') + 1, adapterClass.length - 16
    )
    // Some ids have two aliases, such as Pangle and ByteDance; any name not listed here is
    // resolved by AdNetwork.getAdapterId.
    return when (className) {
        "AppLovin" -> 5
        "Google" -> 0
        "GoogleAdManager" -> 30
        "Facebook" -> 9
        "Mintegral" -> 23
        "InMobi" -> 10
        "Smaato" -> 18
        "Pangle", "ByteDance" -> 24
        "ALYsoNetwork", "YsoNetwork" -> 25
        "IronSource" -> 14
        "Verve" -> 29
        "PubMatic" -> 33
        "BigoAds", "MDBigoAds" -> 19
        "Ogury", "OguryPresage" -> 20
        "StartApp" -> 7
        "Chartboost" -> 3
        "UnityAds" -> 4
        "Vungle" -> 1
        "Yandex" -> 15
        "MyTarget" -> 12
        "Inneractive" -> 11
        "Moloco" -> 76
        "HyprMX" -> 16
        else -> AdNetwork.getAdapterId(className)
    }
}

fun AdError.toMAXError(): MaxAdapterError {
    // Codes with a direct MAX counterpart reuse the shared constants. Code 10 and all unlisted
    // codes build a new error that keeps the original code and message.
    return when (code) {
        1 -> MaxAdapterError.AD_EXPIRED
        3 -> MaxAdapterError.NO_FILL
        8 -> MaxAdapterError.TIMEOUT
        9 -> MaxAdapterError.NO_CONNECTION
        10 -> {
            MaxAdapterError(MaxAdapterError.INVALID_CONFIGURATION, code, message)
        }
        else -> MaxAdapterError(MaxAdapterError.INTERNAL_ERROR, code, message)
    }
}

fun toAdError(e: MaxError): AdError {
    return when (e.code) {
        -1 -> {
            // A disabled-format message gets code 10, which toMAXError later turns into
            // INVALID_CONFIGURATION. The text prefers the mediated network's message and falls
            // back to the MAX message when that is empty.
            val code = if (e.message.startsWith("Disabled ad format")) 10 else 0
            val message = e.mediatedNetworkErrorMessage
            AdError(code, message.ifEmpty { e.message })
        }
        -1009 -> AdError.NO_CONNECTION
        -1000 -> AdError.NO_CONNECTION
        204 -> AdError.NO_FILL
        -5213, -5205 -> AdError.NOT_READY
        -24 -> AdError.NOT_READY
        -23 -> AdError(12)
        -5001 -> {
            // This code counts as no fill only when the message starts with "MAX"; otherwise it
            // becomes a code 0 error that keeps the message.
            if (e.message.startsWith("MAX")) {
                AdError.NO_FILL
            } else {
                AdError(0, e.message)
            }
        }
        -5214 -> AdError.REACHED_CAP
        -5602 -> AdError(1, e.message)
        -1001 -> AdError.TIMEOUT
        -5603 -> {
            AdError(10, "Ad Unit ID is invalid or disabled")
        }
        else -> {
            val message = e.mediatedNetworkErrorMessage
            AdError(0, message.ifEmpty { e.message })
        }
    }
}
