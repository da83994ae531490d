package com.moloco.sdk.internal.error.crash.anr

/** Time of the newest exit record already handled. */
internal interface WatermarkStore {
    /**
     * Compared with the records' timestamps to tell handled records from new ones.
     */
    fun getWatermarkMs(): Long

    /**
     * Set after records are handled, so they are not handled again.
     */
    fun setWatermarkMs(watermarkMs: Long)
}
