/*
 * Builds a GET request for a single purchase, with its id placed in the path.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.PurchaseId

internal class PurchaseStatusRequest(
    private val purchaseId: PurchaseId,
) : () -> HttpRequest.Get {
    override fun invoke(): HttpRequest.Get {
        return HttpRequest.Get("api/v1/purchases/${purchaseId.value}", mapOf())
    }
}
