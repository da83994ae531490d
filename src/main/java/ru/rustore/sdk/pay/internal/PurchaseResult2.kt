/*
 * Serializable result hierarchy with two sealed branches, purchase-flow outcomes and
 * purchase-status outcomes, each holding Cancelled, Failure and Success. Success wraps the
 * purchase. Failure carries the Throwable cause plus whichever identifiers are known, all
 * nullable. Because both branches are sealed, a when over either branch can be exhaustive without
 * an else.
 */
package ru.rustore.sdk.pay.internal

import java.io.Serializable
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Quantity

internal sealed interface PurchaseResult2: Serializable {

    sealed interface PurchaseFlowResult: PurchaseResult2 {
        data class Cancelled(
            val purchaseId: PurchaseId?,
            val purchaseType: PurchaseType?,
        ) : PurchaseFlowResult

        data class Failure(
            val purchaseType: PurchaseType?,
            val purchaseId: PurchaseId?,
            val invoiceId: InvoiceId?,
            val cause: Throwable,
        ) : PurchaseFlowResult

        data class Success(
            val value: ApplicationPurchase,
        ) : PurchaseFlowResult
    }

    sealed interface PurchaseStatusResult: PurchaseResult2 {
        /**
         * Adds productType, which the flow-branch Cancelled does not have.
         */
        data class Cancelled(
            val purchaseId: PurchaseId?,
            val purchaseType: PurchaseType?,
            val productType: ProductType?,
        ) : PurchaseStatusResult

        /**
         * Unlike the flow-branch Failure, it also carries order id, quantity, product id, product
         * type and sandbox, each nullable.
         */
        data class Failure(
            val purchaseId: PurchaseId?,
            val invoiceId: InvoiceId?,
            val orderId: OrderId?,
            val quantity: Quantity?,
            val productId: ProductId?,
            val purchaseType: PurchaseType?,
            val productType: ProductType?,
            val sandbox: Boolean?,
            val cause: Throwable,
        ) : PurchaseStatusResult

        data class Success(
            val value: ProductPurchase,
        ) : PurchaseStatusResult
    }

}
