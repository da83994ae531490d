/*
 * Carries the request for one screen ad of a given format and CAS id, and implements the app-open,
 * interstitial and rewarded request interfaces so one type serves every screen format. It also
 * holds the callbacks that ScreenAdBase reads and clears. onSuccess passes the loaded ad on to
 * onAdLoaded with null.
 */
package com.velvovik.internal.content.screen

import com.velvovik.internal.content.nativead.AdRequestBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

internal class ScreenAdRequest(
    format: AdFormat,
    casId: String
) : AdRequestBase(format, casId), MediationAppOpenAdRequest,
    MediationInterstitialAdRequest, MediationRewardedAdRequest {

    var contentCallback: ScreenAdContentCallback? = null
    var adCallback: AdCallback? = null
    var adLoadCallback: LoadAdCallback? = null

    override fun onSuccess(ad: MediationScreenAd) {
        onAdLoaded(ad, null)
    }
}
