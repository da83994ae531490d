/*
 * Network-level adapter that LevelPlay uses for initialization and version reporting; the banner,
 * interstitial and rewarded classes take it as their type parameter.
 */
package com.ironsource.adapters.custom.cas

import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.unity3d.mediation.LevelPlay

class CASCustomAdapter : BaseAdapter() {

    override fun init(data: AdData, context: Context, listener: NetworkInitializationListener?) {
        // Reports success at once without starting the CAS SDK.
        listener?.onInitSuccess()
    }

    override fun getAdapterVersion(): String = "9.6.0.1"

    override fun getNetworkSDKVersion(): String = CAS.getSDKVersion()

    override fun isUsingActivityBeforeImpression(format: LevelPlay.AdFormat): Boolean = false
}
