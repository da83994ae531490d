/*
 * Loads one purchase's status as a Single. The repository's data source builds and sends the
 * request, and the repository then maps the reply into a status result.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.subscribeOn

internal class PurchaseStatusLoader(
    private val service: ResponseContext,
) : (String) -> Single<PurchaseResult2.PurchaseStatusResult> {

    override fun invoke(purchaseId: String): Single<PurchaseResult2.PurchaseStatusResult> {
        val repository = service.purchaseStatusRepository
        val transport = repository.dataSource

        // Request creation sits in the from lambda, before subscribeOn(Dispatchers.io), so it is
        // scheduled on the io dispatcher together with sending and mapping.
        return Single.from {
            transport.createPurchaseStatusRequest(purchaseId)
        }
            .subscribeOn(Dispatchers.io)
            .flatMap(transport::executeRequest)
            .map(repository::mapPurchaseStatus)
    }
}
