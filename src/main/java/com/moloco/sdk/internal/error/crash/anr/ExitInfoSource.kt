package com.moloco.sdk.internal.error.crash.anr

import java.io.InputStream

/** Source of the process's recent exit records. */
internal interface ExitInfoSource {
    /**
     * [limit] caps how many records are asked for.
     */
    fun getRecentExits(limit: Int): List<ExitInfoRecord>

    /** One exit record; [traceInputStream] holds the ANR trace when there is one. */
    class ExitInfoRecord(
        val reason: Int,
        val timestamp: Long,
        val importance: Int,
        val description: String?,
        val traceInputStream: InputStream?,
    )
}
