/*
 * Base for ad requests. It answers the MediationAdRequest queries from AppServices and from the
 * optional source unit, and doubles as its own timeout job. A scheduler stores a Handler in
 * jobHandler and posts this object; if run() fires, the request fails with AdError.TIMEOUT.
 * onFailure logs the error with the elapsed time and cancels the job, so a pending timeout cannot
 * report a second failure.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.util.Log
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError

internal abstract class AbstractAdRequest(casId: String) : AdConfigProvider(null),
    CASJob, MediationAdRequest {

    private var casIdValue: String = casId
    final override fun getCasId(): String = casIdValue

    /** A banner made without an id takes the manager's one before it loads (BannerRenderer). */
    fun setCasId(value: String) {
        casIdValue = value
    }

    internal var unit: MediationSourceInfo? = null
    private var timestampValue: Long = 0L
    final override fun getTimestamp(): Long = timestampValue
    fun setTimestamp(value: Long) {
        timestampValue = value
    }
    final override var jobHandler: Handler? = null

    final override fun cancelJob() {
        // Removes this object's posted run(); clearing the handler makes isJobActive report false.
        jobHandler?.removeCallbacks(this)
        jobHandler = null
    }

    final override fun getContext(): Application {
        return AppServices.contextService.application
    }

    final override fun getContextService(): ContextService {
        return AppServices.contextService
    }

    final override fun getParameterKeys(): Set<String> {
        // Unit keys are merged into a new HashSet so the set from super stays unchanged; without
        // unit keys it is returned as is.
        val keys = super.getParameterKeys()
        unit?.parameterKeys?.let {
            return HashSet(keys).apply { addAll(it) }
        }
        return keys
    }

    final override fun getPrivacy(): MediationUserPrivacy {
        return AppServices.privacy
    }

    override fun getTargeting(): MediationTargeting {
        return AppServices.targeting
    }

    final override fun getUiContext(): Activity? {
        return AppServices.contextService.activityOrNull
    }

    final override fun getUnitLabel(): String {
        // Empty string when no unit is assigned.
        return unit?.label ?: ""
    }

    final override fun isJobActive(): Boolean {
        return jobHandler != null
    }

    final override fun isTestRequest(): Boolean {
        return AppServices.isTestMode()
    }

    override fun onFailure(error: AdError) {
        // Codes 10 and 8 and any AdShowException log at WARN, all other errors at VERBOSE; for
        // example, an AdError with code 8 logs at WARN.
        val logLevel = if (error.code == 10
            || error.code == 8
            || error is AdShowException
        ) Log.WARN else Log.VERBOSE
        if (isDebugLogEnabled(this, logLevel)) {
            debug(this, "Failed: $error [$elapsedTime ms]", logLevel)
        }
        // Runs after logging so a still-posted timeout is removed once the request has failed.
        cancelJob()
    }

    final override fun requireUIContext(): Activity? {
        // A missing activity is reported as AdError(13) through onFailure, and null is returned so
        // the caller must stop.
        return uiContext ?: run {
            onFailure(AdError(13))
            null
        }
    }

    final override fun run() {
        // Cleared first, so the cancelJob inside onFailure finds no handler and removes nothing.
        jobHandler = null
        onFailure(AdError.TIMEOUT)
    }

    fun getElapsedTime(): Long = elapsedTime

    /**
     * Zero until a positive timestamp is set; for example, timestamp 1000 with a current time of
     * 1250 gives 250 ms.
     */
    protected val elapsedTime: Long
        /**
         * The JVM getter is renamed so it does not clash with getElapsedTime above.
         */
        @JvmName("elapsedTimeValue")
        get() = if (timestamp > 0L) System.currentTimeMillis() - timestamp else 0L
}
