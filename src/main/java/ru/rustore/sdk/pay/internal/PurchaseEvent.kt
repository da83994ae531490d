/*
 * Closed set of purchase lifecycle events; creation, payment start and completion require both
 * ids, while cancellation and failure accept null for either id.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId

internal sealed interface PurchaseEvent {
    data class Created(
        val purchaseId: PurchaseId,
        val invoiceId: InvoiceId,
    ) : PurchaseEvent

    data class PaymentStarted(
        val purchaseId: PurchaseId,
        val invoiceId: InvoiceId,
    ) : PurchaseEvent

    data class Completed(
        val purchaseId: PurchaseId,
        val invoiceId: InvoiceId,
    ) : PurchaseEvent

    /**
     * Cancelled can be created with only a purchase id, or null, because invoiceId defaults to
     * null, whereas Failed must pass both ids explicitly.
     */
    data class Cancelled(
        val purchaseId: PurchaseId?,
        val invoiceId: InvoiceId? = null,
    ) : PurchaseEvent

    data class Failed(
        val purchaseId: PurchaseId?,
        val invoiceId: InvoiceId?,
    ) : PurchaseEvent
}
