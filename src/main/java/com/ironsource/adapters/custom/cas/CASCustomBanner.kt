/*
 * Banner ad unit for LevelPlay mediation that hands each load request to the shared
 * AdapterRegistry. It holds whatever PendingLoad lands in translator until destroyAd releases it.
 */
package com.ironsource.adapters.custom.cas

import android.app.Activity
import com.velvovik.adapters.ironsource.core.AdapterRegistry
import com.velvovik.adapters.ironsource.core.IronSourceAdLoader
import com.velvovik.adapters.ironsource.core.PendingLoad
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.model.NetworkSettings

class CASCustomBanner(settings: NetworkSettings) :
    BaseBanner<CASCustomAdapter>(settings), IronSourceAdLoader {

    override var translator: PendingLoad? = null

    override fun loadAd(
        data: AdData,
        activity: Activity,
        size: ISBannerSize,
        listener: BannerAdListener
    ) {
        // Size and activity are not passed on; only the ad data, this loader and the listener go
        // to postLoad.
        AdapterRegistry.instance.postLoad(data, this, listener)
    }

    override fun destroyAd(data: AdData) {
        // Destroy first, then clear, so a repeated destroyAd finds null and does nothing.
        translator?.destroy()
        translator = null
    }

}
