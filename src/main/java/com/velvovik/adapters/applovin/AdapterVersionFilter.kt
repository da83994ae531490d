package com.velvovik.adapters.applovin

import com.velvovik.mediation.api.MediationAdFactory

// True for adapter entries that must be removed from the SDK list
internal object AdapterVersionFilter : Function1<Any?, Boolean> {
    /**
     * Non-string elements and lookup errors return false, so those entries are kept.
     */
    override fun invoke(elm: Any?): Boolean {
        return try {
            val networkId = getAdapterId(elm as String)
            networkId == 32 ||
                    MediationAdFactory.getAdapterVersion(networkId) == "1.0.0.0"
        } catch (e: Throwable) {
            false
        }
    }
}
