/*
 * Translates Moloco ad creation and load errors into mediation AdError values, using shared
 * constants where a case matches and numeric codes carrying the Moloco description otherwise.
 */
package com.velvovik.adapters.moloco

import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.MolocoAdError

fun MolocoAdError.AdCreateError?.createErrorToAdError(): AdError {
    // A null creation error still yields a failure, with a generic message.
    if (this == null) {
        return AdError(0, "Moloco failed to create ad")
    }
    return when (this) {
        MolocoAdError.AdCreateError.SDK_INIT_FAILED,
        MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED -> AdError.NOT_INITIALIZED
        MolocoAdError.AdCreateError.UNABLE_TO_CREATE_AD -> AdError(0, description)
    }
}

fun MolocoAdError.toAdError(): AdError {
    val message = description
    // Error types not listed here fall to code 0 and keep the original description.
    return when (errorType) {
        MolocoAdError.ErrorType.SDK_INIT_ERROR,
        MolocoAdError.ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT -> AdError.NOT_INITIALIZED

        MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION -> AdError(10, message)
        MolocoAdError.ErrorType.AD_LOAD_TIMEOUT_ERROR -> AdError.NO_CONNECTION
        MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED -> AdError.NOT_READY
        MolocoAdError.ErrorType.AD_SHOW_ERROR_ALREADY_DISPLAYING -> AdError(12)
        else -> AdError(0, message)
    }
}
