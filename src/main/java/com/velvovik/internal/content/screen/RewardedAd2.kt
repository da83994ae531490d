/*
 * Rewarded screen ad that decides on close whether to pay the reward. It can also retry a failed
 * load with formatValue 7, which setFormat maps to the interstitial format. onUserEarnedReward
 * only sets rewardEarned. handleAdClosed reads and clears that flag and calls rewardUser when the
 * reward was earned, when formatValue is 1, or when remote config sets always_reward_user to 1.
 * Whether the fallback is allowed comes from remote config at attach time, otherwise from the CAS
 * settings. Every setLoading call drops rewardListener.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.ContentParams
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdManager
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

import java.util.concurrent.atomic.AtomicBoolean

internal class RewardedAd2(context: Context?, casId: String) :
    ScreenAdBase(context, casId, AdFormat.REWARDED) {

    @JvmField
    var rewardListener: OnRewardEarnedListener? = null
    @JvmField
    var formatValue = 2
    @JvmField
    var extraFillEnabled: Boolean? = null
    /**
     * Atomic so that handleAdClosed can read and reset it in one step, leaving it false for the
     * next show.
     */
    @JvmField
    val rewardEarned = AtomicBoolean(false)
    @JvmField
    var verificationData: String? = null

    override fun getServerSideVerificationData(): String? {
        return verificationData
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        rewardEarned.set(true)
    }

    /**
     * Rewarded ads have no interval wait, unlike the interstitial.
     */
    override fun getDelayBeforeShow(): Int {
        return 0
    }

    override fun onAdapterAttached(mainAdapter: MainAdAdapter) {
        super.onAdapterAttached(mainAdapter)
        if (mainAdapter.isInitialized) {
            val enabledFill =
                mainAdapter.config.getBoolParameter("rewarded_extra_fill")
            if (enabledFill != null) {
                extraFillEnabled = enabledFill
                debug(
                    this,
                    "Extra fill interstitial ad enabled = $enabledFill by remote configuration", 3
                )
            }
        }
    }

    /**
     * The fallback runs only while formatValue is 2 and the error code is not 9. Switching to 7
     * means a second failure goes to super instead of retrying again.
     */
    override fun onLoadFailed(error: AdError) {
        if (formatValue == 2
            && error.code != 9
        ) {
            val extraFill =
                extraFillEnabled ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower

            if (extraFill) {
                debug(this, "Try load Interstitial Ad for Rewarded", 4)
                // Both values are changed before reloading, so the retry and any later setFormat
                // call see mode 7.
                formatValue = 7
                loadMode = 3
                loadWithMode(null, 3)
                return
            }
        }
        super.onLoadFailed(error)
    }

    override fun handleAdClosed(ad: MediationAd) {
        // The flag is cleared even when there is no session, so a stale reward cannot carry over
        // to the next impression.
        val earned = rewardEarned.getAndSet(false)
        session?.let { impression ->
            if (earned || formatValue == 1) {
                rewardUser(impression, ad)
            } else (ad.extras as? ContentParams)?.adapterManager?.configProvider?.let {
                if (it.getIntParameter("always_reward_user", 0) == 1) {
                    if (isDebugLogEnabled(this, 3)) {
                        debug(
                            this,
                            "${ad.sourceName}: Remote config allows rewarding the user",
                            3
                        )
                    }
                    rewardUser(impression, ad)
                }
            }
        }
        super.handleAdClosed(ad)
    }

    fun rewardUser(impression: AdImpression, ad: MediationAd) {
        // Flag 4 is checked and set first, so a repeated call, or a flag already set by
        // ScreenAdHelper, stops a second report and callback.
        if (impression.checkAndSetFlag(4)) return
        if (isDebugLogEnabled(this, 2)) {
            debug(this, "${ad.sourceName}: User Earned Reward", 2)
        }

        // The reward report is posted only when createReport returns one for this casId.
        val report = MainAdManager.createReport(5, impression.casId)
        if (report != null) {
            report.setImpression(impression, null)
            CASHandler.work(report)
        }

        // Errors thrown by app callbacks are logged and swallowed so that close handling in super
        // still runs; AssertionError is rethrown.
        try {
            rewardListener?.onUserEarnedReward(impression)
            adCallback?.onComplete()
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(this, "On User earned reward " + Log.getStackTraceString(e), 6)
        }
    }

    /**
     * formatValue 1 or 7 fixes the format whatever is passed in. Example: with 7,
     * setFormat(REWARDED) sets the request to INTERSTITIAL and keeps formatValue at INTERSTITIAL's
     * value.
     */
    override fun setFormat(format: AdFormat) {
        val fixed = when (formatValue) {
            1 -> AdFormat.REWARDED
            7 -> AdFormat.INTERSTITIAL
            else -> format
        }
        formatValue = fixed.value

        (request as ScreenAdRequest).format = fixed
    }

    override fun reportError(e: AdError?) {
        // In mode 1 the failure is reported under INTERSTITIAL, and the request is then set back
        // to REWARDED.
        if (formatValue == 1) {
            val request = request as ScreenAdRequest

            request.format = AdFormat.INTERSTITIAL
            request.notifyFormatFailure(this, e)
            request.format = AdFormat.REWARDED
        } else {
            request.notifyFormatFailure(this, e)
        }
    }

    override fun setLoading(value: Boolean) {
        super.setLoading(value)
        rewardListener = null
    }
}
