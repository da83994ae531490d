/*
 * Maps the ad SDK's error strings to AdError values, reads a placement id from request parameters
 * and passes an optional watermark parameter to an SDK handler. The splash ad and the reward video
 * base use these helpers while loading and showing.
 */
package com.velvovik.adapters.mintegral

import android.util.Log

import com.velvovik.mediation.debug
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.mbridge.msdk.out.BaseExtraInterfaceForHandler

import org.json.JSONObject

/**
 * A null message counts as no fill. Text with a '#' after at least one character is split at the
 * first '#'. "-1915#x" gives AdError(10, "PlacementId is invalid"), and any other prefix, such as
 * "123#x", gives code 0 with the whole text. A leading '#' skips this step and falls through to
 * the matching below.
 */
internal fun String?.toAdError(): AdError {
    if (this == null) return AdError.NO_FILL
    val codeEnd = indexOf('#')
    if (codeEnd > 0) {
        val code = substring(0, codeEnd)
        if (code == "-1915") {
            return AdError(10, "PlacementId is invalid")
        }
        return AdError(0, this)
    }

    return when (this) {
        "unit not found app", "EXCEPTION_UNIT_NOT_FOUND", "EXCEPTION_UNIT_NOT_FOUND_IN_APP"
        -> AdError(10, "The unitID not found for the App")
        "EXCEPTION_APP_NOT_FOUND" -> AdError(10, "The appId not registered")

        "EXCEPTION_UNIT_ADTYPE_ERROR" -> AdError(10, "The ad type of the unitID is invalid")
        "EXCEPTION_UNIT_BIDDING_TYPE_ERROR" -> AdError(10, "AdUnit created with wrong Bidding type")
        "EXCEPTION_SIGN_ERROR" -> AdError(10, "AppID and appKey do not match correctly")
        "APP ALREADY INSTALLED" -> AdError(2, "App already installed")

        "EXCEPTION_FILTER_BY_PLACEMENTID_INCONSISTENT" -> AdError(10, "PlacementId is invalid")

        "init error", "EXCEPTION_IV_RECALLNET_INVALIDATE" -> AdError.NOT_INITIALIZED
        "EXCEPTION_RETURN_EMPTY", "has no bid" -> AdError.NO_FILL
        else -> {
            // Unmatched text is tested by substring in this order, so "Network no ad" yields
            // NO_FILL before the startsWith("Network") check is reached.
            when {
                "no ad" in this -> AdError.NO_FILL
                "ads available" in this -> AdError.NO_FILL
                "EXCEPTION_RETURN_EMPTY" in this -> AdError.NO_FILL
                startsWith("Network") -> AdError.NO_CONNECTION
                else -> AdError(0, this)
            }
        }
    }
}

/**
 * Prefers "<field>_native_placement" and falls back to "<field>_placement", so the result is null
 * only when both are missing.
 */
internal fun MediationAdUnitRequest.getPlacementId(): String? {
    return getStrParameter(format.field + "_native_placement")
        ?: getStrParameter(format.field + "_placement")
}

internal fun MediationAdUnitRequest.applyWatermark(handler: BaseExtraInterfaceForHandler) {
    // Any exception from reading the parameter or building the JSON is only logged, so the caller
    // continues either way.
    try {
        val watermark = getParameter("watermark") ?: return
        handler.setExtraInfo(JSONObject().put("watermark", watermark.toString()))
    } catch (e: Throwable) {
        debug("Failed to apply watermark " + Log.getStackTraceString(e), 5)
    }
}
