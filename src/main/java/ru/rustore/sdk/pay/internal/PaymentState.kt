/*
 * Serializable payment-flow states. Four are data-free singletons. The saved card, SberPay and SBP
 * states carry the purchase id they refer to.
 */
package ru.rustore.sdk.pay.internal

import java.io.Serializable
import ru.rustore.sdk.pay.model.PurchaseId

internal sealed interface PaymentState: Serializable {

    object Initial: PaymentState

    object Completed: PaymentState

    object Failed: PaymentState

    data class SavedCard(val purchaseId: PurchaseId) : PaymentState

    data class SberPay(val purchaseId: PurchaseId) : PaymentState

    data class Sbp(val purchaseId: PurchaseId) : PaymentState

    object  Other: PaymentState
}
