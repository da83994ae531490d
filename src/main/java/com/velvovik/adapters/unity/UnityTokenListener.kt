/*
 * Forwards the Unity Ads token to the signal request as a success, with an empty string replacing
 * null.
 */
package com.velvovik.adapters.unity

import com.velvovik.mediation.core.MediationAdSignalRequest
import com.unity3d.ads.IUnityAdsTokenListener

class UnityTokenListener(
        private val request: MediationAdSignalRequest
) : IUnityAdsTokenListener {

    override fun onUnityAdsTokenReady(s: String?) {
        request.onSuccess(s ?: "")
    }
}
