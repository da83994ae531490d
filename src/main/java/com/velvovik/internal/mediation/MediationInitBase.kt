package com.velvovik.internal.mediation

import android.app.Activity
import android.app.Application
import android.os.Handler
import com.velvovik.internal.content.AdConfigProvider
import com.velvovik.internal.main.AdapterSlot
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationMutableInitAdRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError

/**
 * The state of one adapter's initialisation, shared by its AdConfig: the CAS id and app id it
 * initialises with, its status (1 failed, 2 done, 10 in progress), the server's settings for the
 * network and the formats it serves. As a CASJob it is its own init timeout.
 */
internal abstract class MediationInitBase : AdConfigProvider(null), CASJob, MediationMutableInitAdRequest {
    /**
     * Starts empty, so getCasId is empty until setCasId is called.
     */
    private var casIdValue: String = ""
    @JvmField var initStatus = 0
    @JvmField var initError: AdError? = null
    @JvmField var current: MediationSourceInfo? = null
    @JvmField var adTypeId = 0
    @JvmField var appIdentifier = ""
    @JvmField var sourceId = 0
    @JvmField var adapterId = 0
    @JvmField var unit: MediationSourceInfo? = null
    /** Format bits turned off for this adapter (served through bidding or another mediation). */
    @JvmField var formatMask = 0
    /** Parameters from the server's "adapters" list, over the unit's own. */
    @JvmField var overrides: HashMap<String, Any>? = null
    @JvmField var timestampValue = 0L
    private var handler: Handler? = null

    override val logTag: String
        get() = com.cleversolutions.ads.AdNetwork.getDisplayName(sourceId)

    val adapterSettings: MediationInitBase get() = this
    val sdkType: Int get() = adTypeId
    /** Seconds between banner refreshes the server sets for this adapter, -1 when unset. */
    val refreshInterval: Int get() = getIntParameter("refresh_interval", -1)

    override fun getCasId(): String = casIdValue
    fun setCasId(value: String) {
        casIdValue = value
    }
    override fun getTimestamp(): Long = timestampValue
    fun setTimestamp(value: Long) {
        timestampValue = value
    }

    override fun getContext(): Application = AppServices.contextService.application
    override fun getContextService(): ContextService = AppServices.contextService
    override fun getPrivacy(): MediationUserPrivacy = AppServices.privacy
    override fun getTargeting(): MediationTargeting = AppServices.targeting
    override fun getUiContext(): Activity? = AppServices.contextService.activityOrNull
    /**
     * With no Activity on screen, this reports error 13 through onFailure, which also cancels the
     * timeout, and returns null.
     */
    override fun requireUIContext(): Activity? = uiContext ?: run {
        onFailure(AdError(13))
        null
    }
    override fun isTestRequest(): Boolean = AppServices.isTestMode()
    override fun getUnitLabel(): String = current?.label ?: unit?.label ?: ""

    override fun getParameter(key: String): Any? {
        // Only the overrides are keyed in lowercase, so only their lookup lowers the key. The
        // first non-null value wins, in this order: overrides, current unit, configured unit, base
        // provider.
        overrides?.get(key.lowercase())?.let { return it }
        current?.getParameter(key)?.let { return it }
        unit?.getParameter(key)?.let { return it }
        return super.getParameter(key)
    }

    override var jobHandler: Handler?
        get() = handler
        set(value) {
            handler = value
        }

    override fun cancelJob() {
        // Removing this job drops the pending timeout. Clearing the handler then makes isJobActive
        // false.
        handler?.removeCallbacks(this)
        handler = null
    }

    override fun isJobActive(): Boolean = handler != null

    /** The init timeout. */
    override fun run() {
        // The handler is cleared first so the job reads as inactive while onFailure runs; its
        // cancelJob then has nothing to remove.
        handler = null
        debug("Initialization timeout", 5)
        onFailure(AdError.TIMEOUT)
    }

    /**
     * Without a timestamp this is 0. Started at 1000 and read at 1250, it gives 250 ms.
     */
    fun elapsedTime(): Long = if (timestampValue > 0) System.currentTimeMillis() - timestampValue else 0L

    override fun onFailure(error: AdError) {
        debug("Failed: $error [${elapsedTime()} ms]", 5)
        cancelJob()
    }

    /** Turns a format on or off for this adapter's own units. */
    fun setFormatState(format: AdFormat, enabled: Boolean) {
        // A set bit means the format is off. For example, mask 0b110 with bit 0b010 enabled gives
        // 0b100; disabling the same bit gives 0b110 again.
        formatMask = if (enabled) formatMask and format.bit.inv() else formatMask or format.bit
    }

    /** Marks the adapter as the loader of a core unit of the format. */
    fun configure(format: AdFormat, enabled: Boolean) {
        // The sense is inverted: when a core unit loads the format, the adapter's own bit is set,
        // which turns the format off.
        setFormatState(format, !enabled)
    }

    /** Takes this network's unit of the server's configuration as its settings. */
    fun applyMediationConfig(slot: AdapterSlot?, label: String?) {
        slot ?: return
        for (info in slot.sources) {
            // A null label matches any unit of this adapter. Only the first match is used.
            if (info.source.id == adapterId && (label == null || info.label == label)) {
                // An existing current unit and app id are kept; later calls only fill what is
                // still unset.
                if (current == null) current = info
                // The network's app id is its unit's "app_id" setting.
                if (appIdentifier.isEmpty()) appIdentifier = info.getStrParameter("app_id") ?: ""
                return
            }
        }
    }

    /**
     * Valid only on instances that are also AdConfig; any other subclass throws ClassCastException
     * here.
     */
    fun prepareInitialization(casId: String, callback: com.velvovik.mediation.api.MediationInitAdCallback?) =
        (this as com.velvovik.internal.content.AdConfig).requestInit(casId, callback)
}
