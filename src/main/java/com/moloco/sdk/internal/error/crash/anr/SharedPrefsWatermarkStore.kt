package com.moloco.sdk.internal.error.crash.anr

import android.content.Context
import android.content.SharedPreferences

/**
 * [WatermarkStore] backed by `SharedPreferences`. Monotonic — [setWatermarkMs] ignores
 * values <= current so the high-water mark never regresses.
 */
internal class SharedPrefsWatermarkStore(private val context: Context) : WatermarkStore {

    /**
     * Zero when nothing has been stored, so every record with a positive timestamp passes the
     * first scan.
     */
    override fun getWatermarkMs(): Long = prefs().getLong(KEY_WATERMARK_MS, 0L)

    /**
     * The check and the write are separate steps, so two concurrent callers can race; the last
     * apply wins.
     */
    override fun setWatermarkMs(watermarkMs: Long) {
        // Monotonic: never regress the stored high-water mark.
        if (watermarkMs <= getWatermarkMs()) return
        // apply writes to disk asynchronously, but later reads through these prefs see the new
        // value at once.
        prefs().edit().putLong(KEY_WATERMARK_MS, watermarkMs).apply()
    }

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    internal companion object {
        // Crash reporting prefs file name.
        const val PREFS_NAME = "moloco_crash_reporting"

        private const val KEY_WATERMARK_MS = "anr_watermark_ms"
    }
}
