/*
 * Runs after a purchase is created: it publishes a Created event with the purchase and invoice
 * ids, then fetches the purchase again and merges the fetched data into the purchase it was given.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

internal class PurchaseCreatedHandler(
    private val component: PaymentViewModel,
) : (ApplicationPurchase) -> Single<ApplicationPurchase> {
    override fun invoke(applicationPurchase: ApplicationPurchase): Single<ApplicationPurchase> {
        with(component) {
            // The event is published synchronously inside invoke, before the returned Single is
            // built, so listeners receive Created even if the later fetch fails.
            component.dependencies.purchaseEventHub.publish(
                PurchaseEvent.Created(
                    purchaseId = applicationPurchase.purchaseId,
                    invoiceId = applicationPurchase.invoiceId
                )
            )
            // merge is called on the original purchase with the fetched one as its argument, so
            // the result is shaped by the original's merge.
            return dependencies.purchaseRepository
                .fetchPurchase(applicationPurchase.purchaseId)
                .map(applicationPurchase::merge)
        }
    }
}
