/*
 * Maps an acknowledgement-state string to AcknowledgementState, with UNKNOWN as the fallback.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.AcknowledgementState

internal class AcknowledgementStateMapper2(
    private val logger: CrashReporter,
) {

    fun parseAcknowledgementState(value: String?): AcknowledgementState {
        return when (value) {
            null -> AcknowledgementState.UNKNOWN
            "ACKNOWLEDGED" -> AcknowledgementState.ACKNOWLEDGED
            "PENDING" -> AcknowledgementState.PENDING
            "UNKNOWN" -> AcknowledgementState.UNKNOWN
            else -> {
                // An unrecognised value is reported to the crash reporter but not thrown, so
                // parsing still returns UNKNOWN.
                logger.report(IllegalArgumentException("Unknown acknowledge state: $value"))
                AcknowledgementState.UNKNOWN
            }
        }
    }
}
