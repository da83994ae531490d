/*
 * Holds helpers shared by the Bigo wrappers and loaders. One maps Bigo errors to CAS errors; the
 * other provides the ext JSON passed when loading.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import org.json.JSONStringer

fun sg.bigo.ads.api.AdError.toCASError(): AdError {
    // Codes not listed fall through to error code 0, with the code appended to the message.
    return when (code) {
        // For these codes, a message containing "Missing GDPR consent" becomes error code 2 with
        // the bare message. Otherwise the result is code 10 with the Bigo code appended; for
        // example, code 1001 with message "timeout" gives "timeout (c1001)".
        1001, 1002, 1007, 1100, 1013, 1014, 1015, 1016, 1018, 1019 ->
            if (message.contains("Missing GDPR consent")) {
                AdError(2, message)
            } else {
                AdError(10, "$message (c$code)")
            }
        1003, 1011, 1025 -> AdError.NO_CONNECTION
        1004 -> AdError.NO_FILL
        2000 -> AdError.EXPIRED
        1017 -> AdError.REACHED_CAP
        else -> AdError(0, "$message (c$code)")
    }
}

val MediationAdUnitRequest.extJson: String
    get() {
        // A mediation_ext parameter on the request overrides the default payload, using its
        // toString.
        val parameter = getParameter("mediation_ext")
        if (parameter != null) {
            return parameter.toString()
        }
        // The default payload is built once and reused
        if (cachedExtJson.isEmpty()) {
            cachedExtJson = JSONStringer()
                .`object`()
                .key("mediationName").value("cas")
                .key("mediationVersion").value(CAS.getSDKVersion())
                .key("adapterVersion").value("6.1.0.0")
                .endObject()
                .toString()
        }
        return cachedExtJson
    }

/**
 * Process-wide cache filled on the first use of extJson. An empty string means the payload has not
 * been built yet.
 */
private var cachedExtJson = ""
