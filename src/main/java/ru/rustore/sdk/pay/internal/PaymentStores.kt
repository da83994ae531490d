package ru.rustore.sdk.pay.internal

import java.util.concurrent.atomic.AtomicReference
import ru.rustore.sdk.pay.model.PackageName

/** The payment state of the purchase in progress. */
internal class PaymentStateStore {
    val state = AtomicReference<PaymentState>(PaymentState.Initial)
}

/** The last purchase result. */
internal class ResultStore {
    val result = AtomicReference<java.io.Serializable?>(null)
}

/** The payment apps a payment can go through (their packages). */
internal class ServiceAggregator private constructor(val bindingElements: List<PackageName>) {
    companion object {
        fun create(bindingElements: List<PackageName>) = ServiceAggregator(bindingElements)
    }
}
