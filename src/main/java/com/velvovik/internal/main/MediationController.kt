package com.velvovik.internal.main

import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.services.AppServices

/** The main adapter's accounting: reports by code, the cost settings and the impressions' revenue. */
internal class MediationController(private val main: MainAdAdapter) {
    /** flags 0x200 turns the cost multiplier depth on. */
    class CostSettings(@JvmField val flags: Int, @JvmField val depth: Float)

    val adapterSlot: MediationController get() = this

    /** The server's units and their prices by format value. */
    val mediation: AdapterSlot get() = main.slot

    /** The main adapter's settings from the server. */
    val parameters get() = main.config

    val costSettings: CostSettings
        get() {
            val remote = main.settings.remoteConfig
            // Without server settings, flags are 0 and depth is 1.
            return CostSettings(remote?.optInt("cost_flags", 0) ?: 0, (remote?.optDouble("cost_depth", 1.0) ?: 1.0).toFloat())
        }

    /** A report of the given code to send, or null when the server takes no reports. */
    fun findReport(code: Int): AnalyticsReport? = MainAdManager.createReport(code, main.casId)

    fun updateImpressionsLog(impression: AdImpression, oldCpm: Double) {
        // Locked on AppServices so that revenue and depth change together. For example, a revenue
        // of 0.002 adds 2000.
        synchronized(AppServices) {
            // Each impression adds its revenue (cpm / 1000) in millionths, as getRevenueTotal reads it
            // back, and counts in the impression depth.
            AppServices.revenueTotal += impression.revenue * 1E6
            AppServices.impressionDepth++
        }
    }
}
