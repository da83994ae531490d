// Stand-in for the Moloco SDK: its public value types, errors and listeners.
package com.moloco.sdk.publisher

class MediationInfo(val name: String)

class MolocoAd(val adUnitId: String, val creativeId: String?)

enum class Initialization { SUCCESS, FAILURE }

class MolocoInitStatus(val initialization: Initialization, val description: String)

fun interface MolocoInitializationListener {
    fun onMolocoInitializationStatus(initStatus: MolocoInitStatus)
}

fun interface MolocoBidTokenListener {
    fun onBidTokenResult(bidToken: String, errorType: MolocoAdError.ErrorType?)
}

class MolocoAdError(val networkName: String, val description: String, val errorType: ErrorType) {
    enum class ErrorType(val errorCode: Int, val description: String) {
        UNKNOWN(1000, "Unknown error"),
        SDK_INIT_ERROR(1001, "SDK init error"),
        SDK_INVALID_CONFIGURATION(1002, "Invalid configuration"),
        AD_LOAD_FAILED_SDK_NOT_INIT(2000, "SDK not initialized"),
        AD_LOAD_FAILED(2001, "No fill"),
        AD_LOAD_TIMEOUT_ERROR(2002, "Load timed out"),
        AD_SHOW_ERROR(3000, "Show error"),
        AD_SHOW_ERROR_NOT_LOADED(3001, "Ad not loaded"),
        AD_SHOW_ERROR_ALREADY_DISPLAYING(3002, "Ad already displaying")
    }

    enum class AdCreateError(val errorCode: Int, val description: String) {
        SDK_INIT_FAILED(4000, "SDK init failed"),
        SDK_INIT_WAS_NOT_COMPLETED(4001, "SDK init was not completed"),
        UNABLE_TO_CREATE_AD(4002, "Unable to create ad")
    }
}

interface AdLoad {
    fun load(bidResponse: String, listener: Listener?)

    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

interface AdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdClicked(molocoAd: MolocoAd)
    fun onAdHidden(molocoAd: MolocoAd)
}

interface BannerAdShowListener : AdShowListener

interface RewardedInterstitialAdShowListener : AdShowListener {
    fun onRewardedVideoStarted(molocoAd: MolocoAd)
    fun onRewardedVideoCompleted(molocoAd: MolocoAd)
    fun onUserRewarded(molocoAd: MolocoAd)
}

sealed class BannerAdSize(val width: Int, val height: Int) {
    class InlineAdaptive(width: Int) : BannerAdSize(width, 0)
    class AnchoredAdaptive(width: Int) : BannerAdSize(width, 50)
    object Standard : BannerAdSize(320, 50)
    object Tablet : BannerAdSize(728, 90)
    object MREC : BannerAdSize(300, 250)
}
