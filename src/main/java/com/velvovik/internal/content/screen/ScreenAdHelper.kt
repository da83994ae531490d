/*
 * Watches activity changes while a screen ad is showing and schedules a timeout that fails the
 * show if its dismiss callback never comes. ScreenAdBase.currentAd and ScreenAdBase.showJob are
 * the shared state, and each new schedule cancels the pending job. onActivityChanged first records
 * an activity other than the ad's own as previousActivityClass. On later changes, a single-task
 * launcher restart or a return to the ad's activity class schedules the timeout. handleTimeout
 * then fails the show, but only if the same ad is still current.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import com.velvovik.internal.ActivityHelper
import com.velvovik.internal.main.MainAdManager
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

import java.lang.ref.WeakReference

internal object ScreenAdHelper {

    fun isAdShowing(): Boolean {
        return ScreenAdBase.currentAd != null
    }

    /**
     * A timeoutMs of zero or less is logged and nothing is scheduled.
     */
    fun scheduleImpressionTimeout(timeoutMs: Int, testOnly: Int, ad: ScreenAdBase) {
        if (AppServices.isDebugEnabled()) {
            debug(
                ad,
                "(D) Impression ad timeout #$testOnly " + if (timeoutMs <= 0) "disabled by remote config"
                else "began $timeoutMs ms", 2
            )
        }
        if (timeoutMs <= 0) return
        // The pending job holds the ad weakly, so it does not keep the ad alive.
        val activityRef = WeakReference(ad)

        ScreenAdBase.showJob?.cancelJob()
        ScreenAdBase.showJob = CASHandler.post(timeoutMs) {
            handleTimeout(activityRef, testOnly)
        }
    }

    fun onActivityChanged(activity: Activity) {
        // Any activity change first cancels a pending timeout, even when no ad is showing.
        ScreenAdBase.showJob?.apply {
            cancelJob()
        }
        ScreenAdBase.showJob = null
        val ad = ScreenAdBase.currentAd ?: return
        val impression = ad.session ?: return

        val activityClass = activity.javaClass
        val sameActivity = activityClass == ad.activityClass
        val breakAdIfCloseTimeout: Boolean
        val testOnly: Int

        val lastClass = ad.previousActivityClass
        // The first change only records the new activity, if it differs from the ad's, and
        // schedules nothing.
        if (lastClass == null) {
            if (!sameActivity) ad.previousActivityClass = activityClass
            return
        }

        // Returning to the recorded activity, or showing an ad whose unit label starts with
        // "Core", is ignored.
        if (activityClass == lastClass) return
        if ((ad.request as ScreenAdRequest).unit?.label?.startsWith("Core") == true) return

        // A launcher-category intent on a singleTask activity is treated as an app restart while
        // the ad is showing.
        if (AppServices.isSingleTaskCheckEnabled() && activity.intent
                ?.hasCategory(Intent.CATEGORY_LAUNCHER) == true &&
            ActivityHelper.getActivityInfo(activity)
                .launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
        ) {
            breakAdIfCloseTimeout = true
            testOnly = 1
            debug(
                ad,
                "Launch single task ${activityClass.name}", 5
            )

            val noRewardOnRestart = MainAdManager.requireAdapter(impression.casId).config
                .getIntParameter("no_reward_abuse_restart", -1)
            // Any value but 0, including the missing-key default of -1, sets the impression's flag
            // 4 so that rewardUser pays nothing.
            if (noRewardOnRestart < 0 || noRewardOnRestart != 0) {
                debug(ad, "Block user reward for Restart Single task activity abuse", 5)
                impression.checkAndSetFlag(4)
            }
        } else {
            // Without a restart, only the ad's own activity class counts; breaking is on unless
            // screenad_break_osaa is 0.
            if (!sameActivity) return
            breakAdIfCloseTimeout = MainAdManager.requireAdapter(impression.casId).config
                .getIntParameter("screenad_break_osaa", -1) != 0
            testOnly = 2
        }

        // Skipped when the impression has flag 0x10. The wait defaults to 1500 ms, and a remote
        // value of 0 or less turns it off.
        if (breakAdIfCloseTimeout &&
            impression.flags and 0x10 == 0
        ) {
            val timeout = MainAdManager.requireAdapter(impression.casId).config
                .getIntParameter("screenad_break_dfc", 1500)
            scheduleImpressionTimeout(timeout, testOnly, ad)
        }
    }

    fun handleTimeout(reference: WeakReference<ScreenAdBase>, testOnly: Int) {
        val ad = reference.get() ?: return
        // If the ad closed or was replaced before the job ran, nothing is reported.
        if (ad !== ScreenAdBase.currentAd) return
        val mediationAd = (ad as com.velvovik.internal.content.BaseAdContent).currentAd ?: return

        // Case 1 fails with code 13 and cases 2 and 3 with code 0; any other value returns without
        // failing the show.
        val error = when (testOnly) {
            3 -> AdError(0, "An unhandled error occurred, please check the logs for details")
            2 -> AdError(0, "Ad Activity was destroyed, but the dismiss callback was not triggered")
            1 -> AdError(13,
                "Ad Activity destroyed due to launcher activity restart")
            else -> return
        }
        ad.onAdFailedToShow(mediationAd, error)
    }
}
