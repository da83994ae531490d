/*
 * Adapts CrashMetrics into an outcome callback: each invocation records the delivery outcome and
 * event id, passing both arguments through unchanged.
 */
package com.moloco.sdk.internal.error.crash.delivery

import com.moloco.sdk.internal.error.crash.CrashMetrics

internal class ReportOutcomeRef(
    private val crashMetrics: CrashMetrics,
) : (DeliveryOutcome, String) -> Unit {
    override fun invoke(p1: DeliveryOutcome, p2: String) {
        reportOutcome(p1, p2)
    }

    fun reportOutcome(outcome: DeliveryOutcome, eventId: String) {
        crashMetrics.recordDeliveryOutcome(outcome, eventId)
    }
}
