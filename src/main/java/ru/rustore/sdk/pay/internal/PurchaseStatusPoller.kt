/*
 * Polls a purchase's status on a worker thread and pushes each result to an observable emitter.
 * The loop stops when a final status arrives, when the subscriber disposes or when the deadline
 * passes. Finality depends on the purchase type currently held by the active purchase repository.
 */
package ru.rustore.sdk.pay.internal

import android.os.SystemClock
import ru.rustore.sdk.pay.model.ApplicationPurchaseStatus
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseStatus
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import ru.rustore.sdk.reactive.observable.ObservableEmitter
import ru.rustore.sdk.reactive.single.blockingGet

internal class PurchaseStatusPoller(
    private val currentTimeMillisRepository: CurrentTimeMillisRepository,
    private val purchaseStatusRepository: PurchaseStatusRepository,
    private val activePurchaseRepository: ActivePurchaseRepository,
) {

    /**
     * Blocks the calling thread. deadlineMillis is compared with SystemClock.elapsedRealtime, so
     * it must be on that boot-relative clock, not on wall time.
     */
    fun poll(
        emitter: ObservableEmitter<PurchaseStatus>,
        purchaseId: PurchaseId,
        deadlineMillis: Long,
    ) {
        while (true) {
            // Past the deadline the emitter is left without completion
            if (SystemClock.elapsedRealtime() >= deadlineMillis || emitter.isDisposed) return
            // getOrThrow rethrows a failed status request, which ends polling by propagating out
            // of poll.
            val status = purchaseStatusRepository.getPurchaseStatus(purchaseId)
                .blockingGet()
                .getOrThrow()
            // Re-checked because disposal may happen during the blocking request.
            if (emitter.isDisposed) return
            emitter.onNext(status)
            if (status.isFinalStatus()) break
            // Waits at most 1.5 s before the next request, never past the deadline
            val delayMillis = (deadlineMillis - SystemClock.elapsedRealtime()).coerceAtMost(1500L)
            if (delayMillis > 0L) {
                // An interrupt during sleep is swallowed, and the interrupt flag is set again so
                // callers can still see it.
                runCatching { Thread.sleep(delayMillis) }
                    .onFailure { Thread.currentThread().interrupt() }
            }
        }
        // Reached only after a final status; disposal and timeouts return before this point.
        emitter.onComplete()
    }

    /**
     * Reads the active purchase target on every call. A non-product target leaves purchaseType
     * null and falls through to the general list. PAID, CONFIRMED, ACTIVE and every REJECTED
     * status are treated as final.
     */
    fun PurchaseStatus.isFinalStatus(): Boolean {
        val purchaseType =
            (activePurchaseRepository.getActivePurchaseTarget() as? PurchaseTarget.Product)?.purchaseType
        return when {
            purchaseType is PurchaseType.Product.Consumable && this == ProductPurchaseStatus.PAID -> true
            purchaseType is PurchaseType.Subscription && this == ProductPurchaseStatus.PAID -> true
            else -> this == ApplicationPurchaseStatus.CONFIRMED ||
                this == ProductPurchaseStatus.CONFIRMED ||
                this == ProductPurchaseStatus.PAID ||
                this == SubscriptionPurchaseStatus.ACTIVE ||
                this == ProductPurchaseStatus.REJECTED ||
                this == ApplicationPurchaseStatus.REJECTED ||
                this == SubscriptionPurchaseStatus.REJECTED
        }
    }
}
