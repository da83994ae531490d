/*
 * Shared helpers that turn mediation requests into ad SDK sizes, requests and targeting, map SDK
 * load errors to mediation errors, and convert impression data into revenue before reporting the
 * impression. Targeting is read from the global CAS targeting options. An optional preferred
 * theme, kept in a file-level variable, is applied to every ad request built afterwards.
 * ensurePortrait fails the request itself in landscape, so callers only need to stop when it
 * returns false.
 */
package com.velvovik.adapters.yango

import android.content.res.Configuration
import android.util.Log
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.android.CAS
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.common.AdInfo
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.AdTargeting
import com.yandex.mobile.ads.common.AdTheme
import com.yandex.mobile.ads.common.ImpressionData
import org.json.JSONObject

internal fun MediationBannerAdRequest.toBannerAdSize(): BannerAdSize {
    // Adaptive and inline sizes both map to an inline banner with the requested width and height;
    // any other size becomes a fixed banner.
    return if (adSize.isAdaptive || adSize.isInline)
        BannerAdSize.inline(context, adSize.width, adSize.height)
    else
        BannerAdSize.fixed(context, adSize.width, adSize.height)
}

internal fun MediationAdUnitRequest.toAdRequest(): AdRequest {
    return AdRequest.Builder(unitId).apply {
        // The bid response and the theme are set only when present, so a null leaves the builder's
        // default in place.
        bidResponse?.let { setBiddingData(it) }
        preferredTheme?.let { setPreferredTheme(it) }
        setTargeting(toAdTargeting())
    }.build()
}

internal fun toAdTargeting(): AdTargeting {
    CAS.targetingOptions.run {
        return AdTargeting.Builder().apply {
        // Age is passed only when positive, and gender only when it matches one of the two
        // constants; any other gender value sends nothing.
        if (age > 0) setAge(age.toString())
        if (gender == TargetingOptions.GENDER_MALE) {
            setGender("male")
        } else if (gender == TargetingOptions.GENDER_FEMALE) {
            setGender("female")
        }

        location?.let { setLocation(it) }

            // Keywords are sent as context tags only when the collection is non-empty.
            keywords?.takeIf { it.isNotEmpty() }?.let { setContextTags(it.toList()) }
        }.build()
    }

}

internal fun AdInfo.getCreativeId(): String? {
    // Returns the first non-null creative id among the ad's creatives, or null when none has one.
    return creatives.firstNotNullOfOrNull { it.creativeId }
}

internal fun MediationAd.reportImpression(data: ImpressionData?) {
    listener?.let { listener ->
        try {
            if (data != null && data.rawData.isNotEmpty()) {
                val json = JSONObject(data.rawData)
                val revenueUSD = json.optDouble("revenueUSD")
                // optDouble returns NaN when revenueUSD is missing or not numeric, and in that
                // case no cost is set. For example, a revenueUSD of 0.0025 gives a cost per mille
                // of 2.5.
                if (!revenueUSD.isNaN()) {
                    setCostPerMille(revenueUSD * 1000.0)
                    // 3 for estimated revenue, 2 otherwise
                    if (json.optString("precision") == "estimated") {
                        setRevenuePrecision(3)
                    } else {
                        setRevenuePrecision(2)
                    }
                }
            }
        } catch (error: Throwable) {
            // A parse error is only logged, and only when error-level logging is enabled. The
            // impression is still reported below.
            if (listener.isDebugLogEnabled(Log.ERROR)) {
                listener.debug(sourceName + ": Impression data error " + Log.getStackTraceString(error), Log.ERROR)
            }
        }
        // The impression is reported after any revenue update, so the listener sees the cost
        // already set.
        listener.onAdImpression(this)
    }
}

internal fun MediationAdRequest.failRequest(error: AdRequestError) {
    // SDK code 3 maps to the named connection error and code 4 to no fill. Code 2 keeps its
    // description under code 10, and any other code falls back to 0.
    onFailure(when (error.code) {
        2 -> AdError(10, error.description)
        3 -> AdError.NO_CONNECTION
        4 -> AdError.NO_FILL
        else -> AdError(0, error.description)
    })
}

/**
 * Null means that built requests get no theme.
 */
private var preferredTheme: AdTheme? = null

/**
 * Set the theme of the resulting ad.
 *
 * @param theme The [AdTheme] value that you want to use for the ad.
 */
fun setPreferredTheme(theme: AdTheme?) {
    preferredTheme = theme
}

/**
 * Returns true for every orientation except landscape. In landscape it fails the request with code
 * 2 and returns false.
 */
internal fun MediationAdRequest.ensurePortrait(): Boolean {
    when (context.resources.configuration.orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> {
            onFailure(AdError(
                2,
                "Yandex Ads support Portrait orientation only"))
            return false
        }
        else -> {
            return true
        }
    }
}
