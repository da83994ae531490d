/*
 * Initialises the InMobi SDK for LevelPlay and supplies its bidding token. init needs a non-empty
 * "accountId"; its outcome reaches the listener either at once (code 1002) or from the SDK's
 * callback (success, or 1000 with the SDK's message). collectBiddingData then reads the token and
 * passes it on under the key "token".
 */
package com.ironsource.adapters.inmobi

import android.content.Context
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog

/**
 * LevelPlay's network adapter for InMobi: initialises the SDK with the instance's "accountId" and
 * gives the bid token that InMobi's bidding ads load with.
 */
class InMobiAdapter : BaseAdapter() {

    override fun init(data: AdData, context: Context, listener: NetworkInitializationListener?) {
        val accountId = data.getString("accountId")
        // isNullOrEmpty treats a missing key and an empty value alike, so the SDK is not started
        // with a blank id; the listener may be null, hence the safe calls.
        if (accountId.isNullOrEmpty()) {
            IronLog.INTERNAL.error("Missing params - accountId")
            listener?.onInitFailed(1002, "Missing params - accountId")
            return
        }
        InMobiSdk.init(context, accountId, null) { error ->
            if (error == null) listener?.onInitSuccess()
            else listener?.onInitFailed(1000, error.message)
        }
    }

    fun collectBiddingData(biddingDataCallback: BiddingDataCallback) {
        val token = InMobiSdk.getToken(null, null)
        // A null or empty token is reported as a failure rather than sent as an empty bid value.
        if (token.isNullOrEmpty()) {
            IronLog.INTERNAL.error("Failed to get token")
            biddingDataCallback.onFailure("Failed to get token")
        } else {
            biddingDataCallback.onSuccess(mapOf("token" to token))
        }
    }

    override fun getAdapterVersion(): String = "10.8.0.0"

    override fun getNetworkSDKVersion(): String = "10.8.0"
}
