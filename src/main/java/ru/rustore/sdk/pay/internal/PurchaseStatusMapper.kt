/*
 * Wraps the poller's isFinalStatus extension as a plain function that tells whether a purchase
 * status is final.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseStatus

internal class PurchaseStatusMapper(
    private val processor: PurchaseStatusPoller,
) : (PurchaseStatus) -> Boolean {

    override fun invoke(status: PurchaseStatus): Boolean {
        return with(processor) { status.isFinalStatus() }
    }
}
