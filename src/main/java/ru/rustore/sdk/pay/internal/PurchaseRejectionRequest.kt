/*
 * Creates a POST with no headers and no body that rejects one purchase.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseId

internal class PurchaseRejectionRequest(
    private val purchaseId: PurchaseId
) : () -> HttpRequest.Post {
    override fun invoke(): HttpRequest.Post {
        // The raw id value is placed in the path, so id 42 gives api/v1/purchases/42/rejection.
        return HttpRequest.Post(
            urlEndpoint = "api/v1/purchases/${purchaseId.value}/rejection",
            headers = emptyMap(),
            body = null
        )
    }
}
