/*
 * Implements the public MediationManager by delegating interstitial and rewarded calls to one
 * screen object each, both created with this manager's id and reporting loads through the shared
 * onAdLoadEvent. enabledTypes is a bit mask of AdType flags; setEnabled updates it and turns
 * autoload on or destroys the matching screen. Last-page content and the skip flag live in shared
 * objects, so every manager instance reads and writes the same values.
 */
package com.velvovik.internal.mediation

import android.app.Activity

import com.velvovik.internal.content.screen.InterstitialAd2
import com.velvovik.internal.content.screen.RewardedAd2
import com.velvovik.internal.content.screen.ScreenAdHelper
import com.velvovik.internal.main.MainAdManager
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

internal class MediationManagerImpl(
    override val managerID: String,
    enabledTypes: Int
) : MediationManager {

    val interstitialScreen = InterstitialAd2(null, managerID)
    val rewardedScreen = RewardedAd2(null, managerID)
    override val onAdLoadEvent: CASEvent<Any> = CASEvent<Any>()

    /**
     * Both screens fire the same event object, so one subscription sees loads of either format.
     */
    init {
        interstitialScreen.loadEvent = onAdLoadEvent
        rewardedScreen.loadEvent = onAdLoadEvent
    }

    var enabledTypes: Int = enabledTypes

    override fun isDemoAdMode(): Boolean = AppServices.isDemoMode()

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // True only when every bit of the type's flag is set in the mask.
        return enabledTypes and flag == flag
    }

    override fun disableAppReturnAds() {
        interstitialScreen.setAutoShowEnabled(false)
    }

    /**
     * The callback is stored before auto show is switched on, so it is in place for the first
     * shown ad.
     */
    override fun enableAppReturnAds(callback: AdCallback) {
        interstitialScreen.adCallback = callback
        interstitialScreen.setAutoShowEnabled(true)
    }

    override fun isFullscreenAdVisible(): Boolean =
        ScreenAdHelper.isAdShowing()

    override fun isInterstitialReady(): Boolean =
        interstitialScreen.isAdReady()

    override fun isRewardedAdReady(): Boolean =
        rewardedScreen.isAdReady()

    override fun loadInterstitial() {
        interstitialScreen.loadWithMode(null, 0)
    }

    override fun loadRewardedAd() {
        rewardedScreen.loadWithMode(null, 0)
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        val flag = type.toFlag()
        this.enabledTypes = if (enabled) {
            this.enabledTypes or flag
        } else this.enabledTypes and flag.inv()

        // Bit 2 drives the interstitial screen and bit 4 the rewarded screen. Enabling turns
        // autoload on unless loadingMode is 5; disabling destroys the screen instance.
        if (flag and 2 == 2) {
            if (enabled) {
                interstitialScreen.setAutoload(CAS.settings.loadingMode != 5)
            } else {
                interstitialScreen.destroyInstance()
            }
        }
        if (flag and 4 == 4) {
            if (enabled) {
                rewardedScreen.setAutoload(CAS.settings.loadingMode != 5)
            } else {
                rewardedScreen.destroyInstance()
            }
        }
    }

    override var lastPageAdContent: LastPageAdContent?
        get() = MainAdManager.lastPageContent
        set(content) {
            // Content with an empty destinationURL is rejected: the message is logged at level 6
            // and null is stored, which also clears earlier content.
            MainAdManager.lastPageContent = if (content != null &&
                content.destinationURL.isEmpty()
            ) {
                AppServices.debug(
                    "Last Page Ad should always have a non-empty destination URL." +
                            " Please fill ad fields and try again to apply the content.",
                    6
                )
                null
            } else {
                content
            }
        }

    /**
     * The callback is replaced on each call; passing null clears it.
     */
    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        interstitialScreen.adCallback = callback
        interstitialScreen.showAd(activity, false)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        rewardedScreen.adCallback = callback
        rewardedScreen.showAd(activity, false)
    }

    /**
     * Sets skipNext on the shared screen registry, so it applies regardless of which manager calls
     * it.
     */
    override fun skipNextAppReturnAds() {
        AppServices.screenRegistry.apply {
            skipNext = true
            AppServices.debug("The next ad will be skip", 3)
        }
    }
}
