/*
 * Tags the Inneractive init request with the mediation name and AppLovin SDK version. It then lets
 * the base class finish the init request and decide the result.
 */
package com.velvovik.adapters.applovin.dev

import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.core.BaseInterceptorAdapter
import com.velvovik.mediation.core.MediationMutableInitAdRequest

class InneractiveMediationAdapter(sdk: AppLovinSdk?) :
    BaseInterceptorAdapter(sdk, 11) {

    override fun fillInitRequest(
        request: MediationMutableInitAdRequest,
        params: MaxAdapterParameters
    ): Boolean {

        // Both parameters are set before delegating, so they are on the request whatever the base
        // returns.
        request.setParameter("cas_mediation", "Max")
        request.setParameter("cas_mediation_sdk_ver", AppLovinSdk.VERSION)
        return super.fillInitRequest(request, params)
    }
}
