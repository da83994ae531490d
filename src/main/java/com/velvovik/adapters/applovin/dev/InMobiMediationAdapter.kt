/*
 * Supplies InMobi init and ad unit data through the base interceptor. The account id becomes the
 * app id, and each ad unit request is tagged with the mediation name and the AppLovin SDK version.
 */
package com.velvovik.adapters.applovin.dev

import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.core.BaseInterceptorAdapter
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest

class InMobiMediationAdapter(sdk: AppLovinSdk?) :
    BaseInterceptorAdapter(sdk, 10) {

    override fun fillInitRequest(
        request: MediationMutableInitAdRequest,
        params: MaxAdapterParameters
    ): Boolean {
        // A missing account_id becomes an empty app id, and fillInitRequest then returns false.
        // The base init filling is not called here.
        request.appID = params.serverParameters.getString("account_id") ?: ""
        return request.appID.isNotEmpty()
    }

    override fun fillRequest(
        request: MediationMutableAdUnitRequest,
        params: MaxAdapterParameters
    ) {
        super.fillRequest(request, params)
        request.setParameter("cas_mediation", "c_applovin")
        request.setParameter("cas_mediation_sdk_ver", AppLovinSdk.VERSION)
    }
}
