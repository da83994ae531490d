// Stand-in for the Pangle SDK: what a bidding token is asked for.
package com.bytedance.sdk.openadsdk.api.bidding

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize

class PAGBiddingRequest {
    var slotId: String? = null
        private set
    var adxId: String? = null
        private set
    var bannerSize: PAGBannerSize? = null
        private set

    fun setSlotId(id: String?) { slotId = id }

    fun setAdxId(id: String?) { adxId = id }

    fun setBannerSize(size: PAGBannerSize?) { bannerSize = size }
}
