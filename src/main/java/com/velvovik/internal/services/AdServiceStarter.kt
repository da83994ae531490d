package com.velvovik.internal.services

import android.content.Context
import com.velvovik.mediation.core.MediationBannerAdRequest

/** Makes sure the SDK's services run before a load: the context is attached. */
internal object AdServiceStarter {
    @JvmStatic
    fun start(context: Context?, formatBit: Int, casId: String) {
        // A null context leaves the services as they are.
        if (context != null) AppServices.attachContext(context)
    }

    @JvmStatic
    fun startBanner(context: Context?, request: MediationBannerAdRequest) {
        if (context != null) AppServices.attachContext(context)
    }
}
