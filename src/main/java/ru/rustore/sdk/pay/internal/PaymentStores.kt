package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.subject.MutableSubject
import ru.rustore.sdk.pay.model.PackageName

/** The payment state of the purchase in progress. */
internal class PaymentStateStore {
    /**
     * This is volatile so a state written on one thread is seen on others. There is no lock, so a
     * read followed by a write is not atomic.
     */
    @Volatile
    var state: PaymentStates = PaymentStates.Idle
}

/** The purchase results the pay sheet publishes. */
internal class ResultStore {
    val results = MutableSubject<PurchaseResult2>()
}

/** The payment apps a payment can go through (their packages). */
internal class ServiceAggregator private constructor(val bindingElements: List<PackageName>) {
    companion object {
        fun create(bindingElements: List<PackageName>) = ServiceAggregator(bindingElements)
    }
}
