package com.velvovik.adapters.talmevex

import android.view.View

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.talmevex.adsdk.api.banner.BannerAd
import com.talmevex.adsdk.api.base.Ad
import com.talmevex.adsdk.api.base.AdError
import com.talmevex.adsdk.api.base.AdListener
import com.talmevex.adsdk.api.interstitial.InstlAd
import com.talmevex.adsdk.api.reward.RwdAd
import com.talmevex.adsdk.api.reward.RwdAdListener

/**
 * Wraps a loaded Talmevex ad as either a banner view or a fullscreen ad, and also receives its
 * callbacks, forwarding each one to the mediation listener.
 */
internal class TalmevexScreenAd(
    private val wrappedAd: Ad
) : MediationAdBase(), MediationScreenAd, MediationBannerAd, AdListener, RwdAdListener {

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // The cast throws ClassCastException if the wrapped ad is not a BannerAd, so only call
        // this for banner formats.
        val bannerAd = wrappedAd as BannerAd
        return bannerAd.adView(). apply {
            setLayoutParams(request.createAdLayout())
        }.also { wrappedAd.setAdListener(this@TalmevexScreenAd) }
    }

    override fun destroy() {
        super.destroy()
        wrappedAd.destroy()
    }

    override fun isExpired(): Boolean {
        // The ad counts as expired when either the mediation base or the Talmevex ad reports
        // expiry.
        return super.isExpired() || wrappedAd.hasExpired()
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed() {
        listener?.onAdDismissed(this)
    }

    /**
     * The Talmevex "displayed" event is the one reported as the impression, while "opened" is
     * reported as shown.
     */
    override fun onAdDisplayed() {
        listener?.onAdImpression(this)
    }

    override fun onAdError(error: AdError) {
        listener?.onAdFailedToShow(this, error.toCleverAdsError())
    }

    override fun onAdOpened() {
        listener?.onAdShowed(this)
    }

    override fun onAdRewarded() {
        listener?.onUserEarnedReward(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Rewarded is checked first, and the listener is attached just before show(), so any
        // callbacks from the show go to this object.
        if (wrappedAd is RwdAd) {
            (wrappedAd as RwdAd).setAdListener(this@TalmevexScreenAd)
            (wrappedAd as RwdAd).show()
            return
        } else if (wrappedAd is InstlAd) {
            wrappedAd.setAdListener(this@TalmevexScreenAd)
            (wrappedAd as InstlAd).show()
            return
        }

        // This is reached only when the ad is neither rewarded nor interstitial, such as when a
        // banner ad is passed to showScreen.
        listener.onAdFailedToShow(this,
            com.cleversolutions.ads.AdError("Loaded not screen ad"))
    }
}
