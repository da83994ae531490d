/*
 * Connects the mediation core to the Moloco SDK for bid-based ads only. initAds sets the mediation
 * label, applies privacy and starts the SDK. The same MediationInfo is then passed to every
 * bid-token and ad creation call. Each loadAd maps the request to an SDK format and requires a bid
 * response. It then creates a loader, hands it to the SDK as the listener and returns it, so
 * results reach the request through that loader.
 */
package com.velvovik.adapters

import com.velvovik.adapters.moloco.MolocoBannerAdLoader
import com.velvovik.adapters.moloco.MolocoBidTokenCallback
import com.velvovik.adapters.moloco.MolocoFullScreenAdLoader
import com.velvovik.adapters.moloco.MolocoInitListener
import com.velvovik.adapters.moloco.MolocoNativeAdLoader
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.moloco.sdk.BuildConfig
import com.moloco.sdk.publisher.BannerAdSize
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.init.MolocoInitParams
import com.moloco.sdk.publisher.privacy.MolocoPrivacy

@Suppress("unused")
class MolocoAdapter : MediationAdapterBase() {

    /**
     * The default label is replaced when the init request carries a cas_mediation parameter;
     * otherwise it stays for the adapter's lifetime.
     */
    private var mediationInfo = MediationInfo("CAS")

    override fun initAds(request: MediationInitAdRequest) {
        // Without an app ID nothing below runs, so the label keeps its default and the SDK is not
        // initialized.
        val appKey = request.requireAppID() ?: return
        request.getStrParameter("cas_mediation")?.let {
            mediationInfo = MediationInfo(it)
        }
        // Privacy is applied before Moloco.initialize so the SDK starts with current flags;
        // MolocoInitListener reports the outcome to the request.
        onUserPrivacyChanged(request.privacy)
        val params = MolocoInitParams(request.context, appKey, mediationInfo)
        Moloco.initialize(params, MolocoInitListener(request))
    }

    override fun supportBidding(): Int {
        return 14383
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        Moloco.getBidToken(mediationInfo, request.context,
            MolocoBidTokenCallback(request))
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        val adSize = request.adSize
        // The return inside a branch leaves loadAd entirely, so size id 3 and unknown ids never
        // reach the bid check. Inline is tested before adaptive, so a size flagged as both becomes
        // InlineAdaptive of its width.
        val bannerSize = if (request.adSizeId == 3) {
            return super.loadAd(request)
        } else if (adSize.isInline) {
            BannerAdSize.InlineAdaptive(adSize.width)
        } else if (adSize.isAdaptive) {
            BannerAdSize.AnchoredAdaptive(adSize.width)
        } else when (request.adSizeId) {
            0 -> BannerAdSize.Standard
            1 -> BannerAdSize.Tablet
            2 -> BannerAdSize.MREC
            else -> return super.loadAd(request)
        }
        // The size is resolved first, so a supported size without a bid still fails here with the
        // bidding-only error.
        val bid = request.requireBidResponse() ?: return null
        // Inside apply the new loader is the receiver, so the same object becomes the SDK listener
        // and the returned loader.
        return MolocoBannerAdLoader(request, bid).apply {
            Moloco.createMolocoBanner(mediationInfo, request.unitId, bannerSize, null, this)
        }
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        val bid = request.requireBidResponse() ?: return null
        // Interstitial and rewarded share MolocoFullScreenAdLoader; only the SDK create call
        // differs.
        return MolocoFullScreenAdLoader(request, bid).apply {
            Moloco.createInterstitial(mediationInfo, request.unitId, null, this)
        }
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        val bid = request.requireBidResponse() ?: return null
        return MolocoNativeAdLoader(request, bid).apply {
            Moloco.createNativeAd(mediationInfo, request.unitId, null, this)
        }
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        val bid = request.requireBidResponse() ?: return null
        return MolocoFullScreenAdLoader(request, bid).apply {
            Moloco.createRewardedInterstitial(mediationInfo, request.unitId, null, this)
        }
    }

    /**
     * Returns the bid when present; otherwise it reports error 10 on the request and returns null,
     * so loadAd returns null without creating a loader.
     */
    private fun MediationAdUnitRequest.requireBidResponse(): String? {
        return bidResponse ?: let {
            onFailure(AdError(10, "Moloco supports bidding load only"))
            null
        }
    }

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        // Null values are passed into PrivacySettings as they are; the first argument is the
        // result of hasConsent(76).
        MolocoPrivacy.setPrivacy(MolocoPrivacy.PrivacySettings(
            privacy.hasConsent(76),
            privacy.isAppliesCOPPA,
            privacy.isOptOutSaleUS
        ))
    }

    /**
     * Reads the SDK_VERSION_NAME constant from the SDK's BuildConfig through getConstValue.
     */
    override fun getSDKVersion(): String = getConstValue(BuildConfig::class.java, "SDK_VERSION_NAME")
    override fun getActivityClass(): Class<*> = Moloco::class.java
    override fun getAdapterVersion(): String = "4.12.0.0"
    override fun getMinSDKVersion(): String = "4.12.0"

}
