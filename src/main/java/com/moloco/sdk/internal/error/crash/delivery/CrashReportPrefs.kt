package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistence for the crash report delivery flag in a dedicated plain
 * SharedPreferences file; every access is wrapped so a storage failure
 * never throws out of the delivery gate.
 */
internal object CrashReportPrefs {
    /**
     * apply() writes asynchronously. Failures are swallowed, so a failed write leaves the previous
     * value in place for the worker's gate.
     */
    fun setDeliveryEnabled(context: Context, enabled: Boolean) {
        runCatching {
            getPreferences(context).edit().putBoolean(DELIVERY_ENABLED_KEY, enabled).apply()
        }
    }

    /**
     * The last stored delivery state, or null if none is stored (or on
     * storage failure); callers treat null as "unknown".
     */
    fun isDeliveryEnabled(context: Context): Boolean? = runCatching {
        val prefs = getPreferences(context)
        // contains() distinguishes "never reported" (null) from a stored false.
        if (prefs.contains(DELIVERY_ENABLED_KEY)) prefs.getBoolean(DELIVERY_ENABLED_KEY, false) else null
    }.getOrNull()

    private fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Renaming the file or key orphans the stored flag. Every worker would then read null and
     * retry until its cap.
     */
    private const val PREFS_NAME = "moloco_crash_reporting"
    private const val DELIVERY_ENABLED_KEY = "wm_delivery_enabled"
}
