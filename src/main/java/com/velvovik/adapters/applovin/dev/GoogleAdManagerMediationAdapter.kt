/*
 * Adapts ad manager requests for the AppLovin bridge. Init filling is skipped: fillInitRequest
 * returns false without calling the base. Each ad unit request is tagged with the mediation tag
 * and, if one is present, the event id. Init completion is always reported as not applicable.
 */
package com.velvovik.adapters.applovin.dev

import com.applovin.impl.sdk.utils.BundleUtils
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.adapters.applovin.core.BaseInterceptorAdapter
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest

class GoogleAdManagerMediationAdapter(sdk: AppLovinSdk?) :
    BaseInterceptorAdapter(sdk, 30) {

    override fun fillInitRequest(request: MediationMutableInitAdRequest, params: MaxAdapterParameters): Boolean {
        return false
    }

    override fun fillRequest(request: MediationMutableAdUnitRequest, params: MaxAdapterParameters) {
        super.fillRequest(request, params)
        val googleParams = params.serverParameters
        request.setParameter("gad_request_agent", MediationAdapterBase.mediationTag())
        // event_id is copied as placement_req_id only when AppLovinSdkUtils.isValidString accepts
        // it, so a missing or empty value leaves the parameter unset.
        val placeholder = BundleUtils.getString("event_id", googleParams)
        if (AppLovinSdkUtils.isValidString(placeholder)) {
            request.setParameter("placement_req_id", placeholder)
        }
    }

    override fun onInitCompletion(status: MaxAdapter.InitializationStatus, error: String?) {
        // The incoming status is replaced by DOES_NOT_APPLY, and only the error string passes
        // through to the base.
        super.onInitCompletion(MaxAdapter.InitializationStatus.DOES_NOT_APPLY, error)
    }
}
