/*
 * Serves as the base for consent controllers that run as posted tasks. ConsentManager keeps one
 * activePlatform, and run, fallbackToSimplePlatform and onResult do nothing unless this object is
 * still that one. run prepares through show or, once showing is set, presents through
 * showConsentDialog. Every outcome then goes to onResult, which either retries, waits for a
 * resumed Activity, or posts the status.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import com.velvovik.internal.StringUtils
import com.velvovik.internal.content.screen.ScreenAdHelper
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal abstract class ConsentFlow2 : Runnable {
    // Parameters
    var showUi = false
    var activity: Activity? = null
    var dismissListener: ConsentFlow.OnDismissListener? = null
    var reopenOnResume = true

    var debugGeography = 1
    var testMode = false

    var retries = 0

    var privacyPolicyUrl: String? = null

    // Execution Flow
    var showing = false

    /**
     * Because this is a Runnable, the same object is rescheduled for retries and resumes. Any
     * throwable becomes status 10, which is reported as "failed internal".
     */
    final override fun run() {
        if (AppServices.consentManager.activePlatform != this) return
        try {
            if (showing) {
                showConsentDialog()
            } else {
                show()
            }
        } catch (e: Throwable) {
            val step = if (showing) "Show failed" else "Prepare failed"
            val details = StringUtils.startBuilder(step, ' ')
                .append(Log.getStackTraceString(e))
                .toString()
            AppServices.consentManager.debug(details, Log.WARN)
            onResult(10)
        }
    }

    /**
     * Replaces this controller with a ConsentDialogController that copies its settings, and runs
     * it at once on the current thread. If this is already that class, status 10 is posted
     * instead, so the swap happens at most once.
     */
    fun fallbackToSimplePlatform() {
        val m = AppServices.consentManager
        if (m.activePlatform != this) return
        if (this is ConsentDialogController) {
            m.postResult(10, dismissListener)
            return
        }
        m.consentPlatform = 1
        m.debug("Create Simple GDPR platform", Log.DEBUG)
        ConsentDialogController().apply {
            dismissListener = this@ConsentFlow2.dismissListener
            activity = this@ConsentFlow2.activity
            privacyPolicyUrl = this@ConsentFlow2.privacyPolicyUrl
            reopenOnResume = this@ConsentFlow2.reopenOnResume
            showUi = this@ConsentFlow2.showUi
            testMode = this@ConsentFlow2.testMode
            debugGeography = this@ConsentFlow2.debugGeography
            retries = this@ConsentFlow2.retries
            // This must be set before run, whose first check returns otherwise.
            m.activePlatform = this
            run()
        }
    }

    abstract fun show()

    abstract fun showConsentDialog()

    // Utilities
    fun resolveActivity(): Activity? {
        // Uses the given Activity or the tracked current one. A missing Activity, a missing
        // window, a destroyed Activity or a visible fullscreen ad each give status 12 and null. A
        // usable Activity is stored for later runs.
        val activity = if (this.activity != null) {
            this.activity
        } else {
            AppServices.activityTracker.activityOrNull
        }
        if (activity == null) {
            AppServices.consentManager.debug(
                "Activity is null",
                Log.ERROR
            )
            onResult(12)
            return null
        }
        if (activity.window == null) {
            AppServices.consentManager.debug(
                "Activity with null windows is passed in.",
                Log.ERROR
            )
            onResult(12)
            return null
        }
        if (activity.isDestroyed) {
            AppServices.consentManager.debug(
                "Activity is destroyed",
                Log.ERROR
            )
            onResult(12)
            return null
        }
        if (ScreenAdHelper.isAdShowing()) {
            AppServices.consentManager.debug(
                "Fullscreen Ad is visible",
                Log.WARN
            )
            onResult(12)
            return null
        }
        this.activity = activity
        return activity
    }

    open fun onResult(status: Int) {
        val m = AppServices.consentManager
        if (m.activePlatform != this) return

        if (status == 11) {
            // Example with retries 3: the first status 11 leaves 2 and reruns after 1000 ms. The
            // second leaves 1 and reruns. The third is posted as 11. There is no retry while
            // settings report waiting consent.
            if (retries > 1 && !AppServices.consentSettings.isWaitingConsent()) {
                retries--
                CASHandler.main(2 * 500, this)
                return
            }
        } else if (status == 12) {
            // The controller stays active and keeps its listener, so onActivityResumed can rerun
            // it on the next Activity.
            if (reopenOnResume) {
                activity = null
                return
            }
        }

        m.postResult(status, dismissListener)
        activity = null
        dismissListener = null
    }

    fun onActivityResumed(activity: Activity) {
        // A resume of the Activity already stored does not trigger a rerun.
        if (!reopenOnResume || activity == this.activity) return
        AppServices.consentManager.debug("Open new dialog on Activity resumed", Log.DEBUG)
        this.activity = activity
        run()
    }
}
