/*
 * Runs a consent prompt that first tries to settle the result from privacy state, test mode,
 * cached consent and geography, and shows a dialog only when none of these decides. The dialog is
 * a bottom sheet when the factory can build one, and otherwise a full-screen ConsentDialog;
 * populateDialog fills it with text, buttons and an agreement list. Button clicks, failures and
 * the outcomes reached without a dialog all end in the parent's onResult with a numeric code. The
 * dialog field holds the one shown dialog and is cleared on every dismiss, and each path that
 * reports a result dismisses first.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.android.R

internal class ConsentDialogController : ConsentFlow2(), View.OnClickListener {
    /**
     * Holds the dialog currently on screen, or null. It is set only after show() returns and is
     * reset by dismissDialog.
     */
    var dialog: Dialog? = null

    /**
     * Only the accept and decline buttons produce a result, 1 and 2 respectively. Clicks from any
     * other view return without effect.
     */
    override fun onClick(view: View?) {
        val id = view?.id
        val result: Int = when (id) {
            R.id.cas_consent_accept -> {
                1
            }
            R.id.cas_consent_decline -> {
                2
            }
            else -> {
                return
            }
        }

        // The clicked view is disabled before reporting, so it cannot report a second time.
        view?.isEnabled = false
        dismissDialog()
        super.onResult(result)
    }

    /**
     * Marks the flow as showing before anything is built. Any throwable from showConsentDialog is
     * logged and reported as result 10.
     */
    override fun show() {
        showing = true
        try {
            showConsentDialog()
        } catch (t: Throwable) {
            debug(
                AppServices.logTag,
                "Show failed ${Log.getStackTraceString(t)}",
                5
            )
            onResult(10)
        }
    }

    /**
     * Decides in order: consent not required gives 5, test mode gives 0 and so forces the dialog,
     * and a cached GDPR consent gives 3. Otherwise geography and stored consent decide. Only a
     * final result of 0 goes on to build the dialog.
     */
    override fun showConsentDialog() {
        dismissDialog()
        val privacy = AppServices.privacy
        val result = when {
            privacy.isConsentNotRequired() -> 5

            testMode -> 0

            AppServices.consentCache.cachedGdprConsent != null -> 3

            else -> {
                // testMode is already false here, so this branch runs when usPrivacyStandard is
                // null. Any debug geography other than 1 then ends the flow with 4, while
                // geography 1 falls through to the consent check.
                if (testMode || privacy.usPrivacyStandard == null) {
                    debug(AppServices.logTag, "Debugging geography $debugGeography", 5)
                    if (debugGeography != 1) {
                        dismissDialog()
                        return super.onResult(4)
                    }
                } else if (!privacy.isAppliesGDPR && !privacy.isAppliesUSPrivacy) {
                    dismissDialog()
                    return super.onResult(4)
                }

                // A stored true or false is reported directly as 1 or 2, while null leaves 0 so
                // the dialog is shown.
                when (privacy.hasConsent(33)) {
                    true -> 1
                    false -> 2
                    else -> 0
                }
            }
        }

        if (result != 0) {
            dismissDialog()
            return super.onResult(result)
        }

        try {
            resolveActivity()?.let { activity ->
                val dialog = try {
                    ConsentDialogFactory.createBottomSheet(activity)
                } catch (ignore: Throwable) {
                    ConsentDialog(activity).apply {
                        setCancelable(false)
                        fullScreen = true
                        setContentView(R.layout.cas_consent_layout)
                        if (settings == null) initSettings()
                        settings!!.closable = false
                        if (settings == null) initSettings()
                        settings!!.applyStyle(3)
                    }
                }

                populateDialog(dialog, activity)
                dialog.show()
                // The field is assigned only after show() returns, so a failure while populating
                // or showing leaves it null and ends in the catch below with 10.
                this.dialog = dialog
            }
        } catch (t: Throwable) {
            debug(
                AppServices.logTag,
                "Create GDPR dialog failed ${Log.getStackTraceString(t)}",
                5
            )
            dismissDialog()
            super.onResult(10)
        }
    }

    /**
     * The field is cleared whether or not dismiss throws, so later calls do nothing until a new
     * dialog is stored.
     */
    fun dismissDialog() {
        try {
            dialog?.dismiss()
        } catch (ignore: IllegalArgumentException) {
            // Dismissing a dialog that is no longer attached is ignored.
        } catch (t: Throwable) {
            debug(
                AppServices.logTag,
                "Dismiss dialog failed ${Log.getStackTraceString(t)}",
                5
            )
        }
        dialog = null
    }

    /**
     * Every result reported through this override dismisses the dialog first.
     */
    override fun onResult(result: Int) {
        dismissDialog()
        super.onResult(result)
    }

    fun populateDialog(dialog: Dialog, activity: Activity) {
        dialog.findViewById<TextView?>(R.id.cas_consent_body)?.let {
            val appName = activity.packageManager
                .getApplicationLabel(activity.applicationInfo)
            // A null or blank policy URL falls back to the built-in address.
            val policyUrl = privacyPolicyUrl?.ifBlank { null } ?: "https://privacy.example/privacy-policy/"
            it.text = Html.fromHtml(
                "$appName personalizes your advertising experience"
                        + " by showing you ads that our partners believe are"
                        + " more relevant and useful to you. Refer to our"
                        + " <a href=\"$policyUrl\">Privacy Policy</a> for details.",
                32
            )
            it.movementMethod = LinkMovementMethod.getInstance()
        }

        // The tint is removed so the drawable's own color shows. The corner radius is 20 dp
        // rounded to whole pixels: for example, density 2.0 gives 40.5, which becomes 40.
        val accept = dialog.findViewById<Button>(R.id.cas_consent_accept)
        accept.setOnClickListener(this)
        accept.backgroundTintList = null
        accept.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            val density = activity.resources.displayMetrics.density
            cornerRadius = (density * 20 + 0.5f).toInt().toFloat()
            setColor(Color.rgb(0x42, 0x85, 0xF4))
        }

        dialog.findViewById<TextView>(R.id.cas_consent_decline)?.let {
            it.setOnClickListener(this)
            // Under the ccpa standard, the decline label is replaced by the do-not-sell string.
            if (AppServices.privacy.usPrivacyStandard == "ccpa") {
                it.text = it.resources.getText(R.string.cas_consent_do_not_sell)
            }
        }

        // Adds three benefit rows, and only the third row's wording depends on whether the US
        // privacy standard is ccpa.
        dialog.findViewById<LinearLayout?>(R.id.cas_consent_agrees)?.let {
            it.addView(
                createTextView(
                    activity,
                    "You would like a personalized ad experience",
                    R.drawable.cas_megaphone
                )
            )
            it.addView(
                createTextView(
                    activity,
                    "You help to keep our content free for everyone",
                    R.drawable.cas_heart
                )
            )

            it.addView(
                if (AppServices.privacy.usPrivacyStandard == "ccpa") {
                    createTextView(
                        activity,
                        "You authorize the sale or sharing of device information",
                        R.drawable.cas_file
                    )
                } else {
                    createTextView(
                        activity,
                        "You authorize the store or access to device information",
                        R.drawable.cas_file
                    )
                }
            )

        }
    }

    companion object {

        /**
         * Builds one agreement row with the icon at the start edge and 5 dp of padding rounded to
         * whole pixels. For example, density 3.0 gives 15.5, which becomes 15.
         */
        @JvmStatic
        fun createTextView(
            activity: Activity,
            message: String,
            icon: Int
        ): TextView {
            return TextView(activity).apply {
                text = message
                setTextColor(Color.BLACK)
                val density = activity.resources.displayMetrics.density
                compoundDrawablePadding = (5 * density + 0.5f).toInt()
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            }
        }
    }
}
