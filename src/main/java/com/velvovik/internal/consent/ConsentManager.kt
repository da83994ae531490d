/*
 * Coordinates consent flows: it decides whether any dialog runs, picks a controller, tracks the
 * active one and reports outcomes. tryShowPending or showFlow starts a flow. showFlow configures a
 * ConsentFlow2 subclass, stores it as activePlatform and posts it to the main thread. A controller
 * finishes through postResult, which clears activePlatform immediately and reports on a posted
 * task. reportStatus logs each status and calls the dismiss listener on the main thread.
 */
package com.velvovik.internal.consent

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.main.ServiceConfig
import com.velvovik.internal.main.ServiceListener
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal class ConsentManager : DebugUnit, ServiceListener {

    override val logTag: String
        get() = "Consent Flow"

    // 0 disables the dialog, 2 tries Google UMP first, other values use the simple GDPR dialog
    var consentPlatform = 2
    /**
     * tryShowPending consumes this default flow at most once, and showFlow also clears it.
     */
    var pendingFlow: ConsentFlow? = ConsentFlow()
    var activePlatform: ConsentFlow2? = null
    var lastResult = 0
    var privacyPolicyUrl: String? = null

    var presentedAutomatically = false

    /**
     * The remote config overrides these values only when it is present, and absent keys keep the
     * current values.
     */
    override fun onServicesLoaded(services: ServiceConfig) {
        val remoteConfig = services.settings.remoteConfig ?: return

        consentPlatform = remoteConfig
            .optInt("consentPlatform", consentPlatform)
        remoteConfig
            .opt("privacyPolicyUrl")?.toString()
            ?.let { url ->
                privacyPolicyUrl = url.trim()
                debug("Default privacy policy URL: $url", Log.DEBUG)
            }
    }

    /**
     * Returns true only when a dialog was scheduled. With consentPlatform 0, no UI runs and the
     * listener gets 5 when GDPR applies, or 4 otherwise.
     */
    fun tryShowPending(): Boolean {
        val flow = pendingFlow ?: return false
        pendingFlow = null
        if (!flow.isEnabled) return false

        if (consentPlatform == 0) {
            val status = if (AppServices.consentSettings.isAppliesGDPR) {
                5
            } else {
                4
            }
            lastResult = status
            reportStatus(status, flow.dismissListener)
            return false
        }

        debug("Presented automatically", Log.DEBUG)
        presentedAutomatically = true
        CASHandler.main { showFlow(flow, false, true) }
        return true
    }

    fun showFlow(flow: ConsentFlow, showUi: Boolean, retryEnabled: Boolean) {
        pendingFlow = null
        // A flow started while another is active gets status 13, and the active one is left
        // untouched.
        if (activePlatform != null) {
            reportStatus(
                13,
                flow.dismissListener
            )
            return
        }
        if (consentPlatform == 0) {
            postResult(5, null)
            val status = if (AppServices.consentSettings.isAppliesGDPR) {
                5
            } else {
                4
            }
            lastResult = status
            reportStatus(status, flow.dismissListener)
            return
        }
        // Unless flag bit 1 is set, a flow with its own Activity is handed to a posted task
        if ((AppServices.flags and 1) != 1) {
            val uiContext = flow.uiContext
            if (uiContext != null) {
                CASHandler.post(
                    ConsentTask(uiContext, flow, showUi, retryEnabled)
                )
                return
            }
        }

        // Without a tracked Application, no controller can be built. Status 12 is posted and also
        // reported to this flow's listener.
        val application = AppServices.activityTracker.application
        if (application == null) {
            postResult(12, null)
            reportStatus(12, flow.dismissListener)
            return
        }

        // With consentPlatform 2, the UMP controller is used only if its class is present and
        // creation does not throw. Every other case falls back to ConsentDialogController.
        val platformController = (if (consentPlatform == 2) {
            val googlePlatform = if (CASUtils.findClass("com.google.android.ump.UserMessagingPlatform") != null) {
                debug("Create Google User Messaging platform", Log.DEBUG)
                try {
                    ConsentDialogFactory.createPlatform(application)
                } catch (e: Exception) {
                    val details = Log.getStackTraceString(e)
                    debug("Failed $details", Log.WARN)
                    null
                }
            } else {
                null
            }
            if (googlePlatform == null) {
                debug("Google User Messaging platform not included in build", Log.DEBUG)
            }
            googlePlatform
        } else {
            null
        }) ?: run {
            debug("Create Simple GDPR platform", Log.DEBUG)
            ConsentDialogController()
        }

        platformController.apply {
            this.showUi = showUi
            activity = flow.uiContext
            dismissListener = flow.dismissListener
            privacyPolicyUrl = flow.privacyPolicyUrl
            debugGeography = flow.debugGeography
            testMode = flow.forceTesting || AppServices.isTestDevice()
            // Automatic flows get three attempts on status 11 and keep the default reopen setting.
            // Explicit flows reopen on resume only when no Activity was given.
            if (retryEnabled) {
                retries = 3
            } else {
                reopenOnResume = flow.uiContext == null
            }
            // A blank flow URL takes the remote default, which may itself be null.
            if (this.privacyPolicyUrl.isNullOrBlank())
                this.privacyPolicyUrl = this@ConsentManager.privacyPolicyUrl
        }
        activePlatform = platformController
        presentedAutomatically = true
        CASHandler.main(platformController)
    }

    /**
     * Clearing activePlatform synchronously lets the next showFlow proceed. The listener receives
     * the status returned by resolvePlatform, which may differ from i.
     */
    fun postResult(i: Int, listener: ConsentFlow.OnDismissListener?) {
        activePlatform = null
        presentedAutomatically = false
        CASHandler.post {
            val status = AppServices.consentSettings.resolvePlatform(i)
            lastResult = status
            presentedAutomatically = false
            reportStatus(status, listener)
            if (AppServices.isConsentDisabled()) return@post
            CASUtils.checkSdkSetup(AppServices.sdkContext)
        }
    }

    fun reportStatus(status: Int, listener: ConsentFlow.OnDismissListener?) {
        val statusName = when (status) {
            3 -> "obtained"
            4 -> "not required"
            5 -> "unavailable"
            11 -> "no internet connection"
            12 -> "failed without UI Context"
            13 -> "failed due to another dialog already shown"
            else -> "failed internal"
        }
        debug("Status: $statusName", Log.DEBUG)

        if (listener == null) return
        CASHandler.main { notifyDismissed(listener, status) }
    }

    /**
     * AssertionError propagates. Any other throwable from the listener is logged at error level
     * and swallowed.
     */
    private fun notifyDismissed(listener: ConsentFlow.OnDismissListener, status: Int) {
        try {
            listener.onConsentFlowDismissed(status)
        } catch (e: AssertionError) {
            throw e
        } catch (e: Throwable) {
            debug(
                "On dismiss listener ${Log.getStackTraceString(e)}",
                Log.ERROR
            )
        }
    }
}
