/*
 * Adapts Google ad requests passed through AppLovin. At init it can report completion early. For
 * each ad unit request it picks a request agent and, for bid requests, a query info type based on
 * the bidder. Init results are changed before they reach the base class: a failure becomes
 * unknown, and every error string is dropped.
 */
package com.velvovik.adapters.applovin.dev

import com.applovin.impl.sdk.utils.BundleUtils
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.adapters.applovin.core.BaseInterceptorAdapter
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationMutableInitAdRequest

class GoogleMediationAdapter(sdk: AppLovinSdk?) :
    BaseInterceptorAdapter(sdk, 0) {

    override fun fillInitRequest(request: MediationMutableInitAdRequest, params: MaxAdapterParameters): Boolean {
        // When the server parameters set init_without_callback, completion is reported as
        // DOES_NOT_APPLY before the base init filling runs. The base result is still returned.
        if (params.serverParameters.getBoolean("init_without_callback", false)) {
            onInitCompletion(MaxAdapter.InitializationStatus.DOES_NOT_APPLY, null)
        }
        return super.fillInitRequest(request, params)
    }

    override fun fillRequest(request: MediationMutableAdUnitRequest, params: MaxAdapterParameters) {
        super.fillRequest(request, params)
        val googleParams = params.serverParameters
        var isDV360 = false
        // Only bid requests read bidder. Without a bid response isDV360 stays false, so the agent
        // is applovin and no query_info_type is set. Example: with a bid and bidder "DV360", the
        // values are requester_type_3 and applovin_dv360.
        if (request.bidResponse != null) {
            isDV360 = "dv360".equals(BundleUtils.getString("bidder", "", googleParams), ignoreCase = true)
            request.setParameter("query_info_type", if (isDV360) "requester_type_3" else "requester_type_2")
        }
        request.setParameter("gad_request_agent", if (isDV360) "applovin_dv360" else "applovin")
        val placeholder = BundleUtils.getString("event_id", googleParams)
        if (AppLovinSdkUtils.isValidString(placeholder)) {
            request.setParameter("placement_req_id", placeholder)
        }
    }

    override fun onInitCompletion(status: MaxAdapter.InitializationStatus, error: String?) {
        // A failed init is passed on as INITIALIZED_UNKNOWN with a null error. Other statuses keep
        // their value but also lose their error string.
        if (status == MaxAdapter.InitializationStatus.INITIALIZED_FAILURE) {
            super.onInitCompletion(MaxAdapter.InitializationStatus.INITIALIZED_UNKNOWN, null)
        } else {
            super.onInitCompletion(status, null)
        }
    }

}
