/*
 * Converts the Moloco initialization status into the mediation init result: SUCCESS completes the
 * request, and any other status fails it with code 7 and the status description.
 */
package com.velvovik.adapters.moloco

import com.velvovik.mediation.core.MediationInitAdRequest
import com.cleversolutions.ads.AdError
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.MolocoInitStatus
import com.moloco.sdk.publisher.MolocoInitializationListener

internal class MolocoInitListener(
    private val initRequest: MediationInitAdRequest
) : MolocoInitializationListener {

    override fun onMolocoInitializationStatus(initStatus: MolocoInitStatus) {
        if (initStatus.initialization == Initialization.SUCCESS) {
            initRequest.onSuccess()
        } else {
            initRequest.onFailure(AdError(7, initStatus.description))
        }
    }
}
