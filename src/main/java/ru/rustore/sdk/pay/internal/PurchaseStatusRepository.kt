package ru.rustore.sdk.pay.internal

import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import ru.rustore.sdk.pay.model.ApplicationPurchaseStatus
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseStatus
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map

/** Reads a purchase's status from the server (`api/v1/purchases/{id}`). */
internal class PurchaseStatusRepository(
    private val sessionInteractor: PaymentSessionInteractor,
) {
    fun getPurchaseStatus(purchaseId: PurchaseId): Single<PurchaseStatus> =
        sessionInteractor.request(FallbackHostProvider.PRODUCTION_BASE_URL, PurchaseStatusRequest(purchaseId).invoke())
            .map { response ->
                val body = JSONObject(response.body).getJSONObject("body")
                mapPurchaseStatus(
                    PurchaseStatusDto(
                        purchaseId = body.getString("purchaseId"),
                        productType = body.getString("productType"),
                        value = body.getString("purchaseStatus"),
                    ),
                )
            }

    /**
     * The status in the set of the purchase's kind (application, subscription or product); a
     * status that set lacks is read as a product's.
     */
    fun mapPurchaseStatus(dto: PurchaseStatusDto): PurchaseStatus {
        // An unknown productType falls to the product set, the same as "PRODUCT".
        val statuses: Array<out PurchaseStatus> = when (dto.productType) {
            "APPLICATION" -> ApplicationPurchaseStatus.values()
            "SUBSCRIPTION" -> SubscriptionPurchaseStatus.values()
            else -> ProductPurchaseStatus.values()
        }
        // Example: productType "APPLICATION" with a value that only ProductPurchaseStatus has
        // gives that product status. A value in no set makes valueOf throw
        // IllegalArgumentException.
        return statuses.firstOrNull { (it as Enum<*>).name == dto.value } ?: ProductPurchaseStatus.valueOf(dto.value)
    }
}

/** The purchase being paid for, while there is one. */
internal class PurchaseDataSource(val target: AtomicReference<PurchaseTarget?> = AtomicReference(null))

/**
 * Wall-clock time, which can jump if the device clock is changed; it is not a monotonic timer.
 */
internal class CurrentTimeMillisDataSource {
    fun get(): Long = System.currentTimeMillis()
}
