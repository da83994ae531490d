package com.velvovik.internal.main

import android.content.pm.PackageManager
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationSourceInfo
import com.velvovik.internal.services.AppServices
import com.cleversolutions.ads.LastPageAdContent

/**
 * Finds the main adapter of a CAS id, and knows where the mediation server is: the system
 * property "velvovik.mediation.url" or the manifest meta-data "com.velvovik.mediation.URL".
 */
internal object MainAdManager {
    const val URL_PROPERTY = "velvovik.mediation.url"
    const val URL_META_DATA = "com.velvovik.mediation.URL"

    @JvmField var HIGH_ECPM_OPTIMIZATION = false
    @JvmField var preferMrec = false
    @JvmField @Volatile var activeCasId: String? = null
    @JvmField @Volatile var lastPageContent: LastPageAdContent? = null

    /** The unit of the mediation's own "Main" loader. */
    @JvmField
    val mainSource = MediationSourceInfo(AdapterRegistry.CAS, "Main", 0)
    val config: MediationSourceInfo get() = mainSource

    /** The server's address, or null when no setting gives one. */
    fun baseUrl(): String? {
        // The system property wins over the manifest. Trailing slashes are cut to exactly one,
        // e.g. "base//" gives "base/".
        System.getProperty(URL_PROPERTY)?.let { return it.trimEnd('/') + "/" }
        val app = AppServices.activityTracker.applicationOrNull
        if (app != null) {
            // Any failure while reading the manifest counts as no setting.
            try {
                val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
                meta?.getString(URL_META_DATA)?.let { return it.trimEnd('/') + "/" }
            } catch (ignored: Exception) {
            }
        }
        return null
    }

    /**
     * With base "x/" and id "abc" this gives "x/config/abc?sdk=<version>&test=0", or test=1 in
     * test mode.
     */
    fun configUrl(casId: String): String? = baseUrl()?.plus("config/")?.plus(casId)?.plus(
        "?sdk=" + com.velvovik.sdk.android.BuildConfig.VERSION_NAME + "&test=" + (if (AppServices.isTestMode()) 1 else 0))

    fun find(casId: String): MainAdAdapter? = CASService.findAdapter(casId)
    fun findAdapter(casId: String): MainAdAdapter? = CASService.findAdapter(casId)
    fun getAdapter(casId: String): MainAdAdapter? = CASService.findAdapter(casId)
    fun findMainAdapter(casId: String): MainAdAdapter? = CASService.findAdapter(casId)
    fun requireAdapter(casId: String): MainAdAdapter = CASService.getOrCreateAdapter(casId)
    fun adapterFor(casId: String): MainAdAdapter = CASService.getOrCreateAdapter(casId)

    /** A report of the code to the server; none before the server's configuration came. */
    fun createReport(code: Int, casId: String): AnalyticsReport? {
        // No report is made before this CAS id's configuration arrived, or when its adapter was
        // never created.
        if (findAdapter(casId)?.initConfig == null) return null
        val base = baseUrl() ?: return null
        // Reports go to "report" under the same base address as the configuration.
        return AnalyticsReport(code, casId, base + "report")
    }

    fun createEvent(code: Int, casId: String): AnalyticsReport? = createReport(code, casId)
}
