/*
 * Initialises the Moloco SDK for LevelPlay and fetches its bid tokens. The init parameters and the
 * bid-token request both carry the one shared mediationInfo. init rejects a missing or empty
 * "appKey" with 1002 before touching the SDK, and otherwise maps the SDK's status to success or to
 * 1000 with the status description. collectBiddingData answers asynchronously from the SDK's
 * callback.
 */
package com.ironsource.adapters.moloco

import android.content.Context
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.moloco.sdk.BuildConfig
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.init.MolocoInitParams

/**
 * LevelPlay's network adapter for Moloco: initialises the SDK with the instance's "appKey" and
 * gives the bid token that Moloco's bidding ads load with.
 */
class MolocoAdapter : BaseAdapter() {

    /**
     * Kept in the companion, so every adapter instance and both SDK calls use the same
     * MediationInfo object.
     */
    companion object {
        val mediationInfo = MediationInfo("LevelPlay")
    }

    override fun init(data: AdData, context: Context, listener: NetworkInitializationListener?) {
        val appKey = data.getString("appKey")
        if (appKey.isNullOrEmpty()) {
            IronLog.INTERNAL.error("Missing params - appKey")
            listener?.onInitFailed(1002, "Missing params - appKey")
            return
        }
        Moloco.initialize(MolocoInitParams(context, appKey, mediationInfo)) { status ->
            if (status.initialization == Initialization.SUCCESS) {
                listener?.onInitSuccess()
            } else {
                listener?.onInitFailed(1000, status.description)
            }
        }
    }

    fun collectBiddingData(context: Context, biddingDataCallback: BiddingDataCallback) {
        Moloco.getBidToken(mediationInfo, context) { bidToken, errorType ->
            if (errorType != null) {
                biddingDataCallback.onFailure(errorType.description)
            } else {
                biddingDataCallback.onSuccess(mapOf("token" to bidToken))
            }
        }
    }

    override fun getAdapterVersion(): String = "4.12.0.0"

    /**
     * Read from Moloco's own BuildConfig, so it follows the bundled SDK, unlike the adapter
     * version above, which is a literal.
     */
    override fun getNetworkSDKVersion(): String = BuildConfig.SDK_VERSION_NAME
}
