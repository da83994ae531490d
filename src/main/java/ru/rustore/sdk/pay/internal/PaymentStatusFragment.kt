/*
 * Turns a purchase id into the pay sheet's final result by watching the purchase's status until
 * polling completes. On screen open, statuses are polled on the io dispatcher and each one is kept
 * on the main thread. When polling completes, a paid status loads the purchase and publishes
 * success, and any other status becomes a failure. Polling errors and load errors both go to
 * PurchaseCheckingPresenter, which publishes a failure naming whatever it knows of the purchase.
 * The one disposable is replaced by the load and is disposed with the view.
 */
package ru.rustore.sdk.pay.internal

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.ApplicationPurchaseStatus
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseStatus
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.Observable
import ru.rustore.sdk.reactive.observable.observeOn
import ru.rustore.sdk.reactive.observable.subscribe
import ru.rustore.sdk.reactive.observable.subscribeOn
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

/**
 * Waits for a payment: polls the purchase's status until it is final, then ends the sheet with the
 * paid purchase, or with a failure when the server rejected it.
 */
internal class PaymentStatusFragment : Fragment(R.layout.sdk_pay_payment_status_fragment) {

    /**
     * Lazy, so the shared PayComponent is looked up on first use, after the view exists.
     */
    private val component by lazy { PayComponent.getInstance() }
    /**
     * Holds the poll subscription first, then the load that replaces it once the poll completes;
     * only the latest one is disposed.
     */
    private var disposable: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The id is put in by newInstance; a fragment built without it fails here.
        @Suppress("DEPRECATION")
        val purchaseId = requireArguments().getSerializable(PURCHASE_ID) as PurchaseId
        val presenter = PurchaseCheckingPresenter(purchaseId, component)
        // Only the last status emitted before completion decides the outcome; earlier ones are
        // overwritten.
        var last: PurchaseStatus? = null
        // The deadline uses elapsedRealtime, so changing the device clock does not move it; it is
        // 900,000 ms after the screen opens.
        disposable = Observable.create<PurchaseStatus> { emitter ->
            component.purchaseStatusPoller.value.poll(emitter, purchaseId, SystemClock.elapsedRealtime() + DEADLINE_MILLIS)
        }
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .subscribe(
                onError = PurchaseCheckingErrorReference(presenter),
                onComplete = { finish(presenter, purchaseId, last) },
                onNext = { last = it },
            )
    }

    /**
     * A null status (polling completed with no emission) is not in PAID and so ends as a failure
     * reading "ended as null".
     */
    private fun finish(presenter: PurchaseCheckingPresenter, purchaseId: PurchaseId, status: PurchaseStatus?) {
        if (status in PAID) {
            // The paid purchase is loaded again, so the success result carries its current server
            // state; loadProductPurchase also stores it in the holder.
            disposable = component.purchaseRepository.value.loadProductPurchase(purchaseId)
                .subscribeOn(Dispatchers.io)
                .observeOn(Dispatchers.main)
                .subscribe(
                    onSuccess = {
                        component.navigator.publishResult(PurchaseResult2.PurchaseStatusResult.Success(it), isUserInteraction = false)
                    },
                    onError = PurchaseCheckingErrorReference(presenter),
                )
        } else {
            presenter.handlePurchaseCheckingError(RuStorePaymentException.RuStorePaymentCommonException("Purchase ${purchaseId.value} ended as $status"))
        }
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    companion object {
        private const val PURCHASE_ID = "purchaseId"
        /**
         * 15 × 60 × 1000 = 900,000 ms, which is fifteen minutes.
         */
        private const val DEADLINE_MILLIS = 15 * 60 * 1000L
        /**
         * These statuses, from three status enums, count as paid; any other final status is a
         * failure.
         */
        private val PAID: Set<PurchaseStatus> = setOf(
            ProductPurchaseStatus.PAID,
            ProductPurchaseStatus.CONFIRMED,
            ApplicationPurchaseStatus.CONFIRMED,
            SubscriptionPurchaseStatus.ACTIVE,
        )

        fun newInstance(purchaseId: PurchaseId) = PaymentStatusFragment().apply {
            arguments = bundleOf(PURCHASE_ID to purchaseId)
        }
    }
}

/** Checks the status of the purchase [purchaseId] is paying: a check that fails ends the purchase with its error. */
internal class PurchaseCheckingPresenter(private val purchaseId: PurchaseId, private val component: PayComponent) {
    fun handlePurchaseCheckingError(error: Throwable) {
        // The held purchase is used only when its id matches, so a purchase left from another
        // purchase id adds no details; otherwise every detail field is null.
        val purchase = component.purchaseRepository.value.productPurchaseHolder.productPurchase?.takeIf { it.purchaseId == purchaseId }
        component.navigator.publishResult(
            PurchaseResult2.PurchaseStatusResult.Failure(
                purchaseId = purchaseId,
                invoiceId = purchase?.invoiceId,
                orderId = purchase?.orderId,
                quantity = purchase?.purchaseInfo?.quantity,
                productId = purchase?.productId,
                purchaseType = purchase?.purchaseType,
                productType = purchase?.productType,
                sandbox = purchase?.sandbox,
                cause = error,
            ),
            isUserInteraction = false,
        )
    }
}
