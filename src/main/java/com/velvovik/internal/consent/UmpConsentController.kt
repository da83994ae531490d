/*
 * Runs the Google UMP consent flow and reports its end as an integer status. show() requests a
 * consent info update, and success leads to showConsentDialog. That method either ends the flow
 * from the current consent state or shows a form, loading one first if needed. Form dismissal and
 * every UMP failure feed back into a status, directly or through handleFormError. Each assignment
 * to status passes it to onResult. requestPending keeps a second update from starting, and
 * loadedForm keeps a form that could not yet be shown.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform.OnConsentFormLoadFailureListener
import com.google.android.ump.UserMessagingPlatform.OnConsentFormLoadSuccessListener
import com.google.android.ump.UserMessagingPlatform.getConsentInformation
import com.google.android.ump.UserMessagingPlatform.loadConsentForm

internal class UmpConsentController(context: Context) : ConsentFlow2(),
    OnConsentFormLoadSuccessListener, OnConsentFormLoadFailureListener,
    OnConsentInfoUpdateFailureListener, OnConsentInfoUpdateSuccessListener,
    OnConsentFormDismissedListener {

    /**
     * Fetched once per controller; every consent and privacy-options check below reads this same
     * object.
     */
    private val consentInformation = getConsentInformation(context)

    /**
     * Holds a loaded form when no activity was available to show it, so a later showConsentDialog
     * call shows it instead of loading again.
     */
    private var loadedForm: ConsentForm? = null
    /**
     * True from requestConsentInfoUpdate until either update callback runs; show() returns early
     * meanwhile, so only one update is in flight.
     */
    private var requestPending = false

    /**
     * When true, showConsentDialog skips its obtained and not-required shortcuts unless both
     * consent and privacy options are not required.
     */
    private var privacyOptionsMode = false
    private var infoUpdated = false

    /** Setting a status ends the flow with it. */
    private var status: Int = 0
        set(value) {
            // Every assignment reaches onResult, even one repeating the current value, so each
            // branch that sets status returns right after.
            field = value
            onResult(value)
        }

    override fun onConsentFormDismissed(e: FormError?) {
        // Obtained consent takes precedence over a dismiss error: the error is only logged and the
        // flow ends with 3.
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (e != null) {
                debug(AppServices.debugSource, "Dismissed with error: ${e.message}", Log.ERROR)
            }
            privacyOptionsMode = false
            status = 3
        } else if (e == null) {
            status = 4
        } else {
            handleFormError(e)
        }
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        handleFormError(error)
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        // Stored before the activity check so the form survives when resolveActivity gives null.
        loadedForm = form

        val activity = resolveActivity() ?: return
        // Cleared before showing so the same form is never shown twice.
        loadedForm = null

        debug(AppServices.debugSource, "Show Google UMP form", Log.DEBUG)
        form.show(activity, this)
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        // Cleared before the error is handled so a later show() can retry the update.
        requestPending = false
        handleFormError(error)
    }

    override fun onConsentInfoUpdateSuccess() {
        debug(AppServices.debugSource, "Update Consent info success", Log.VERBOSE)
        requestPending = false
        infoUpdated = true
        // Anything thrown while checking or showing the form ends the flow with 10 rather than
        // escaping the UMP callback.
        try {
            showConsentDialog()
        } catch (t: Throwable) {
            debug(AppServices.debugSource, "Show failed ${Log.getStackTraceString(t)}", Log.WARN)
            status = 10
        }
    }

    override fun show() {
        if (requestPending) return
        val activity = resolveActivity() ?: return

        debug(AppServices.debugSource, "Request Consent info update", Log.VERBOSE)
        val builder = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(AppServices.privacy.isUnderAgeOfConsent())
        val deviceIds = CAS.settings.testDeviceIDs
        // Debug settings are built only in test mode or with test device ids; forced testing
        // follows testMode alone, so ids without test mode just register hashed devices.
        if (testMode || deviceIds.isNotEmpty()) {
            val debugSettings = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(debugGeography)
                .setForceTesting(testMode)
            for (id in deviceIds) {
                debugSettings.addTestDeviceHashedId(id)
            }
            builder.setConsentDebugSettings(debugSettings.build())
        }
        // Set just before the request so that both listener callbacks can clear it.
        requestPending = true
        consentInformation.requestConsentInfoUpdate(activity, builder.build(), this, this)
    }

    override fun showConsentDialog() {
        val consentStatus = consentInformation.consentStatus
        if (privacyOptionsMode) {
            // In privacy-options mode, even obtained consent falls through to the form; only a
            // double not-required ends early.
            if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED &&
                consentInformation.privacyOptionsRequirementStatus
                == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED
            ) {
                status = 4
                return
            }
        } else if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            status = 3
            return
        } else if (consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            status = 4
            return
        }

        // No form to offer ends the flow with 5 before any load is attempted.
        if (!consentInformation.isConsentFormAvailable) {
            status = 5
            return
        }

        val loadedForm = loadedForm
        if (loadedForm != null) {
            // Without an activity the form stays stored and no status is set, so the flow waits
            // for another call.
            val activity = resolveActivity() ?: return
            this.loadedForm = null

            debug(AppServices.debugSource, "Show Google UMP form", Log.DEBUG)
            loadedForm.show(activity, this)
            return
        }

        debug(AppServices.debugSource, "Load Consent form", Log.VERBOSE)
        // Loads with the application context; the result arrives at onConsentFormLoadSuccess or
        // onConsentFormLoadFailure.
        loadConsentForm(AppServices.contextService.application, this, this)
    }

    private fun handleFormError(e: FormError) {
        debug(AppServices.debugSource, "${e.message} | Code ${e.errorCode}", Log.ERROR)
        // Codes 2 and 4 give 11. Code 3 with the message "Activity is destroyed." gives 12. A
        // misconfiguration prefix on code 3, or an invalid-response prefix on code 1, falls back
        // and returns without setting any status. Everything else gives 10.
        val status = when (e.errorCode) {
            4 -> 11
            2 -> 11
            3 -> {
                when {
                    e.message == "Activity is destroyed." -> 12
                    e.message.startsWith("Publisher misconfiguration: ") -> {
                        fallbackToSimplePlatform()
                        return
                    }
                    else -> 10
                }
            }
            1 -> {
                if (e.message.startsWith("Invalid response from server")) {
                    fallbackToSimplePlatform()
                    return
                }
                10
            }
            else -> 10
        }

        // Assigning through the setter ends the flow with the mapped value.
        this.status = status
    }
}
