package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException

/** The purchase id of a paid purchase; a failure throws its cause, a cancelled purchase an error saying so. */
internal object PurchaseIdResultMapper : (PurchaseResult2) -> PurchaseId {
    /**
     * Both success kinds give the id. Failures rethrow their own cause so callers see the first
     * error, and both cancel kinds become one common exception.
     */
    override fun invoke(result: PurchaseResult2): PurchaseId = when (result) {
        is PurchaseResult2.PurchaseFlowResult.Success -> result.value.purchaseId
        is PurchaseResult2.PurchaseStatusResult.Success -> result.value.purchaseId
        is PurchaseResult2.PurchaseFlowResult.Failure -> throw result.cause
        is PurchaseResult2.PurchaseStatusResult.Failure -> throw result.cause
        is PurchaseResult2.PurchaseFlowResult.Cancelled,
        is PurchaseResult2.PurchaseStatusResult.Cancelled,
        -> throw RuStorePaymentException.RuStorePaymentCommonException("The purchase was cancelled by the user")
    }
}
